/*
 * Loads an xlsx workbook from a stream, validates one sheet through a RowProcessor, marks problems
 * inside the workbook itself and persists the rows only when nothing failed. readXlsxFile clears
 * old red fills and comments on every sheet, picks the processor's sheet and hands over a map from
 * header text to column. checkHeader and processRows then turn failures into red cells and cell
 * comments, collect the exceptions in problems and record the first failing cell. run calls
 * validate and then persist, and saveXls writes the marked workbook out. sheet and workBook are
 * lateinit, so the later steps need a successful read first.
 */
package ru.jalrotix.xlsx_convertor

import java.io.InputStream
import java.io.OutputStream
import org.apache.poi.openxml4j.util.ZipSecureFile
import org.apache.poi.ss.util.CellUtil
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.xssf.usermodel.XSSFCell
import org.apache.poi.xssf.usermodel.XSSFClientAnchor
import org.apache.poi.xssf.usermodel.XSSFComment
import org.apache.poi.xssf.usermodel.XSSFCreationHelper
import org.apache.poi.xssf.usermodel.XSSFRow
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

class XlsExporter(val inputStream: InputStream, val rowProcessor: RowProcessor){
    /**
     * Maps header cell text to its column index. If a header text appears twice, the later column
     * wins.
     */
    val headerOrder = HashMap<String, Int>(10)
    /**
     * Nothing here clears this list, so calling validate again adds to the earlier entries.
     */
    val problems = mutableListOf<Exception>()
    lateinit var sheet: XSSFSheet
    lateinit var workBook: XSSFWorkbook

    /**
     * The first cell that failed a cell-level parse in the last processRows pass. It stays null
     * when there were none, or when only row-level errors occurred.
     */
    var problemCell:XSSFCell? = null



    /**
     * The stages run in a fixed order and stop at the first one that fails. Row errors are all
     * gathered before returning.
     */
    fun validate():Boolean{
        rowProcessor.clear()
        if(!readXlsxFile())return false
        if(!checkHeader()) return false
        return processRows()
    }

    fun run():Boolean{
        // Lowers POI's minimum inflate ratio for zip entries, so highly compressed workbooks can
        // still be opened.
        ZipSecureFile.setMinInflateRatio(0.01)
        try {
            if(!validate()) return false
            persistRows()
        }
        catch (e:Exception){
            throw  e
        }
        finally {
            ZipSecureFile.setMinInflateRatio(0.01)
        }
        return true
    }

    private fun checkHeader(): Boolean {
        try {
            rowProcessor.checkHeader()
            return true
        }
        catch (e: Exception){
            // Header failures are marked on row 0: the comment goes on its first cell and every
            // header cell turns red.
            val row = sheet.getRow(0)
            val cellOne = row.getCell(0)
            cellOne.cellComment = createComment(cellOne, "Неправильная шапка документа, отсутствует поле  ${e.message}")
            row.forEach {
                createBackground(it as XSSFCell)
            }
            problems.add(e)
            return false
        }
    }

    private fun persistRows() {
        rowProcessor.persist()
    }

    private fun processRows(): Boolean {
        var exceptionCount = 0
        problemCell = null
        // Row 0, the header, is not skipped here. Rows that were never created are not visited.
        for(rowitem:Row in sheet){
            try {
                if(notEmptyRow(rowitem as XSSFRow?))
                rowProcessor.processRow(rowitem as XSSFRow)
            }
            catch (exception: SpreadSheetCellParseException){
                // A cell-level error gets a comment and a red fill on exactly that cell.
                exception.cell.cellComment = createComment(cell = exception.cell, str = exception.message!!)
                createBackground(exception.cell)
                println(exception.message)
                exceptionCount++
                if(problemCell == null) problemCell = exception.cell
                problems.add(exception)
            }
            catch (exception: SpreadSheetRowParseException){
                // A row-level error turns every present cell of the row red and adds no comment.
                val row = exception.row
                row.forEach {
                    createBackground(it as XSSFCell)
                }

                println(exception.message)
                exceptionCount++
                problems.add(exception)
            }
        }
        // Returns true only if neither parse exception was caught. Any other exception leaves this
        // method.
        return exceptionCount == 0
    }

    private fun notEmptyRow(rowitem: XSSFRow?): Boolean {
        if(rowitem == null) return false
        // lastCellNum is one past the last cell index, or -1 when the row has no cells, in which
        // case the loop does not run.
        for( i in 0 until rowitem.lastCellNum){
            try {
                // Reading a numeric cell as a string throws, and the catch skips it, so a row
                // holding only numbers counts as empty.
                val stringCellValue = (rowitem.getCell(i)?.stringCellValue ?: "")
                if(stringCellValue.trim().isNotEmpty()){
                    return true
                }
            }
            catch (e:Exception){
                // cells that cannot be read as text count as empty
            }
        }
        return false
    }


    private fun readXlsxFile(): Boolean {
        workBook = XSSFWorkbook(inputStream)
        // Marks left by an earlier run are removed on all sheets, so a file that already carries
        // comments starts clean.
        workBook.forEach { sheet ->
            sheet.forEach {
                it.forEach {
                    removeBackground(it as XSSFCell)
                    if(it.cellComment!= null)  it.removeCellComment()
                }
            }
        }
        val s = workBook.find { it.sheetName == rowProcessor.sheetName } as XSSFSheet?
        if(s == null) return false
        sheet = s
        val row = sheet.getRow(0)

        row.forEach {
            // Header cells are read as text, so a numeric header cell throws here.
            headerOrder[it.stringCellValue] = it.columnIndex
        }

        rowProcessor.setHeader(headerOrder)

        return true
    }

    fun saveXls(outputStream: OutputStream) {
        workBook.write(outputStream)
    }

    fun createComment(cell: XSSFCell, str:String):XSSFComment{
        // Reuses the sheet's drawing if one exists, otherwise creates it.
        val drawing = sheet.createDrawingPatriarch()
        val factory : XSSFCreationHelper = workBook.creationHelper

        val anchor : XSSFClientAnchor = factory.createClientAnchor()

        // The comment box spans one column and three rows, starting at the cell itself.
        anchor.setCol1(cell.columnIndex)
        anchor.setCol2(cell.columnIndex+1)
        anchor.row1 = cell.rowIndex
        anchor.row2 = cell.rowIndex+3


        val comment = drawing.createCellComment(anchor)
        val string = factory.createRichTextString(str)

        comment.string = string
        comment.author = "odgAssist"

        return comment
    }

    private fun createVaryBackground(color: IndexedColors, cell: XSSFCell){
        // CellUtil finds or creates a matching style in the workbook, so other cells that share
        // the old style are not recoloured.
        CellUtil.setCellStyleProperties(cell, mapOf(CellUtil.FILL_PATTERN to FillPatternType.SOLID_FOREGROUND.code,
                CellUtil.FILL_FOREGROUND_COLOR to color.index))
    }

    fun createBackground(cell: XSSFCell) {
        createVaryBackground(IndexedColors.RED, cell)
    }

    private fun removeBackground(it: XSSFCell) {
        // Only the fill pattern is reset. The foreground colour stays set but no longer shows.
        CellUtil.setCellStyleProperty(it, CellUtil.FILL_PATTERN, FillPatternType.NO_FILL.code)
    }


}
