/*
 * Turns each row of the division-metadata sheet into a DivisionMetadata record attached to an
 * existing Division, buffering both until persist writes them. The methodics cell names the
 * division, optionally followed by "$" and a group name to pick one of several divisions sharing
 * that name. setHeader should run before processRow so cells can be located by header name. clear
 * empties the buffers between imports, and persist saves the buffered metadata and then the
 * changed divisions.
 */
package ru.jalrotix.xlsx_convertor

import com.vaadin.spring.annotation.SpringComponent
import org.apache.poi.xssf.usermodel.XSSFRow
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope
import ru.selreria.odgassist.model.Division
import ru.selreria.odgassist.model.DivisionMetadata
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionMetadataRepository
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionRepository

@SpringComponent
@Scope("prototype")
class MetadataRowProcessor @Autowired constructor(val divisionRepository: DivisionRepository, val metadataRepository: DivisionMetadataRepository) : RowProcessor {
    override val sheetName: String get() = MetadataRowProcessor.sheetName

    override var columnMap: Map<String, Int> = HashMap()

    /**
     * Holds metadata created by processRow until persist saves it.
     */
    val addedMetadata = ArrayList<DivisionMetadata>()
    val changedDivisions = ArrayList<Division>()

    override fun clear() {
        // Both buffers are emptied so a reused instance starts the next import without leftover
        // rows.
        addedMetadata.clear()
        changedDivisions.clear()
    }

    override fun setHeader(columnMap: Map<String, Int>) {
        this.columnMap = columnMap
    }

    private val methodicsSign = "Имя методики"
    private val textDataHeaderSign = "Заголовок"
    private val mainTextSign = "Основной текст"

    override fun checkHeader() {
        val mandatories = arrayListOf(methodicsSign, textDataHeaderSign, mainTextSign)
    }


    override fun processRow(row: XSSFRow) {
        // A row whose methodics cell repeats the header text is skipped.
        if(getCellValue(row, methodicsSign) == methodicsSign) {
            return //probably, header without header check
        }
        var divisionName = getCellValue(row, methodicsSign)
        // For example, "Name$Group" yields the division name "Name" and the group "Group"; without
        // a "$" the group stays empty.
        val parts = divisionName.split("$")
        divisionName = parts[0]

        var divGroupName = ""
        if(parts.size > 1) {
            divGroupName = parts[1]
        }

        var divisions = divisionRepository.findByName(divisionName)
        if (divisions.isEmpty()) {
            throw SpreadSheetCellParseException(getCell(row, methodicsSign), "Нет методики с именем $divisionName")
        }
        // The group is only checked when the name matches several divisions; with a single match,
        // any group given is ignored.
        if (divisions.size > 1) {
            if(divGroupName.isEmpty()) {
                throw SpreadSheetCellParseException(getCell(row, methodicsSign), "${divisions.size} методик с именем $divisionName укажите группу через символ \$ доступные группы${divisions.map { it.divGroup?.name ?: "Нет divGroup" }.joinToString()}")
            }
            divisions = divisions.filter { it.divGroup?.name == divGroupName }
            if (divisions.isEmpty()) {
                throw SpreadSheetCellParseException(getCell(row, methodicsSign), "Методика с именем $divisionName отсутствует в группе $divGroupName")
            }
        }
        var division = divisions.first()

        // Swaps in the buffered instance so metadata from earlier rows builds up on the same
        // object. This relies on Division equality.
        if (changedDivisions.contains(division)) {
            division = changedDivisions[changedDivisions.indexOf(division)]
        }

        val textDataHeader = getCellValue(row, textDataHeaderSign)
        val mainText = getCellValue(row, mainTextSign)
        // The stored value is the raw cell text, including any "$group" suffix.
        val value = getCellValue(row, methodicsSign)


        val dmd = DivisionMetadata(null, textDataHeader, value, mainText)
        addedMetadata.add(dmd)

        division.divisionMetadatas.add(dmd)
        changedDivisions.add(division)
    }

    override fun persist() {
        // Metadata is saved before the divisions that reference it.
        for (dmd in addedMetadata) {
            metadataRepository.save(dmd)
        }
        divisionRepository.save(changedDivisions)
    }

    override fun toString(): String {
        return "Настройка метаданных методик"
    }

    companion object {
        const val sheetName: String = "Метаданные методик"
    }
}
