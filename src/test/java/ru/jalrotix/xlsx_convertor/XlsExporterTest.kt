/*
 * Checks XlsExporter on in-memory workbooks, using the BindingRowProcessor bean from the Spring
 * context. A header that lacks a column fails validate(). The first header cell then gets a
 * comment, and one problem is recorded. A workbook without the expected sheet also fails, but
 * records no problem. run() reports an unknown methodic with its cell address. saveXls writes that
 * cell back red and commented, and leaves the blank row uncommented.
 */
package ru.jalrotix.xlsx_convertor

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import ru.DatabaseTest

class XlsExporterTest : DatabaseTest() {
    private fun exporter(file: ByteArray) =
            XlsExporter(ByteArrayInputStream(file), context.getBean(BindingRowProcessor::class.java))

    @Test
    fun missingColumnMarksTheHeaderAndMissingSheetFails() {
        val exporter = exporter(xlsx("Соотнесение методик и ресурсов", listOf("Имя методики", "Ресурс")))
        assertFalse(exporter.validate())
        assertEquals("Неправильная шапка документа, отсутствует поле  Не хватает колонки Псевдоним ресурса",
                exporter.sheet.getRow(0).getCell(0).cellComment.string.string)
        assertEquals(1, exporter.problems.size)

        val noSheet = exporter(xlsx("Лист1", listOf("Имя методики", "Ресурс", "Псевдоним ресурса")))
        assertFalse(noSheet.validate())
        // A missing sheet fails the same way as a bad header, so only the empty problems list
        // tells the two cases apart.
        assertEquals(0, noSheet.problems.size)
    }

    @Test
    fun saveXlsWritesTheCommentedCellsAndSkipsEmptyRows() {
        val exporter = exporter(xlsx("Соотнесение методик и ресурсов", listOf("Имя методики", "Ресурс", "Псевдоним ресурса"),
                listOf("", " ", null), listOf("Контроль", "Весы", "Весы")))
        assertFalse(exporter.run())
        assertEquals(listOf("Нет методик с именем Контроль A3"), messages(exporter))
        val saved = XSSFWorkbook(ByteArrayInputStream(ByteArrayOutputStream().also { exporter.saveXls(it) }.toByteArray()))
        // Row index 2 is the third sheet row, the Контроль row, which matches the A3 that run()
        // appended to its message.
        val cell = saved.getSheetAt(0).getRow(2).getCell(0)
        assertEquals("Нет методик с именем Контроль", cell.cellComment.string.string)
        assertEquals(IndexedColors.RED.index, cell.cellStyle.fillForegroundColor)
        // Row index 1 is the skipped blank row, so it has no comment.
        assertNull(saved.getSheetAt(0).getRow(1).getCell(0).cellComment)
    }
}
