/*
 * Builds new resource types from the rows of one spreadsheet sheet, checks each against the
 * repositories and against rows already read, and holds them until persist saves them all in one
 * call. A caller first passes the header-to-column map through setHeader, then checkHeader, then
 * processRow for each row, then persist. Cells are looked up by header caption through columnMap.
 * The pending list is shared across rows, so clear empties it before another import, and prototype
 * scope gives each injection point its own instance.
 */
package ru.jalrotix.xlsx_convertor

import com.vaadin.spring.annotation.SpringComponent
import kotlin.math.roundToLong
import kotlin.streams.toList
import org.apache.poi.xssf.usermodel.XSSFRow
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import ru.selreria.odgassist.model.resource.ResourceSupertype
import ru.selreria.odgassist.model.resource.ResourceType
import ru.selreria.odgassist.service.spring_implementation.repository.DivGroupRepository
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionRepository
import ru.selreria.odgassist.service.spring_implementation.repository.ProcessTemplateRepository
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceTypeRepository

@SpringComponent
@Scope("prototype")
class ResourceTypeRowProcessor
@Autowired
constructor(
    val divGroupRepository: DivGroupRepository,
    val resourceTypeRepository: ResourceTypeRepository,
    val processTemplateRepository: ProcessTemplateRepository,
    val divisionRepository: DivisionRepository
): RowProcessor {

    // Rows accepted so far in this import; it catches duplicate names within the sheet and is
    // emptied by clear.
    val newResourceTypes = mutableListOf<ResourceType>()

    // These captions must match the keys of columnMap exactly, because every cell lookup goes
    // through them.
    private val groupSign = "Группа"
    private val resourceTypeSign = "Имя типа ресурса"
    private val resourceSupertypeSign = "Надтип ресурса"
    private val storageHoursSign = "Время хранения часы"
    private val storageTimeDaysSign = "Время хранения дни"
    private val preparationMethodSign = "Процесс приготовления"
    private val descriptionSign = "Примечание"
    private val divisionSign = "Карточка ресурса"

    // Holds the same text as the companion constant sheetName; the two are kept identical.
    override val sheetName = "Типы ресурсов"

    override fun clear() {
        newResourceTypes.clear()
    }

    override fun setHeader(columnMap: Map<String, Int>) {
        this.columnMap = columnMap
    }

    // Stops at the first missing caption, so a run reports only one missing column.
    override fun checkHeader() {
        listOf(groupSign, resourceTypeSign, resourceSupertypeSign, storageHoursSign,
            storageTimeDaysSign, preparationMethodSign, descriptionSign, divisionSign).forEach { sign ->
            if (!columnMap.keys.contains(sign))
                throw java.lang.RuntimeException("Не хватает колонки $sign")
        }
    }

    override fun processRow(row: XSSFRow) {
        var resourceName = getCellValue(row, resourceTypeSign).trim()
        // skip the header row
        if (resourceName == resourceTypeSign) return

        // Scans every stored resource type, so a name must be unused across all groups, not only
        // within its own group.
        if (resourceTypeRepository.findAll().firstOrNull { it.name == resourceName } != null)
            throw SpreadSheetCellParseException(getCell(row, resourceTypeSign), "Есть несколько тип ресурсов с именем $resourceName")
        // Pending types are not stored yet, so repeats within this sheet are caught here instead.
        if (newResourceTypes.firstOrNull { resourceName == it.name } != null) {
            throw SpreadSheetCellParseException(getCell(row, resourceTypeSign),
                "Есть несколько тип ресурсов с именем $resourceName в этой электронной таблице")
        }

        val newResourceType = ResourceType()
        resourceName = resourceName.trim()
        newResourceType.name = resourceName

        val groupNameFull = getCellValue(row, groupSign)
        // Only the text before the first '$' is used, so "Lab$2" looks up "Lab"; text without '$'
        // is used whole.
        val groupName = groupNameFull.split("\$")[0]
        val groups = divGroupRepository.findByName(groupName)
        // Exactly one group must match; zero matches also reach the else branch and its exception.
        if (groups.size == 1) {
            val group = groups.first()
            newResourceType.divGroup = group
            if (resourceTypeRepository.findByNameAndDivGroup(resourceName, group).any())
                throw SpreadSheetCellParseException(getCell(row, groupSign), "В группе $groupName уже есть тип ресурса с именем $resourceName")
        } else
            throw SpreadSheetCellParseException(getCell(row, groupSign), "Есть несколько групп с именем $groupName")

        newResourceType.preparationTime = 0
        newResourceType.preparationTimeHours = "0"
        // Shelf life is in milliseconds: 12 hours plus 1 day gives 12*3,600,000 + 86,400,000 =
        // 129,600,000.
        newResourceType.shelfLife = (getFloatValueWithException(row, storageHoursSign) * 60 * 60 * 1000 +
            getFloatValueWithException(row, storageTimeDaysSign) * 24 * 60 * 60 * 1000
            ).roundToLong()
        // Integer division drops partial hours: 129,600,000 gives "36", but 1.5 hours gives "1".
        newResourceType.shelfLifeHours = (newResourceType.shelfLife / 1000 / 60 / 60).toString()

        val resourceSupertypeName = getCellValue(row, resourceSupertypeSign).trim()
        run {
            // Each supertype has an English and a Russian spelling, and raw also accepts
            // RAW_MATERIAL; any other text throws.
            if ((resourceSupertypeName == "mixture") || (resourceSupertypeName == "Раствор"))
                newResourceType.resourceSupertype = ResourceSupertype.PREPARED_MATERIAL
            else
                if (!((resourceSupertypeName == "raw") ||
                            (resourceSupertypeName == "Реактив") ||
                            (resourceSupertypeName == "RAW_MATERIAL"))
                ) {
                    if ((resourceSupertypeName == "equipment") ||
                        (resourceSupertypeName == "Оборудование")
                    )
                        newResourceType.resourceSupertype = ResourceSupertype.EQUIPMENT
                    else throw SpreadSheetCellParseException(getCell(row, resourceSupertypeSign),
                        "Не определен тип ресурса доступные типы mixture, raw, equipment или Раствор, Реактив, Оборудование")
                } else {
                    newResourceType.resourceSupertype = ResourceSupertype.RAW_MATERIAL
                }
        }

        // A missing or unreadable cell becomes an empty string, which means the type has no
        // preparation process.
        var preparationMethodName = try {
            getCellValue(row, preparationMethodSign).trim()
        } catch (e: Exception) {
            ""
        }
        if (preparationMethodName.isNotEmpty()) {
            // The name must match exactly one process template, otherwise the row is rejected.
            val preparationMethods = processTemplateRepository.findByProcessTemplatesName(preparationMethodName)
            if (preparationMethods.size > 1)
                throw SpreadSheetCellParseException(getCell(row, preparationMethodSign), "Есть несколько процессов с именем $preparationMethodName")
            if (preparationMethods.size == 0)
                throw SpreadSheetCellParseException(getCell(row, preparationMethodSign), "Нет процессов с именем $preparationMethodName")
            newResourceType.processTemplateForCreationRegistration = preparationMethods.firstOrNull()
        }

        var ourDivisionName = try {
            getCellValue(row, divisionSign).trim()
        } catch (e: Exception){
            ""
        }
        if (ourDivisionName.isNotEmpty()) {
            // Only divisions with a non-empty history count, and exactly one of them must remain.
            val ourDivisions = divisionRepository.findByName(ourDivisionName).stream().filter { it.divisionHistory.size != 0 }.toList()
            if (ourDivisions.size > 1)
                throw SpreadSheetCellParseException(getCell(row, divisionSign), "Есть несколько карточек с именем $ourDivisionName")
            if (ourDivisions.size == 0)
                throw SpreadSheetCellParseException(getCell(row, divisionSign), "Нет карточек с именем $ourDivisionName")
            newResourceType.specifiedDivision = ourDivisions.firstOrNull()
        }


        // Reached only after every check passes, so a row that throws leaves the pending list
        // unchanged.
        newResourceTypes.add(newResourceType)
    }

    // Nothing is written while rows are processed; the whole batch is saved here in one repository
    // call.
    override fun persist() {
        resourceTypeRepository.save(newResourceTypes)
    }

    // Starts empty, so checkHeader throws until setHeader supplies the real map.
    override var columnMap: Map<String, Int> = HashMap()

    override fun toString() = "Импорт типов ресурсов"

    companion object {
        const val sheetName = "Типы ресурсов"
    }
}
