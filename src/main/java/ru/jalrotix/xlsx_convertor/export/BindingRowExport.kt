/*
 * Exports binding rows to an XLSX sheet, with one row for each possible type of each property,
 * holding the division name, the type name and the resource property name. writeFile builds a
 * fresh workbook, fills it and saves it under the fixed export directory, recording the file
 * location in fullPath, which path returns. tempFile adds the same sheet to the shared workBook
 * and saves nothing.
 */
package ru.jalrotix.xlsx_convertor.export

import java.io.FileOutputStream

import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import ru.selreria.odgassist.model.resource.DivisionResourceProperties

/***
 * Класс строк привязки методик к типу ресурса
 *
 * Методика | Тип ресурса | Псевдоним свойства ресурса
 * .. Методика 1 | Ресурс 1 | Псевдоним ресурса
 * .. Методика 1 | Ресурс 2 | Псевдоним ресурса
 * .. Методика 2 | Ресурс 4 | Псевдоним ресурса
 * .. Методика 3 | Ресурс 5 | Псевдоним ресурса
 *
 */
class BindingRowExport(override var sheetName: String, override val workBook: XSSFWorkbook) : RowExport {

    // Путь фиксирован, присваивание игнорируется
    override var pathToExport: String
        get() = "/srv/assist/export/bindingExport/"
        set(value) {}

    private val methodicsNameSign = "Имя методики"
    private val resourceNameSign = "Ресурс"
    private val pseudonameSign = "Псевдоним ресурса"

    // Заголовки фиксированы, присваивание игнорируется
    override var headers: ArrayList<String>
        get() = arrayListOf(
            methodicsNameSign,
            resourceNameSign,
            pseudonameSign
        )
        set(value) {}

    /**
     * Source of the rows, set by the caller before export; an empty list gives a sheet with
     * headers only.
     */
    var properties: List<DivisionResourceProperties> = ArrayList()
    /**
     * Empty until writeFile has run; then it is the export directory plus filePath, so "a.xlsx"
     * gives "/srv/assist/export/bindingExport/a.xlsx".
     */
    var fullPath: String = ""

    /***
     * Процедура формирования файла для импорта данных привязки
     * @param filePath
     */
    override fun writeFile(filePath: String) {

        checkDirectory()

        // A new workbook is made on every call, so the shared workBook is not touched here; wb.use
        // closes it after the stream is closed.
        val wb = XSSFWorkbook()
        val workBookSheet = wb.createSheet(sheetName)
        createHeaders(workBookSheet, headers)
        writeData(workBookSheet)

        fullPath = pathToExport + filePath
        wb.use {
            FileOutputStream(fullPath).use { localFileOutputStream ->
                wb.write(localFileOutputStream)
            }
        }
    }

    override fun tempFile(filePath: String) {
        val workBookSheet = workBook.createSheet(sheetName)
        createHeaders(workBookSheet, headers)
        writeData(workBookSheet)
    }

    /***
     * Процедура записи данных привязки в файл
     * @param sheet
     */
    override fun writeData(sheet: XSSFSheet) {

        // Data starts at row 1, below row 0, and grows by one for each property and type pair: two
        // properties with 3 and 1 types fill rows 1 to 4.
        var rowLink = 1

        println("Методика | Ресурс | Псевдоним ресурса")

        for (property in properties) {
            for (type in property.getPossibleTypes()) {
                try {
                    val row0 = sheet.createRow(rowLink++)
                    val cell0 = row0.createCell(0)
                    cell0.setCellValue(property.division.name)

                    val cellType1 = row0.createCell(1)
                    cellType1.setCellValue(type.name)

                    row0.createCell(2).setCellValue(property.resourcePropertyName)
                    println(property.division.name+"|"+type.name+"|"+property.resourcePropertyName)
                }catch (e: Exception){
                    println("property without division")
                    println(property.id)
                    println(property.division?.name)
                    println(type.name)
                    println(property.resourcePropertyName)
                }
            }
        }
    }

    override val path: String get() {
        return fullPath
    }

    override fun toString(): String {
        return "BindingExport(sheetName='$sheetName')"
    }

}
