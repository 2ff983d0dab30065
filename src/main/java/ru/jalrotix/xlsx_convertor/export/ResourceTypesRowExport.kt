/*
 * Exports resource types as an eight-column sheet, one row per entry of resourceTypes in list
 * order, beneath a header row. writeFile builds a fresh workbook, writes it to pathToExport plus
 * the given name and stores that location in fullPath for path. tempFile adds the sheet to the
 * constructor workbook without saving. Each row is written inside its own try block, so one bad
 * entry is reported and the rest still export.
 */
package ru.jalrotix.xlsx_convertor.export

import java.io.FileOutputStream
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import ru.selreria.odgassist.model.resource.ResourceType

class ResourceTypesRowExport(sheetName: String, override val workBook: XSSFWorkbook) : RowExport {
    private val groupSign = "Группа"
    private val resourceTypeSign = "Имя типа ресурса"
    private val resourceSupertypeSign = "Надтип ресурса"
    private val storageHoursSign = "Время хранения часы"
    private val storageTimeDaysSign = "Время хранения дни"
    private val preparationMethodSign = "Процесс приготовления"
    private val descriptionSign = "Примечание"
    private val divisionSign = "Карточка ресурса"

    override var sheetName: String = sheetName
    // fixed export directory; assignments are ignored
    override var pathToExport: String
        get() = "/srv/assist/export/resourceTypeExport/"
        set(value) {}
    public var fullPath: String = ""
    public var resourceTypes: ArrayList<ResourceType> = ArrayList()
    // fixed column headers; assignments are ignored
    override var headers: ArrayList<String>
        get() = arrayListOf(
            groupSign,
            resourceTypeSign,
            resourceSupertypeSign,
            storageHoursSign,
            storageTimeDaysSign,
            preparationMethodSign,
            descriptionSign,
            divisionSign
        )
        set(value) {}

    override fun writeData(sheet: XSSFSheet) {
        var startIndex: Int = 1
        for (resourceType in resourceTypes) {
            // A thrown exception keeps the row as created so far, with whatever cells were already
            // set. The loop then moves on to the next entry, and the printed message names the
            // resource type's id.
            try {
                val row = sheet.createRow(startIndex++)
                // A null group, process template, instructions text or specified division becomes
                // an empty string, so columns 0 and 5 to 7 always get a cell. Columns 1 and 2 have
                // no such check and rely on the catch below.
                if (resourceType.divGroup != null) {
                    row.createCell(0).setCellValue(resourceType.divGroup!!.name)
                } else {
                    row.createCell(0).setCellValue("")
                }
                row.createCell(1).setCellValue(resourceType.name)
                row.createCell(2).setCellValue(resourceType.resourceSupertype.name)
                row.createCell(3)
                    .setCellValue(resourceType.shelfLifeHours)
                // The value is written first and the cell is then switched to string type, so the
                // hours end up stored as text.
                row.getCell(3).setCellType(CellType.STRING)
                // The days column always holds the text "0"; no day value is read from the
                // resource type.
                row.createCell(4).setCellValue("0")
                if (resourceType.processTemplateForCreationRegistration == null) {
                    row.createCell(5).setCellValue("")
                } else {
                    row.createCell(5).setCellValue(resourceType.processTemplateForCreationRegistration!!.name)
                }

                if (resourceType.instructionsText == null) {
                    row.createCell(6).setCellValue("")
                } else {
                    row.createCell(6).setCellValue(resourceType.instructionsText)
                }

                if (resourceType.specifiedDivision == null) {
                    row.createCell(7).setCellValue("")
                } else {
                    row.createCell(7).setCellValue(resourceType.specifiedDivision!!.name)
                }


            } catch (e: Exception) {
                println("Тип ресурса с id ${resourceType.id} выгружен не полностью: $e")
            }

        }
    }

    override fun writeFile(filePath: String) {
        checkDirectory()
        // This workbook is separate from the constructor one, and use closes it even when writing
        // throws.
        val workBook = XSSFWorkbook()
        val workBookSheet = workBook.createSheet(sheetName)
        createHeaders(workBookSheet, headers)
        writeData(workBookSheet)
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
        return "ResourceTypesExport(sheetName='$sheetName')"
    }

}
