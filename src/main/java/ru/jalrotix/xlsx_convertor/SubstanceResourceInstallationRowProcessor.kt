/*
 * Turns one row of the reagents sheet into a ResourceInstallation, filling the substance-specific
 * fields on top of what the inherited processor sets. The sheet name and the header texts it looks
 * up are held as fields. checkHeader runs the inherited check first, then requires all six of its
 * headers as keys in columnMap. typeSpecificTask reads each value by header name through the
 * inherited helpers and turns the two percent columns into fractions.
 */
package ru.jalrotix.xlsx_convertor

import com.vaadin.spring.annotation.SpringComponent
import org.apache.poi.xssf.usermodel.XSSFRow
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import ru.selreria.odgassist.model.resource.ResourceInstallation
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceInstallationRepository
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceStoragePositionRepository
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceTypeRepository

/**
 * Prototype scope makes Spring hand out a fresh instance on each lookup.
 */
@SpringComponent
@Scope("prototype")
class SubstanceResourceInstallationRowProcessor @Autowired constructor(resourceTypeRepository: ResourceTypeRepository,
                                                                        resourceInstallationsRepository: ResourceInstallationRepository,
                                                                        resourceStoragePositionRepository: ResourceStoragePositionRepository) :
      AbstractResourceInstallationRowProcessor(resourceTypeRepository,resourceInstallationsRepository,resourceStoragePositionRepository) {

    /**
     * Header texts must match the first-row cells exactly, because XlsExporter keys its header map
     * by the raw cell string.
     */
    private val producerSign = "Производитель"
    private val nameSign = "Наименование"
    private val substancePercentSign = "Колич. Содержание, %"
    private val humiditySign = "Содержание влаги, %"
    private val initialValueSign = "Начальное значение"
    private val factoryNumber = "Серийный номер"
    /**
     * XlsExporter opens the workbook sheet whose name equals this value and stops reading if there
     * is none.
     */
    override val sheetName = "Реактивы"


    override fun typeSpecificTask(resourceInstallation: ResourceInstallation, row: XSSFRow) {
        // The initial amount from the sheet becomes the installation's current value.
        resourceInstallation.currentValue = getFloatValueWithException(row, initialValueSign)
        resourceInstallation.developer = getCellValue(row, producerSign)
        resourceInstallation.nameOfResource = getCellValue(row,nameSign)
        resourceInstallation.serialNumber = getCellValue(row, factoryNumber)
        // Percent cells are divided by 100, so a cell of 12.5 is stored as 0.125. No range check
        // is made here.
        resourceInstallation.activeMaterial = getFloatValueWithException(row, substancePercentSign).toFloat() /100
        resourceInstallation.waterComponent = getFloatValueWithException(row, humiditySign).toFloat() /100
    }

    override fun checkHeader() {
        super.checkHeader()
        // The thrown message names the missing header, and XlsExporter puts it into a comment on
        // the first header cell.
        val headers = arrayListOf(initialValueSign, producerSign, nameSign, substancePercentSign, humiditySign, factoryNumber)
        for (header in headers){
            if(!columnMap.keys.contains(header)) throw RuntimeException("Не хватает колонки $header")
        }
    }

    override fun toString(): String {
        return "Преобразование реактивов"
    }
}
