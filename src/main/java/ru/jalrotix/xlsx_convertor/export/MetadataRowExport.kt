/*
 * Gathers division metadata from two input lists and exports it as a three-column sheet, one row
 * per distinct item, under a header row. Callers fill divisionDivisionReferences and divisions,
 * then call writeFile or tempFile. writeFile saves a new workbook under pathToExport and records
 * where it went in fullPath, which path returns. tempFile adds the sheet to the workbook passed to
 * the constructor and does not save it. Both run createHeaders before writeData, so data rows
 * start below the header.
 */
package ru.jalrotix.xlsx_convertor.export

import java.io.FileOutputStream
import org.apache.poi.xssf.usermodel.XSSFRow
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import ru.selreria.odgassist.model.Division
import ru.selreria.odgassist.model.DivisionMetadata
import ru.selreria.odgassist.model.specifications.DivisionReferences

class MetadataRowExport(sheetName : String, override val workBook: XSSFWorkbook) : RowExport {
    private val methodicsSign: String = "Имя методики"
    private val textDataHeaderSign: String = "Заголовок"
    private val mainTextSign: String = "Основной текст"
    override var sheetName : String = sheetName
    // fixed export directory; assignments are ignored
    override var pathToExport: String
        get() = "/srv/assist/export/metadataExport/"
        set(value) {}
    public var fullPath: String = ""
    /**
     * Holds metadata in first-seen order. Because it is a field that is never cleared, items
     * gathered by one writeData call remain for the next.
     */
    private var divisionMetaDataList: ArrayList<DivisionMetadata> = ArrayList<DivisionMetadata>()
    public var divisionDivisionReferences: ArrayList<DivisionReferences> = ArrayList<DivisionReferences>()
    public var divisions : ArrayList<Division> = ArrayList<Division>()

    // fixed column headers; assignments are ignored
    override var headers: ArrayList<String>
        get() = arrayListOf(
            methodicsSign,
            textDataHeaderSign,
            mainTextSign
        )
        set(value) {}

    override fun writeData(sheet: XSSFSheet) {
        var startIndex: Int = 1

        // References are scanned before divisions, so their metadata comes first. A null
        // divisionMetadatas on any entry throws from !! and ends the export.
        if (divisionDivisionReferences.isNotEmpty()) {
            for (divRef in divisionDivisionReferences) {
                for (divMeta in divRef.divisionMetadatas!!) {
                    // contains compares with equals, so an item reached through several references
                    // or divisions is written only once.
                    if (!divisionMetaDataList.contains(divMeta)) {
                        divisionMetaDataList.add(divMeta)
                    }
                }
            }
        }

        if (divisions.isNotEmpty()) {
            for(div in divisions){
                for (divMeta in div.divisionMetadatas!!) {
                    if (!divisionMetaDataList.contains(divMeta)) {
                        divisionMetaDataList.add(divMeta)
                    }
                }
            }
        }


        // The row index starts at 1 because createHeaders fills row 0. With no metadata, only the
        // header row exists.
        for (metaData in divisionMetaDataList) {
            val row: XSSFRow = sheet.createRow(startIndex++)
            val cell = row.createCell(0)
            cell.setCellValue(metaData.getParameterName())
            row.createCell(1).setCellValue(metaData.getFastName())
            row.createCell(2).setCellValue(metaData.getValue())
        }
    }

    override fun writeFile(filePath: String) {
        checkDirectory()
        // This local workbook shadows the constructor one, so writeFile never touches the shared
        // workbook.
        val workBook = XSSFWorkbook()
        val workBookSheet = workBook.createSheet(sheetName)
        createHeaders(workBookSheet, headers)
        writeData(workBookSheet)
        // filePath is appended to the export directory unchanged, so it must be a bare file name
        // such as a.xlsx, or a path relative to that directory.
        fullPath = pathToExport + filePath
        workBook.use {
            FileOutputStream(fullPath).use { fileOutputStream ->
                workBook.write(fileOutputStream)
            }
        }
    }

    override fun tempFile(filePath: String) {
        val workBookSheet = workBook.createSheet(sheetName)
        createHeaders(workBookSheet, headers)
        writeData(workBookSheet)
    }

    override val path: String
        get() = fullPath

    override fun toString(): String {
        return "MetadataExport(sheetName='$sheetName')"
    }


}
