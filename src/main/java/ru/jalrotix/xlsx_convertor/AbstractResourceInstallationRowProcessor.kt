/*
 * Turns spreadsheet rows into ResourceInstallation entities. A caller passes the header map to
 * setHeader and validates it with checkHeader. Each processRow call then builds one installation
 * from a data row and adds it to an in-memory list. persist starts creation processes where the
 * resource type has a template, then saves the whole list. Subclasses fill type-specific fields
 * through typeSpecificTask, which runs at the end of processRow. clear empties the list between
 * runs.
 */
package ru.jalrotix.xlsx_convertor

import org.apache.poi.xssf.usermodel.XSSFRow
import ru.selreria.odgassist.model.resource.ResourceInstallation
import ru.selreria.odgassist.service.DefaultService
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceInstallationRepository
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceStoragePositionRepository
import ru.selreria.odgassist.service.spring_implementation.repository.ResourceTypeRepository

abstract class AbstractResourceInstallationRowProcessor(
        val resourceTypeRepository: ResourceTypeRepository,
        val resourceInstallationsRepository: ResourceInstallationRepository,
        val resourceStoragePositionRepository: ResourceStoragePositionRepository
) : RowProcessor {


    /**
     * Header labels are matched exactly against the keys of columnMap, and checkHeader requires
     * all six.
     */
    private val resourceTypeSign = "Имя типа ресурса"
    private val takeDateSign = "Дата приёмки"
    private val endTimeSign = "Дата конца срока годности"
    private val dimensionsSign = "Ед.изм"
    private val warehouseSign = "Позиция на складе"
    private val descriptionSign = "Примечание"


    /**
     * Grows with every processed row until clear is called, and is the only input persist saves.
     */
    private val resourceInstallations = ArrayList<ResourceInstallation>()
    override var columnMap: Map<String, Int> = HashMap()


    override fun clear() {
        resourceInstallations.clear()
    }

    override fun setHeader(columnMap: Map<String, Int>) {
        this.columnMap = columnMap
    }

    /**
     * Throws on the first missing label in this list order; extra columns in the sheet are
     * allowed.
     */
    override fun checkHeader() {
        listOf(
                resourceTypeSign,
                takeDateSign,
                endTimeSign,
                dimensionsSign,
                warehouseSign,
                descriptionSign
        )
                .forEach { sign -> if (!columnMap.keys.contains(sign)) throw RuntimeException("Не хватает колонки $sign") }
    }


    override fun processRow(row: XSSFRow) {
        // just skip header
        if (getCellValue(row, resourceTypeSign) == resourceTypeSign) {
            // A row whose type cell holds the header label itself counts as a header row, so a
            // repeated header inside the data is skipped rather than looked up as a type.
            return
        }


        val resourceInstallation = ResourceInstallation()
        resourceInstallations.add(resourceInstallation)

        //ResourceType column processing
        getCellValue(row, resourceTypeSign).let { resourceTypeName ->
            val types = resourceTypeRepository.findResourceTypesByName(resourceTypeName)

            // Exactly one type must carry the name; zero or several matches abort with an
            // exception that points at the type cell.
            if (types.isEmpty())
                throw SpreadSheetCellParseException(getCell(row, resourceTypeSign), "Отсутствует тип ресурса $resourceTypeName")

            if (types.size > 1)
                throw SpreadSheetCellParseException(getCell(row, resourceTypeSign), "Тип ресурса $resourceTypeName имеет много установок ${types.size}")

            val resourceType = types.first()
            resourceInstallation.resourceType = resourceType

            //date column processing
            resourceInstallation.installationDate = getDateValue(row, takeDateSign)
            //end date
            resourceInstallation.actualityDate = getDateValue(row, endTimeSign)
            //responsible user
            resourceInstallation.fieldUser = DefaultService.getMasterUserManagementService().getMasterUser("system").accessedUser
            //dimensions

            resourceInstallation.dimensions = getCellValue(row, dimensionsSign)

            // Dimensions and notes are copied as raw cell text without validation.
            resourceInstallation.notes = getCellValue(row, descriptionSign)


            //storage position column processing

            getCellValue(row, warehouseSign).let { storagePositionName ->
                val storagePositions = resourceStoragePositionRepository.findAll().filter { it.positionName == storagePositionName }.filter { it.divGroup == resourceType.divGroup }.toList()

                // Positions are loaded in full and filtered in memory by name and by the resource
                // type's divGroup. The same position name may exist in other groups, but within
                // this group it must match exactly once.
                if (storagePositions.isEmpty())
                    throw SpreadSheetCellParseException(getCell(row, warehouseSign), "Отсутствуют позиции для хранения $storagePositionName в группе ${resourceType.divGroup}")

                if (storagePositions.size > 1)
                    throw SpreadSheetCellParseException(getCell(row, warehouseSign), "${storagePositions.size} позиции для хранения $storagePositionName в группе ${resourceType.divGroup}")

                resourceInstallation.resourceStoragePosition = storagePositions.first()


            }
            // Runs after every common field, including the storage position, is set, so subclasses
            // can rely on them.
            typeSpecificTask(resourceInstallation, row)

        }
    }

    abstract fun typeSpecificTask(resourceInstallation: ResourceInstallation, row: XSSFRow)

    override fun persist() {
        // Fetched once and used as the starting user for every process launched below.
        val systemUser = DefaultService.getMasterUserManagementService().getMasterUser("system")
        resourceInstallations.forEach { resourceInstallation ->

            resourceInstallation.resourceType.let { resourceType ->
                if (resourceType.processTemplateForCreationRegistration != null) {
                    resourceInstallation.startedCreationProcessInstance = DefaultService.getProcessManagementService().startNewProcess(resourceType.processTemplateForCreationRegistration, systemUser)
                }
            }
        }
        // Saves all collected installations in one call. The list is not cleared here, so a second
        // persist without clear would save the same objects again.
        resourceInstallationsRepository.save(resourceInstallations)
    }


}
