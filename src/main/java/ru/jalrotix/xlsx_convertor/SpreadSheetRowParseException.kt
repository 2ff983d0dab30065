package ru.jalrotix.xlsx_convertor

import org.apache.poi.xssf.usermodel.XSSFRow

class SpreadSheetRowParseException(
        val row: XSSFRow,
        val name: String
) : RuntimeException(name) {
    /**
     * POI's rowNum is zero-based, so the sheet's first row prints as 0.
     */
    override fun toString(): String {
        return "$name в ряду${row.rowNum}"
    }

}
