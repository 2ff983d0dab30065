/*
 * Turns rows of the "Метаданные спецификаций" sheet into metadata records attached to existing
 * specification methodics settings. After setHeader supplies the column map and checkHeader
 * confirms that all five required columns are present, each processRow call looks up the row's
 * specification, version and methodics reference in the repositories and buffers a new metadata
 * object. Nothing is written until persist saves the buffered metadata and then the touched
 * references, and clear empties both buffers. A failed or ambiguous lookup stops the row with a
 * SpreadSheetCellParseException that points at the name cell.
 */
package ru.jalrotix.xlsx_convertor

import com.vaadin.spring.annotation.SpringComponent
import org.apache.poi.xssf.usermodel.XSSFRow
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import ru.selreria.odgassist.model.DivisionMetadata
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionMetadataRepository
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionReferenceRepository
import ru.selreria.odgassist.service.spring_implementation.repository.SpecificationRepository
import ru.selreria.odgassist.model.specifications.DivisionReferences

@SpringComponent
@Scope("prototype")
class SpecificationMetadataRowProcessor @Autowired constructor(val specificationRepository: SpecificationRepository,
                                                               val divisionReferenceRepository: DivisionReferenceRepository,
                                                               val metadataRepository: DivisionMetadataRepository) : RowProcessor {
    /**
     * Maps header text to a column index. Both checkHeader and processRow read it, so setHeader
     * must be called first.
     */
    override var columnMap: Map<String, Int> = mutableMapOf()
    override val sheetName: String = "Метаданные спецификаций"
    val addedMetadata = mutableListOf<DivisionMetadata>()
    val changedReferences = mutableListOf<DivisionReferences>()

    private val specificationNameSign = "Имя Спецификации"
    private val specificationVersionSign = "Версия спецификации"
    private val methodicsSign = "Методика"
    private val textDataHeaderSign = "Заголовок"
    private val mainTextSign = "Основной текст"

    override fun clear() {
        addedMetadata.clear()
        changedReferences.clear()
    }

    override fun setHeader(columnMap: Map<String, Int>) {
        this.columnMap = columnMap
    }

    /**
     * Only presence is checked. Extra columns are ignored, and the first missing column in list
     * order is the one reported.
     */
    override fun checkHeader() {
        val signs = listOf(
                specificationNameSign,
                specificationVersionSign,
                methodicsSign,
                textDataHeaderSign,
                mainTextSign
        )
        signs.forEach {
            if(!columnMap.keys.contains(it))
                throw RuntimeException("Не хватает колонки $it")

        }
    }

    override fun processRow(row: XSSFRow) {
        val specificationNameCellValue = getCellValue(row, specificationNameSign)
        // A repeated header row is skipped instead of being treated as data.
        if(specificationNameCellValue == specificationNameSign)
            return
        // only the part before the first '$' is the specification name
        val nameAndValueArray = specificationNameCellValue
                .split("\$")
        // For example, "Spec A$2" splits into ["Spec A", "2"] and only index 0 is used; a value
        // with no '$' is taken whole.
        val specificationName = nameAndValueArray[0]
        if(specificationName == specificationNameSign)
            return
        // Every specification is loaded and filtered again for each row, and the name match is
        // exact and case-sensitive.
        val specificationsMatchName = specificationRepository.findAll()
                .filter { it.nameOfSpecification == specificationName }
        // Two or more matches are an error rather than a choice of one; zero matches fail just
        // below.
        if(specificationsMatchName.size > 1)
            throw SpreadSheetCellParseException(
                    row.getCell(columnMap[specificationNameSign]!!),
                    "В системе две спецификации с именем $specificationName "
            )
        val specificationFoundByName = specificationsMatchName.firstOrNull() ?: throw
        SpreadSheetCellParseException(
                row.getCell(columnMap[specificationNameSign]!!),
                "Отсутствует спецификация $specificationName")
        val versionName = getCellValue(row, specificationVersionSign)
        val specificationVersions = specificationFoundByName.listOfSpecifications!!

        // The version cell text must equal versionNumber exactly; a null versionNumber throws
        // NullPointerException.
        val version = specificationVersions.firstOrNull {
            it.versionNumber!! == versionName
        } ?: throw SpreadSheetCellParseException(
                row.getCell(columnMap[specificationNameSign]!!),
                "В системе нет версии $versionName спецификации $specificationName")

        val methodicsName = getCellValue(row, methodicsSign)
        // References already touched by earlier rows are searched before the version's own,
        // matched by methodics name among this version's references.
        val reference = changedReferences.firstOrNull {
            it.division!!.name == methodicsName && version.divisionReferences.any { own -> own.id == it.id }
        } ?: version.divisionReferences.firstOrNull {
            it.division!!.name == methodicsName
        } ?: throw SpreadSheetCellParseException(
                row.getCell(columnMap[specificationNameSign]!!),
                "В системе нет настроек методики $methodicsName для версии $versionName спецификации $specificationName"
        )

        val textDataHeader = getCellValue(row, textDataHeaderSign)
        val mainText = getCellValue(row, mainTextSign)
        // The header text is passed as both the second and the third constructor argument, and the
        // first argument is null.
        val metadata = DivisionMetadata(
                null,
                textDataHeader,
                textDataHeader,
                mainText
        )
        // The same object goes into the save buffer and onto the reference's list, which links the
        // two before persist.
        addedMetadata.add(metadata)
        reference.divisionMetadatas!!.add(metadata)
        // The reference is appended on every row, so three rows for one methodics add it three
        // times.
        changedReferences.add(reference)
    }

    /**
     * The buffered metadata is saved before the references that hold it, and both buffers stay
     * filled until clear.
     */
    override fun persist() {
        metadataRepository.save(addedMetadata)
        divisionReferenceRepository.save(changedReferences)
    }

    override fun toString(): String {
        return "Настройка для спецификаций метаданных методик"
    }
}
