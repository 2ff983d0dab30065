/*
 * Exception carrying the failing row; toString appends POI's zero-based row number to msg.
 */
package ru.jalrotix.xlsx_convertor

import org.apache.poi.xssf.usermodel.XSSFRow

class SpreadSheetRowParseException(
        val row: XSSFRow,
        val msg: String
) : RuntimeException(msg) {
    override fun toString(): String {
        return "$msg в ряду${row.rowNum}"
    }

}
