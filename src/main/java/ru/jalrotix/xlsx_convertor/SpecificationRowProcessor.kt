/*
 * Turns rows of the "Содержимое спецификаций" sheet into new Specification graphs and saves them:
 * each row names a specification, its version, a process element (division) and one parameter with
 * its limits or selected value. The header map from setHeader is checked by checkHeader; then
 * processRow runs processSpecification, processVersion and processPoint in that order, each
 * leaving its result in a field that the next step builds on. Equal specifications and versions
 * from earlier rows are reused, so many rows grow one tree in specificationList. persist then
 * saves that tree, children before parents, and clear empties the list for another sheet.
 */
package ru.jalrotix.xlsx_convertor

import com.vaadin.spring.annotation.SpringComponent
import org.apache.poi.xssf.usermodel.XSSFRow
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import ru.od.print_control.repository.MixtureRepository
import ru.selreria.odgassist.model.PointType
import ru.selreria.odgassist.model.specifications.DivisionReferences
import ru.selreria.odgassist.model.specifications.ReferenceValue
import ru.selreria.odgassist.model.specifications.Specification
import ru.selreria.odgassist.model.specifications.SpecificationVersion
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionReferenceRepository
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionRepository
import ru.selreria.odgassist.service.spring_implementation.repository.MasterUserRoleRepository
import ru.selreria.odgassist.service.spring_implementation.repository.ReferenceValueRepository
import ru.selreria.odgassist.service.spring_implementation.repository.SpecificationRepository
import ru.selreria.odgassist.service.spring_implementation.repository.SpecificationVersionRepository

/**
 * Prototype scope gives every injection point its own instance, so the collected list and the
 * current-row fields are not shared between imports.
 */
