/*
 * Exports points to a 16-column XLSX sheet, one row per point in the order of points, with group,
 * division, name, type, order, four bounds, dimensions, formula, flags and a comma-joined
 * parameter list. writeFile builds a new workbook, fills it through writeData and saves it in the
 * fixed directory, setting fullPath, which path returns. tempFile writes the same sheet into the
 * shared workBook without saving it. proceedBoolToString and processPointParameters turn point
 * fields into the text the cells hold.
 */
package ru.jalrotix.xlsx_convertor.export

import java.io.FileOutputStream

import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.xssf.usermodel.XSSFRow
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook

import ru.selreria.odgassist.model.Point

/***
 * Класс подразделения
 *
 * Группа | Методика | Имя параметра | Тип параметра | Порядковый номер | нижняя граница аварийного значим
 * нижняя граница значения предупреждения | верхняя граница аварийного значения ...
 *
 */

class DivisionRowExport(override var sheetName: String, override val workBook: XSSFWorkbook) : RowExport {

    // Путь фиксирован, присваивание игнорируется
    override var pathToExport: String
        get() = "/srv/assist/export/divisionsExport/"
        set(value) {}

    /**
     * The order of these captions in headers is the column order writeData fills, from index 0 to
     * 15, so adding or moving one means moving the matching cell.
     */
    private val groupNameSign = "Группа"
    private val methodicsNameSign = "Имя методики"
    private val parameterNameSign = "Имя параметра"
    private val parameterTypeSign = "Тип параметра"
    private val positionSign = "Порядковый номер"
    private val loAlarmSign = "ниж.граница авария"
    private val loWarnSign = "ниж.граница предупреждение"
    private val hiWarnSign = "верх.граница предупреждение"
    private val hiAlarmSign = "верх.граница авария"
    private val dimensSign = "ед. измерения"
    private val formulaSign = "Формула"
    private val obligatorySign = "Обязательный"
    private val predefinedValueSign = "Предварительное значение"
    private val precisionSign = "Точность (кол-во знаков после запятой)"
    private val selectionVariantsSign = "Варианты выбора (для параметров типа \"Выбор из списка\", указываются через запятую без пробелов)"
    private val deviationGenerationSign = "Генерация отклонения"

    // Заголовки фиксированы, присваивание игнорируется
    override var headers: ArrayList<String>
        get() = arrayListOf(
            groupNameSign,
            methodicsNameSign,
            parameterNameSign,
            parameterTypeSign,
            positionSign,
            loAlarmSign,
            loWarnSign,
            hiWarnSign,
            hiAlarmSign,
            dimensSign,
            formulaSign,
            obligatorySign,
            predefinedValueSign,
            precisionSign,
            selectionVariantsSign,
            deviationGenerationSign
        )
        set(value) {}


    /***
     * Подготовка данных для формирования строк
     */
    var points: ArrayList<Point> = ArrayList()
    /**
     * Empty until writeFile runs; after that it holds the directory plus filePath, which is read
     * back through path.
     */
    var fullPath: String = ""

    /***Формирование файла пользователю
     *
     */
    override fun writeFile(filePath: String) {

        checkDirectory()

        // Each call writes into its own new workbook, which wb.use closes after the file stream is
        // closed; fullPath is set before the stream opens, so it holds the target path even if
        // writing fails.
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
     * Наполнение строк данными
     *
     */
    override fun writeData(sheet: XSSFSheet) {

        // Row 0 is left to the headers; the point at list index n lands on row n+1, even when an
        // earlier point failed.
        var rowDivLink = 1
        for (p in points) {
            // Any failure ends the row and is printed. Cells already written stay, and the next
            // point takes the next row because rowDivLink has already grown.
            try {
                val row0 = sheet.createRow(rowDivLink++)
                val cell0 = row0.createCell(0)
                cell0.setCellValue(p.division.divGroup.name)

                val methodicsCell = row0.createCell(1)
                methodicsCell.setCellValue(p.division.name)

                row0.createCell(2).setCellValue(p.name)
                row0.createCell(3).setCellValue(p.pointType.name)

                // The order is written as a number; POI keeps a text cell's string index when it is
                // switched to numeric.
                row0.createCell(4).setCellValue(p.orderInDivision.toDouble())
                row0.getCell(4).setCellType(CellType.NUMERIC)

                row0.createCell(5).setCellValue(p.loActionLevel)
                row0.createCell(6).setCellValue(p.loWarningLevel)
                row0.createCell(7).setCellValue(p.hiWarningLevel)
                row0.createCell(8).setCellValue(p.hiActionLevel)
                row0.createCell(9).setCellValue(p.dimensions)
                row0.createCell(10).setCellValue(p.groovyFormula)
                // Column 11 holds whether the point is obligatory, the inverse of optionalToFill, as
                // "да" or "нет".
                proceedBoolToString(!p.optionalToFill, row0, 11)
                // Column 12, the predefined value, is always written as an empty string.
                row0.createCell(12).setCellValue("")

                // Precision is stored as a number, like the order in column 4.
                row0.createCell(13).setCellValue(p.precision.toDouble())
                row0.getCell(13).setCellType(CellType.NUMERIC)

                row0.createCell(14).setCellValue(processPointParameters(p))
                // Column 15, deviation generation, takes isAlarm directly as "да" or "нет",
                // without the inversion used for column 11.
                proceedBoolToString(p.isAlarm, row0, 15)
            } catch (e: Exception) {
                println("Параметр с id ${p.id} выгружен не полностью: $e")
            }
        }
    }

    /**
     * The cell at cellNumber is always created anew, which replaces any cell already at that
     * index, and it holds "да" for true and "нет" for false.
     */
    private fun proceedBoolToString(value: Boolean, row0: XSSFRow, cellNumber: Int) {
        if (value) {
            row0.createCell(cellNumber).setCellValue("да")
        } else {
            row0.createCell(cellNumber).setCellValue("нет")
        }
    }

    /**
     * Joins the point's parameters with commas and no spaces, using each element's string form,
     * then drops the trailing comma: [a, b] gives "a,b", [a] gives "a", and no parameters give an
     * empty string.
     */
    fun processPointParameters(point: Point): String {
        var parString = StringBuilder()
        for (par in point.parameters) {
            parString.append(par)
            parString.append(",")
        }
        val result = parString.toString()
        return result.removeSuffix(",")
    }

    /**
     * Returns fullPath, so it is empty before writeFile runs and tempFile does not change it.
     */
    override val path: String get() {
        return fullPath
    }

    override fun toString(): String {
        return "DivisionExport(sheetName='$sheetName')"
    }

}
