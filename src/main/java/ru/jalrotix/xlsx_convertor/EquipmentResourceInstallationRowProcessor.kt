/*
 * Sets up the resource-installation row processor for the equipment sheet, where each installation
 * also gets a serial number, a next qualification date, a manufacturer and an equipment name from
 * their own columns. checkHeader extends the base-class check with those four columns, and
 * typeSpecificTask copies the matching cells into the installation it receives along with the row.
 * Prototype scope gives each injection point its own instance.
 */
package ru.jalrotix.xlsx_convertor

import com.vaadin.spring.annotation.SpringComponent
import org.apache.poi.xssf.usermodel.XSSFRow
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.annotation.Scope
import ru.selreria.odgassist.model.resource.ResourceInstallation
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceInstallationRepository
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceStoragePositionRepository
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceTypeRepository

@SpringComponent
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
class EquipmentResourceInstallationRowProcessor @Autowired constructor(
        resourceTypeRepository : ResourceTypeRepository,
        resourceInstallationsRepository: ResourceInstallationRepository,
        resourceStoragePositionRepository: ResourceStoragePositionRepository
) : AbstractResourceInstallationRowProcessor(
        resourceTypeRepository,
        resourceInstallationsRepository,
        resourceStoragePositionRepository ){

    /**
     * These equipment-only titles must all appear in the header, and each one is read by
     * typeSpecificTask.
     */
    private val factoryNumberSign = "Заводской номер"
    private val nextQualificationSign = "Дата следующей квалификации"
    private val equipmentNameSign = "Название оборудования"
    private val manufacturerNameSign = "Производитель"

    override val sheetName: String = "Оборудование"

    /**
     * The four cells are read independently of each other. Only the qualification date goes
     * through getDateValue; the other three go through getCellValue.
     */
    override fun typeSpecificTask(resourceInstallation: ResourceInstallation, row: XSSFRow) {
        resourceInstallation.serialNumber = getCellValue(row, factoryNumberSign)
        resourceInstallation.nextQualificationDate = getDateValue(row, nextQualificationSign)
        resourceInstallation.developer = getCellValue(row, manufacturerNameSign)
        resourceInstallation.nameOfResource = getCellValue(row, equipmentNameSign)
    }

    /**
     * Base-class columns are checked first, so a sheet missing both a shared column and an
     * equipment column reports the shared one.
     */
    override fun checkHeader() {
        super.checkHeader()
        val headers = arrayListOf(factoryNumberSign, nextQualificationSign,equipmentNameSign, manufacturerNameSign)
        for (header in headers)
            if(!columnMap.keys.contains(header))throw RuntimeException("Не хватает колонки $header")
    }

    /**
     * This label differs from sheetName, so toString does not give the sheet title here, unlike in
     * the binding processor.
     */
    override fun toString(): String {
        return "Преобразование оборудования"
    }
}
