package ru.jalrotix.xlsx_convertor

import org.apache.poi.xssf.usermodel.XSSFCell

/**
 * getMessage gives only the name; toString adds the cell address, e.g. "... B7".
 */
class SpreadSheetCellParseException(
        val cell: XSSFCell,
        val name: String
) : RuntimeException(name) {
    override fun toString(): String {
        return "$name ${cell.address}"
    }

}
