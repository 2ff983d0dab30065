/*
 * Defines the contract shared by the sheet exporters and two default helpers. checkDirectory is
 * called by writeFile to make sure pathToExport exists. createHeaders fills row 0, so
 * implementations start their data at row 1.
 */
package ru.jalrotix.xlsx_convertor.export

import java.io.File
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.xssf.usermodel.XSSFRow
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

interface RowExport {
    var sheetName: String
    var pathToExport : String
    var headers : ArrayList<String>
    val workBook : XSSFWorkbook
    fun writeData(sheet : XSSFSheet)
    fun writeFile(filePath: String)
    fun tempFile(filePath: String)
    val path : String
    fun checkDirectory(){
        val directory = File(pathToExport)
        // mkdir creates only the last path element and its result is ignored, so a missing parent
        // directory is not created here.
        if(!directory.exists()){
            directory.mkdir()
        }
    }

    fun createHeaders(sheet: XSSFSheet, headers: ArrayList<String>) {
        //create header row
        val headerRow: XSSFRow = sheet.createRow(0)

        //create font for header
        val headerFont = sheet.getWorkbook().createFont()
        headerFont.setBold(true)
        headerFont.setColor(IndexedColors.BLUE.index)

        //add font for cell style
        val headerCellStyle = sheet.getWorkbook().createCellStyle()
        headerCellStyle.setFont(headerFont)


        //add column header text
        for (col in 0 until headers.size) {
            val cell = headerRow.createCell(col)
            cell.setCellValue(headers[col])
            cell.setCellStyle(headerCellStyle)
        }
    }
}
