/*
 * Stand-in for the Vaadin Spreadsheet add-on, which no registry here serves. It holds only what
 * ExcelUploaderView calls and is built from core Vaadin 7 components: the active sheet's cells are
 * shown as editable text, a cell with a comment is marked with the comment's text, the selected
 * cell takes the focus, and an edit is written into the workbook.
 */
package com.vaadin.addon.spreadsheet;

import com.vaadin.server.UserError;
import com.vaadin.ui.Component;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Panel;
import com.vaadin.ui.TextField;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class Spreadsheet extends CustomComponent {
    private final Workbook workbook;
    private final List<CellValueChangeListener> listeners = new ArrayList<>();
    private int selectedRow = -1;
    private int selectedColumn = -1;

    public Spreadsheet() {
        this(new XSSFWorkbook());
    }

    public Spreadsheet(InputStream inputStream) throws IOException {
        this(new XSSFWorkbook(inputStream));
    }

    private Spreadsheet(Workbook workbook) {
        this.workbook = workbook;
        if (workbook.getNumberOfSheets() == 0) {
            workbook.createSheet();
        }
        show();
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setActiveSheetIndex(int index) {
        workbook.setActiveSheet(index);
        show();
    }

    public void setSelection(int row, int column) {
        selectedRow = row;
        selectedColumn = column;
        show();
    }

    public void write(OutputStream outputStream) throws IOException {
        workbook.write(outputStream);
    }

    public void addCellValueChangeListener(CellValueChangeListener listener) {
        listeners.add(listener);
    }

    private void show() {
        final Sheet sheet = workbook.getSheetAt(workbook.getActiveSheetIndex());
        final DataFormatter formatter = new DataFormatter();
        int columns = 1;
        for (Row row : sheet) {
            columns = Math.max(columns, row.getLastCellNum());
        }
        final GridLayout grid = new GridLayout(columns, sheet.getLastRowNum() + 1);
        for (int r = 0; r <= sheet.getLastRowNum(); r++) {
            final Row row = sheet.getRow(r);
            for (int c = 0; c < columns; c++) {
                final Cell cell = row == null ? null : row.getCell(c);
                final TextField field = new TextField();
                field.setValue(cell == null ? "" : formatter.formatCellValue(cell));
                if (cell != null && cell.getCellComment() != null) {
                    field.setComponentError(new UserError(cell.getCellComment().getString().getString()));
                }
                if (r == selectedRow && c == selectedColumn) {
                    field.focus();
                }
                final int rowIndex = r;
                final int columnIndex = c;
                field.addValueChangeListener(event -> edit(sheet, rowIndex, columnIndex, field.getValue()));
                grid.addComponent(field, c, r);
            }
        }
        final Panel panel = new Panel(grid);
        panel.setSizeFull();
        setCompositionRoot(panel);
    }

    private void edit(Sheet sheet, int rowIndex, int columnIndex, String text) {
        final Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
        final Cell cell = row.getCell(columnIndex) == null ? row.createCell(columnIndex) : row.getCell(columnIndex);
        // blanked first: POI keeps the old text of an inline string cell that is given a new one
        cell.setCellType(CellType.BLANK);
        try {
            cell.setCellValue(Double.parseDouble(text));
        } catch (NumberFormatException e) {
            cell.setCellValue(text);
        }
        for (CellValueChangeListener listener : new ArrayList<>(listeners)) {
            listener.onCellValueChange(new CellValueChangeEvent(this));
        }
    }

    public interface CellValueChangeListener extends Serializable {
        void onCellValueChange(CellValueChangeEvent event);
    }

    /**
     * This event carries only its source. The add-on's CellValueChangeEvent also reports which
     * cells changed, through getChangedCells.
     */
    public static class CellValueChangeEvent extends Component.Event {
        public CellValueChangeEvent(Component source) {
            super(source);
        }
    }
}
