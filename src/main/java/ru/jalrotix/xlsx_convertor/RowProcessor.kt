/*
 * Defines a per-sheet row processor contract plus default helpers that read typed values from an
 * Apache POI row by sign, a key looked up in columnMap to get a column index. Every helper
 * resolves columns through columnMap, so it must hold the header mapping before rows are read.
 * Strict readers report failures as SpreadSheetCellParseException when the sign is mapped and as
 * SpreadSheetRowParseException when it is not. The Optional readers catch failures and return an
 * empty string or 0.0 instead.
 */
package ru.jalrotix.xlsx_convertor

import java.util.Date

import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.xssf.usermodel.XSSFCell
import org.apache.poi.xssf.usermodel.XSSFRow

import ru.selreria.odgassist.service.DefaultService

interface RowProcessor {
    val sheetName: String
    /**
     * Maps a column sign to a zero-based column index; a missing key means an unknown column, and
     * getFloatValueWithException and getCell also treat -1 as unknown.
     */
    var columnMap: Map<String, Int>

    fun setHeader(columnMap: Map<String, Int>)
    fun checkHeader()
    fun processRow(row: XSSFRow)
    fun persist()
    fun clear()
    fun getCellValue(row: XSSFRow, sign: String): String {
        try {
            // String and blank cells return their text ("" for blank) and any other type returns
            // numericCellValue as text, so 5 becomes "5.0". A failure here raises a cell exception
            // when the sign is mapped, creating the cell if it is absent, and a row exception when
            // it is not.
            return if (row.getCell(columnMap[sign]!!)
                    .cellTypeEnum.let { it == CellType.STRING || it == CellType.BLANK }
            ) row.getCell(columnMap[sign]!!)
                .stringCellValue else row.getCell(columnMap[sign]!!)
                .numericCellValue.toString()
        } catch (e: Exception) {
            columnMap[sign]?.run {
                throw SpreadSheetCellParseException(
                    row.getCell(this)
                        ?: row.createCell(this),
                    "Некорректные или отсутствующие данные в ячейке"
                )
            } ?: throw SpreadSheetRowParseException(row,"Невозможно найти параметр с маркировкой ${sign}")
        }
    }

    fun getCellValueOptional(row: XSSFRow, sign: String): String {
        try {
            // An unmapped sign throws here and an absent cell returns early, and both yield an
            // empty string instead of an exception.
            row.getCell(columnMap[sign]!!)
                ?: return ""
            val value = getCellValue(row, sign)
            // Cell text "null" becomes empty, and any exception from getCellValue is printed and
            // also ends as an empty string.
            return if (value == "null") "" else value
        } catch (e: Exception) {
            e.printStackTrace()
            return ""
        }
    }

    fun getDateValue(row: XSSFRow, sign: String): Date {
        try {
            val cell = row.getCell(columnMap[sign]!!)
            try {
                // Numeric date cells return here; if this read fails, only string cells get a
                // second try, by parsing their text with the shared date format.
                return cell.dateCellValue
            } catch (e: Exception) {
                if (cell.cellType == CellType.STRING.code) {
                    try {
                        return DefaultService.getDateFormatClass().parse(cell.stringCellValue)
                    } catch (e: Exception) {
                        throw SpreadSheetCellParseException(
                            cell,
                            "Неверный формат даты формат должен был dd.MM.yyyy"
                        )
                    }
                }
            }
        } catch (e: SpreadSheetCellParseException) {
            // Rethrown so the date format message is not replaced by the generic one below; an
            // absent cell makes cell.cellType fail and lands in the generic catch with a newly
            // created cell.
            throw e
        } catch (e: Exception) {
            columnMap[sign]?.run {
                throw SpreadSheetCellParseException(
                    row.getCell(this)
                        ?: row.createCell(this),
                    "Некорректные или отсутствующие данные в ячейке"
                )
            } ?: throw SpreadSheetRowParseException(row, "Невозможно найти параметр с маркировкой ${sign}")
        }

        // Reached when the date read failed and the cell is not of string type.
        throw SpreadSheetCellParseException(
            row.getCell(columnMap[sign]!!),
            "Некорректные или отсутствующие данные в ячейке"
        )
    }

    fun processSignToString(
        row: XSSFRow, nameSign: String
    ): String? {
        try {
            // An unmapped sign or an absent cell gives null rather than an exception; a cell whose
            // text cannot be read goes to the catch.
            return columnMap[nameSign]?.let { row.getCell(it)?.stringCellValue }
        } catch (e: Exception) {
            val cell = row.getCell(columnMap[nameSign]!!) ?: throw NullPointerException()
            throw SpreadSheetCellParseException(cell, "Некоректное значение в ячейке")
        }
    }

    fun processSignToStringOptional(
        row: XSSFRow, nameSign: String
    ): String? {
        try {
            return getCellValueOptional(row, nameSign)
        } catch (e: Exception) {
            val cell = row.getCell(columnMap[nameSign]!!) ?: throw NullPointerException()
            throw SpreadSheetCellParseException(cell, "Некоректное значение в ячейке")
        }
    }

    fun getFloatValueOptionalWithException(row: XSSFRow, sign: String): Double {
        try {
            // An absent cell gives 0.0; a present cell is read strictly, but any exception,
            // including one for an unmapped sign, is printed and also gives 0.0.
            row.getCell(columnMap[sign]!!)
                ?.apply {
                    return getFloatValueWithException(
                        row,
                        sign
                    )
                }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0.0
    }

    fun getFloatValueWithException(row: XSSFRow, sign: String): Double {
        var cell: XSSFCell? = null
        try {
            val index = columnMap[sign] ?: throw NullPointerException()
            cell = row.getCell(index) ?: throw NullPointerException()
            return cell.numericCellValue
        } catch (e: Exception) {
            // A sign that is unmapped or mapped to -1 is a row error; otherwise the existing cell,
            // or a newly created one when absent, is reported, so text "abc" in a mapped column
            // gives a cell exception on that cell.
            if (columnMap[sign] == null || columnMap[sign] == -1) throw SpreadSheetRowParseException(
                row,
                "Невозможно обработать ряд из за колонки ${sign}"
            )
            throw SpreadSheetCellParseException(cell = cell ?: (row.createCell(columnMap[sign] ?: throw NullPointerException()) ?: throw NullPointerException()),
                msg = "Отсутствует значение для ячейки")
        }
    }


    fun getCell(row: XSSFRow, sign: String): XSSFCell {
        var cell: XSSFCell? = null
        try {
            val index = columnMap[sign]
            if (index == null) throw NullPointerException()
            cell = row.getCell(index)
            return cell
        } catch (e: Exception) {
            if (columnMap[sign] == null || columnMap[sign] == -1) throw SpreadSheetRowParseException(
                row,
                "Невозможно обработать ряд из за колонки ${sign}"
            )
            throw SpreadSheetCellParseException(
                cell ?: row.createCell(columnMap[sign] ?: throw NullPointerException()) ?: throw NullPointerException(),
                "Отсутствует значение для ячейки"
            )
        }
    }

    fun processStringValueToBoolean(value :String, row: XSSFRow, sign: String) : Boolean{
        // Matching ignores case, so "ДА" gives true; any other text, including an empty one, is
        // reported against the cell that getCell finds.
        if (value.toLowerCase() == "да") return true
        else if (value.toLowerCase() == "нет") return false
        else throw SpreadSheetCellParseException(this.getCell(row, sign), "Значение должно быть или 'да' или 'нет'" )
    }
}
