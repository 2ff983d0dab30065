/*
 * Sets up the resource-installation row processor for the solutions sheet by adding an amount
 * column to the columns the base class checks. typeSpecificTask takes an installation together
 * with its row and sets currentValue from that column as a float. Prototype scope gives each
 * injection point its own instance.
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
class CreatedResourceInstallationRowProcessor @Autowired constructor(
        resourceTypeRepository : ResourceTypeRepository,
        resourceInstallationsRepository: ResourceInstallationRepository,
        resourceStoragePositionRepository: ResourceStoragePositionRepository
) : AbstractResourceInstallationRowProcessor(
        resourceTypeRepository,
        resourceInstallationsRepository,
        resourceStoragePositionRepository ){
    /**
     * This title is both required by checkHeader and read by typeSpecificTask.
     */
    private val amountSign = "Количество"
    override val sheetName: String = "Растворы"

    override fun typeSpecificTask(resourceInstallation: ResourceInstallation, row: XSSFRow) {
        resourceInstallation.currentValue = getFloatValueWithException(row, amountSign)
    }

    /**
     * Runs the base-class check first and then requires the amount column, so a sheet missing a
     * shared column reports that column before this one.
     */
    override fun checkHeader() {
        super.checkHeader()
        val headers = arrayListOf(amountSign)
        for (header in headers)
            if(!columnMap.keys.contains(header))throw RuntimeException("Не хватает колонки $header")
    }

    /**
     * This label differs from sheetName, so toString does not give the sheet title here.
     */
    override fun toString(): String {
        return "Преобразование растворов"
    }
}
