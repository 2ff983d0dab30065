/*
 * Reads the sheet that binds methodics to resource types and turns each row into a
 * DivisionResourceProperties entry that groups the allowed resource types under one property name
 * for one methodics. The map passed to setHeader is what checkHeader checks and what the cell
 * lookups use. processRow builds up the shared properties list row by row, persist saves that list
 * in one call, and clear empties it for reuse. Prototype scope gives each injection point its own
 * instance, so the list is not shared between beans.
 */
package ru.jalrotix.xlsx_convertor

import com.vaadin.spring.annotation.SpringComponent
import org.apache.poi.xssf.usermodel.XSSFRow
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.config.ConfigurableBeanFactory
import org.springframework.context.annotation.Scope
import ru.selreria.odgassist.model.resource.DivisionResourceProperties
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionRepository
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionResourcePropertiesRepository
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceTypeRepository

@SpringComponent
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
class BindingRowProcessor @Autowired constructor(
        val divisionResourcePropertiesRepository: DivisionResourcePropertiesRepository,
        val divisionRepository: DivisionRepository,
        val resourceTypeRepository: ResourceTypeRepository
        ):RowProcessor {
    /**
     * These column titles serve as keys into columnMap; methodicsNameSign also marks a repeated
     * header row.
     */
    private val methodicsNameSign = "Имя методики"
    private val resourceNameSign = "Ресурс"
    private val pseudonameSign = "Псевдоним ресурса"

    /**
     * Maps each column title to its index and is replaced whole by setHeader. It starts empty, so
     * checkHeader fails until a header is set.
     */
    override var columnMap : Map<String,Int> = HashMap()
    /**
     * Holds the properties built or updated by processRow since the last clear; persist saves them
     * together.
     */
    val properties: MutableList<DivisionResourceProperties> = mutableListOf()

    override val sheetName: String
        get() = BindingRowProcessor.sheetName

    override fun toString(): String {
        return BindingRowProcessor.sheetName
    }

    override fun clear() {
        properties.clear()
    }

    override fun setHeader(columnMap: Map<String, Int>) {
        this.columnMap = columnMap

    }

    /**
     * Stops at the first required title that columnMap lacks, so the message names only one column
     * even if several are missing.
     */
    override fun checkHeader() {
        val headers = arrayListOf(methodicsNameSign,resourceNameSign, pseudonameSign)
        for(header in headers){
            if(!columnMap.keys.contains(header))throw RuntimeException("Не хватает колонки $header")
        }
    }

    override fun processRow(row: XSSFRow) {
        // a row repeating the column title is a header row and is skipped
        if(getCellValue(row, methodicsNameSign)==methodicsNameSign)return
        val methodicsName = getCellValue(row, methodicsNameSign)
        val resourceName = getCellValue(row, resourceNameSign)
        val pseudonameName = getCellValueOptional(row, pseudonameSign)
        // Only methodics with a non-empty history count, and exactly one must remain; otherwise
        // the error is tied to this row's methodics cell. For example, of two same-named methodics
        // where one has no history, the other one is chosen.
        val methodics = divisionRepository.findByName(methodicsName)
            .filter { it.divisionHistory.isNotEmpty() }
        if(methodics.isEmpty())
            throw SpreadSheetCellParseException(getCell(row, methodicsNameSign),"Нет методик с именем $methodicsName")
        if(methodics.size>1)
            throw SpreadSheetCellParseException(getCell(row, methodicsNameSign),"${methodics.size} методик с именем $methodicsName")
        val method = methodics.first()

        // The resource type follows the same rule: zero matches or several matches fail on the
        // resource cell.
        val resources = resourceTypeRepository.findByName(resourceName)
        if(resources.isEmpty())
            throw SpreadSheetCellParseException(getCell(row, resourceNameSign),"Нет типов ресурса с именем $resourceName")
        if(resources.size>1)
            throw SpreadSheetCellParseException(getCell(row, resourceNameSign),"${resources.size} типов ресурса с именем $resourceName")
        val resource = resources.first()

        // When the pseudonym cell is empty, the resource name is used, so the lookup below
        // looks for a property named after the resource.
        val pseudoname = pseudonameName.ifEmpty { resourceName }

        val list = divisionResourcePropertiesRepository.findByDivision(method)
        // Reuses the property with that name that an earlier row of this import holds, or the
        // methodics' stored one, or else starts a new one. Either way it is queued for persist.
        val resourceProperty = properties.firstOrNull { it.division == method && it.resourcePropertyName==pseudoname }
                ?: list.firstOrNull { it.resourcePropertyName==pseudoname }?:DivisionResourceProperties()
        resourceProperty.resourcePropertyName = pseudoname
        resourceProperty.division = method
        // A type is added only once per property. Rows (M, R1, P) and (M, R2, P) share one
        // property P holding both types, while rows (M, R1) and (M, R2) with empty pseudonyms give
        // two properties, named R1 and R2.
        if(!resourceProperty.possibleTypes.contains(resource))resourceProperty.possibleTypes.add(resource)

        properties.add(resourceProperty)
    }

    /**
     * Saves all accumulated properties in one repository call; the list stays filled until clear
     * is called.
     */
    override fun persist() {
        divisionResourcePropertiesRepository.save(properties)
    }

    companion object {
        const val sheetName ="Соотнесение методик и ресурсов"
    }

}