@SpringComponent
@Scope("prototype")
class SpecificationRowProcessor @Autowired constructor(
        private val mixtureRepository: MixtureRepository,
        private val divisionRepository: DivisionRepository,
        private val masterUserRoleRepository: MasterUserRoleRepository,
        private val divisionReferencesRepository: DivisionReferenceRepository,
        private val specificationRepository: SpecificationRepository,
        private val specificationVersionRepository: SpecificationVersionRepository,
        private val referenceValueRepository:ReferenceValueRepository
) : RowProcessor {
    /**
     * Maps a header caption to its column index; it stays empty until setHeader, and every cell
     * lookup by caption depends on it.
     */
    override var columnMap: Map<String, Int> = HashMap()

    override val sheetName = "Содержимое спецификаций"

    private var exceptionCount:Int=0

    private val specificationNameSign = "Имя Спецификации"

    private val specificationVersionSign = "Версия спецификации"

    private val specificationNumberSign = "Номер спецификации"

    private val mixtureNameSign = "Препарат/Вещество"

    /**
     * Collects each distinct specification across all rows of the sheet; equality, not identity,
     * decides whether a row starts a new one.
     */
    val specificationList = mutableListOf<Specification>()

    /**
     * Current specification of the row being read; it is set by processSpecification and must
     * exist before processVersion reads it.
     */
    private lateinit var specification: Specification

    /**
     * Current version, set by processVersion and read by processPoint; it is lateinit, so calling
     * processPoint first would fail.
     */
    private lateinit var specificationVersion: SpecificationVersion

    /**
     * Current division reference, replaced in processPoint for each row and then given that row's
     * reference value.
     */
    private lateinit var divisionReferences: DivisionReferences

    private val processStageSign = "Стадия процесса"

    private val producerSign = "Производитель"

    private val methodicsSign = "Методика"

    private val parameterSign = "Параметр"

    private val loLevelSign = "ниж.граница авария"

    private val hiLevelSign = "верх.граница авария"

    private val parameterTypeSign = "Тип параметра"

    private val loLevelWarningSign = "ниж.граница предупреждение"

    private val hiLevelWarningSign = "верх.граница предупреждение"

    private val parameterValueSign = "Параметр из списка"

    private val roleSign = "Назначение роли по умолчанию"

    /**
     * Only the list is emptied; the current-row fields keep their last values until the next row
     * overwrites them.
     */
    override fun clear() {
        specificationList.clear()
    }

    override fun setHeader(columnMap: Map<String, Int>) {
        this.columnMap = columnMap
    }

    override fun checkHeader() {
        // Only the keys matter here: the numbers are never read, and the real positions come from
        // the map passed to setHeader.
        val map = HashMap<String, Int>(15)
        map[specificationNameSign] = 0
        map[specificationNumberSign] = 1
        map[specificationVersionSign] = 2
        map[mixtureNameSign] = 3
        map[processStageSign] = 4
        map[methodicsSign] = 5
        map[parameterSign] = 6
        map[parameterTypeSign] = 7
        map[loLevelSign] = 8
        map[loLevelWarningSign] = 9
        map[hiLevelWarningSign] = 10
        map[hiLevelSign] = 11
        map[parameterValueSign] = 12
        map[roleSign] = 13
        map[producerSign] = 14

        // Any one of the 15 captions missing from the header aborts the import before any row is
        // read.
        map.forEach { (sign, _) ->
            if (!columnMap.containsKey(sign)) {
                throw RuntimeException("Отсутствует колонка с именем $sign")
            }
        }
    }

    override fun processRow(row: XSSFRow) {
        val specificationFullName = getCellValue(row,specificationNameSign)
        // Text after the first "$" is dropped, so "Spec A$2" and "Spec A" both give the name "Spec
        // A".
        val specificationName = specificationFullName.split("$")[0]
        // Every row reloads all stored specifications; a name that is already saved rejects the
        // row, so this processor only creates specifications.
        val existingSpecification = specificationRepository.findAll().firstOrNull { it.nameOfSpecification == specificationName }
        if (existingSpecification!=null) throw SpreadSheetCellParseException(getCell(row,specificationNameSign),"Уже есть спецификация с таким именем")
        // A row whose name cell repeats the column caption is the header row and is skipped; this
        // check comes after the repository check.
        if (specificationName==specificationNameSign){
            return
        }
        // The order is required: the version needs the current specification, and the point needs
        // the current version.
        processSpecification(row, specificationName)
        processVersion(row)
        processPoint(row)
    }

    private fun processPoint(row: XSSFRow) {
        val methodicsCellValue = getCellValue(row,methodicsSign)
        // the cell holds "<division name>$<group name>", the group part is optional
        val methodicsAndGroupName = methodicsCellValue.split("$")
        val divisionName = methodicsAndGroupName[0]
        var divisionGroupName=""
        // All divisions with the base name are loaded; the first one is used unless the name is
        // ambiguous.
        val divisionList = divisionRepository.findByName(divisionName)
        var division = divisionList.firstOrNull()
        if (division==null) throw SpreadSheetCellParseException(row.getCell(columnMap[methodicsSign]!!),"Нет элемента процесса с имененем $divisionName")
        if (methodicsAndGroupName.size>1){
            divisionGroupName=methodicsAndGroupName[1]
        }
        // With two divisions named "X" in groups G1 and G2, the cell "X" fails with a message
        // listing "G1, G2", while "X$G2" selects the second one.
        if (divisionList.size>1){
            if (divisionGroupName.isEmpty()) throw SpreadSheetCellParseException(getCell(row,methodicsSign),"Есть несколько методик с именем $divisionName" + " в группах "+divisionList.map { it.divGroup.name }.joinToString())
            division = divisionList.firstOrNull { it.divGroup.name == divisionGroupName }
            if (division==null) throw SpreadSheetCellParseException(row.getCell(columnMap[methodicsSign]!!),"Нет элемента процесса с имененем $divisionName в группе $divisionGroupName")
        }
        // A new reference is built and then looked up by equality, so a division seen in an
        // earlier row of the same version is reused.
        divisionReferences = DivisionReferences(division = division, divisionHistory = true)
        val roleCellValue = getCellValue(row,roleSign)
        // A reused reference keeps the role from the row that first added it, so later rows for
        // that division must leave the role cell blank.
        if (specificationVersion.divisionReferences.contains(divisionReferences)){
            divisionReferences = specificationVersion.divisionReferences.first { it == divisionReferences }
            if (roleCellValue.trim().isNotEmpty()){
                throw SpreadSheetCellParseException(row.getCell(columnMap[roleSign]!!),"Для одного элемента процесса $divisionName может быть указана только одна роль")
            }
        }else{
            specificationVersion.divisionReferences.add(divisionReferences)
            if (roleCellValue.isNotEmpty()){
                // The role must match a stored role name exactly, with no trimming or case
                // folding.
                val masterUserRole = masterUserRoleRepository.findAll().filter { it.name==roleCellValue }.firstOrNull() ?: throw SpreadSheetCellParseException(row.getCell(columnMap[roleSign]!!),"Нет роли с именем $roleCellValue")
                divisionReferences.masterUserRole = masterUserRole
            }
        }

        val parameterValue = getCellValue(row,parameterSign)
        // The parameter must exist and be unique among the division's points; a duplicate name
        // fails rather than picking one.
        val parameter = division.points.filter { it.name == parameterValue }.firstOrNull() ?: throw SpreadSheetCellParseException(row.getCell(columnMap[parameterSign]!!),"У процесса с имененем $divisionName нет параметра с именем $parameterValue")
        val parameters = division.points.filter { it.name == parameterValue }
        if (parameters.size>1) throw SpreadSheetCellParseException(getCell(row,parameterSign),"Есть несколько параметров с именем $parameterValue в $divisionName")
        // Each row adds a new reference value even when the same parameter is repeated.
        val referenceValue = ReferenceValue(point= parameter)
        divisionReferences.referenceValue.add(referenceValue)

        // Only single-selection and numeric parameters can be specified; any other point type
        // rejects the row.
        when(parameter.pointType){
            PointType.SINGLE_SELECTION -> processSingleSelection(referenceValue,row)
            PointType.FLOAT -> processFloatValue(referenceValue,row)
            else -> throw SpreadSheetCellParseException(row.getCell(columnMap[parameterSign]!!),"Параметр $parameter не является ни выбором ни числом")
        }
        referenceValue.used=true
    }

    private fun processFloatValue(referenceValue: ReferenceValue, row: XSSFRow) {
        // Each of the four limits goes through getFloatValueWithException, so a failure on any one
        // of them propagates and stops the row.
        referenceValue.loLevel = getFloatValueWithException(row,loLevelSign)
        referenceValue.loWarnLevel = getFloatValueWithException(row,loLevelWarningSign)
        referenceValue.hiWarnLevel = getFloatValueWithException(row,hiLevelWarningSign)
        referenceValue.hiLevel = getFloatValueWithException(row,hiLevelSign)
    }

    private fun processSingleSelection(referenceValue: ReferenceValue, row: XSSFRow) {
        val parameterValue = getCellValue(row,parameterValueSign)
        if (parameterValue.isEmpty()) throw SpreadSheetCellParseException(row.getCell(columnMap[parameterValueSign]!!),"Нет выбранного значения для спецификации")
        // The match ignores case but not spaces; a missing point or parameter list makes the chain
        // null and leads to the same error.
        val exactParameter = referenceValue.point?.parameters?.filter {it.name.toLowerCase() == parameterValue.toLowerCase()}?.firstOrNull()
                ?: throw SpreadSheetCellParseException(row.getCell(columnMap[parameterValueSign]!!),"Нет выбранного значения для спецификации")
        referenceValue.parameterValue=exactParameter
    }

    private fun processVersion(row: XSSFRow) {
        val versionNumber = getCellValue(row,specificationVersionSign)
        // The version is built with a null id, and equality with the versions already held decides
        // whether it is new.
        val specificationVersion = SpecificationVersion(null,specification,versionNumber)
        // The list must be non-null on every specification built here, or the !! throws.
        val versions = specification.listOfSpecifications!!
        // A version not yet held by the specification is added; a repeated version becomes current
        // again.
        if (!versions.contains(specificationVersion)){
            versions.add(specificationVersion)
            this.specificationVersion=specificationVersion
        } else this.specificationVersion = versions.first { it == specificationVersion }
    }

    private fun processSpecification(row: XSSFRow, specificationName: String) {
        val specificationNumber = getCellValue(row,specificationNumberSign)
        val mixture = processSignToString(row,mixtureNameSign)
        val processStage = processSignToStringOptional(row,processStageSign)
        val producerName = processSignToStringOptional(row,producerSign)
        // The mixture is optional, but the stage and producer are resolved only when a mixture is
        // given, because they are looked up within it.
        val specification = Specification(nameOfSpecification = specificationName, specificationNumber = specificationNumber)
        if (mixture != null && mixture.trim().isNotEmpty()){
            // Names are compared trimmed and lowercased, so " Aspirin " matches a stored
            // "aspirin".
            specification.mixture=mixtureRepository.findAll().firstOrNull { it.name.trim().toLowerCase()==mixture.trim().toLowerCase() } ?: throw SpreadSheetCellParseException(row.getCell(columnMap[mixtureNameSign]!!),"Невозможно найти субстанцию с именем $mixture")
            if (processStage != null && processStage.trim().isNotEmpty()){
                val stage = specification.mixture!!.techProcessStageList.firstOrNull { it.stageName.trim().toLowerCase()==processStage.trim().toLowerCase() } ?: throw SpreadSheetCellParseException(row.getCell(columnMap[processStageSign]!!),"У субстанции $mixture отсутствует стадия процесса $processStage")
                specification.techProcessStage=stage
            }
            if (producerName != null && producerName.trim().isNotEmpty()){
                val producerValue = specification.mixture!!.producersList.firstOrNull { it.name.trim().toLowerCase()==producerName.trim().toLowerCase() } ?: throw SpreadSheetCellParseException(row.getCell(columnMap[producerSign]!!),"У субстанции $mixture отсутствует производитель $producerName")
                specification.producers=producerValue
            }
        }
        // An equal specification already collected is not added again; the collected one becomes
        // current again.
        if (specificationList.contains(specification)) { this.specification = specificationList.first { it == specification }; return } else specificationList.add(specification)
        this.specification=specification
    }

    /**
     * For each specification the saves run leaves first: reference values, then division
     * references, then versions, then the specification, and finally the versions again.
     */
    override fun persist() {
        specificationList.forEach {specification ->
            specification.listOfSpecifications!!.forEach {version ->
                version.specification=null
                version.divisionReferences.forEach {divisionReference ->
                    divisionReference.referenceValue.forEach {reference ->
                        persistReferenceValue(reference)
                    }
                    persistDivisionReference(divisionReference)
                }
                persistSpecificationVersion(version)
            }

            // The first version in insertion order becomes current; with no versions this is null.
            specification.currentSpecification=specification.listOfSpecifications!!.firstOrNull()
            persistSpecification(specification)
            // Each version gets its link to the now saved specification back and is saved a second
            // time.
            specification.listOfSpecifications!!.forEach {
                it.specification=specification
                specificationVersionRepository.save(it)
            }
        }
    }

    /**
     * These thin wrappers keep each save in one place and add no logic.
     */
    private fun persistReferenceValue(reference: ReferenceValue) {
        referenceValueRepository.save(reference)
    }

    private fun persistSpecification(specification: Specification) {
       specificationRepository.save(specification)
    }

    private fun persistSpecificationVersion(version: SpecificationVersion) {
        specificationVersionRepository.save(version)
    }

    private fun persistDivisionReference(divisionReference: DivisionReferences) {
         divisionReferencesRepository.save(divisionReference)
    }

    /**
     * Gives the display name of this processor.
     */
    override fun toString(): String {
        return "Спецификации"
    }

}
