package ru.jalrotix.xlsx_convertor

import org.apache.poi.xssf.usermodel.XSSFCell

/**
 * getMessage gives only msg; toString adds the cell address, e.g. "... B7".
 */
class SpreadSheetCellParseException(
        val cell: XSSFCell,
        val msg: String
) : RuntimeException(msg) {
    override fun toString(): String {
        return "$msg ${cell.address}"
    }

}
