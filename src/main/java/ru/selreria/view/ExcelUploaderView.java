/*
 * Runs a Vaadin page where a user uploads an Excel workbook, picks one of nine row processors and
 * sees the workbook as the processor's exporter rewrote it. receiveUpload stores each upload in
 * its own folder, and uploadSucceeded then calls calculate. calculate validates the file with
 * XlsExporter, records the problem cell and problem list, writes the exporter's workbook to a .tmp
 * sibling and shows it on the processor's sheet. Recalculate writes the edited spreadsheet back
 * over the uploaded file and runs calculate again. Save persists through the chosen processor only
 * if the last calculate validated. A cell edit or a save click disables save until calculate runs
 * again.
 */
package ru.selreria.view;

import com.vaadin.addon.spreadsheet.Spreadsheet;
import com.vaadin.navigator.View;
import com.vaadin.navigator.ViewChangeListener;
import com.vaadin.server.FileDownloader;
import com.vaadin.server.Page;
import com.vaadin.server.StreamResource;
import com.vaadin.spring.annotation.SpringComponent;
import com.vaadin.spring.annotation.SpringView;
import com.vaadin.spring.annotation.UIScope;
import com.vaadin.ui.Button;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Upload;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.springframework.beans.factory.annotation.Autowired;

import ru.jalrotix.xlsx_convertor.BindingRowProcessor;
import ru.jalrotix.xlsx_convertor.CreatedResourceInstallationRowProcessor;
import ru.jalrotix.xlsx_convertor.DivisionRowProcessor;
import ru.jalrotix.xlsx_convertor.EquipmentResourceInstallationRowProcessor;
import ru.jalrotix.xlsx_convertor.MetadataRowProcessor;
import ru.jalrotix.xlsx_convertor.ResourceTypeRowProcessor;
import ru.jalrotix.xlsx_convertor.RowProcessor;
import ru.jalrotix.xlsx_convertor.SpecificationMetadataRowProcessor;
import ru.jalrotix.xlsx_convertor.SpecificationRowProcessor;
import ru.jalrotix.xlsx_convertor.SubstanceResourceInstallationRowProcessor;
import ru.jalrotix.xlsx_convertor.XlsExporter;

/**
 * Scoped to the UI, so each browser UI gets its own instance with its own file, processor and
 * problem state.
 */
@UIScope
@SpringComponent
@SpringView(name = ExcelUploaderView.viewName)
public class ExcelUploaderView extends Panel implements View, Upload.Receiver, Upload.SucceededListener {
    public final static String viewName = "xlsx_converter";
    private VerticalLayout spreadsheetLayout;
    /**
     * Processors are injected once and offered as combo box items; the combo box value decides
     * which one calculate uses.
     */
    private final SpecificationMetadataRowProcessor specificationMetadataRowProcessor;
    private final SpecificationRowProcessor specificationRowProcessor;
    private final ResourceTypeRowProcessor resourceTypeRowProcessor;
    private final BindingRowProcessor bindingRowProcessor;
    private final MetadataRowProcessor metadataRowProcessor;
    private final DivisionRowProcessor divisionRowProcessor;
    private final CreatedResourceInstallationRowProcessor createdResourceInstallationRowProcessor;
    private final EquipmentResourceInstallationRowProcessor equipmentResourceInstallationRowProcessor;
    private final SubstanceResourceInstallationRowProcessor substanceResourceInstallationRowProcessor;
    /**
     * Holds the processor objects themselves as item ids; its value is read anew each time
     * calculate runs.
     */
    private final ComboBox comboBox;
    /**
     * The uploaded workbook on disk; null until the first upload, which the download button
     * checks, and overwritten by recalculate with the edited spreadsheet.
     */
    private File file;
    /**
     * Sibling of file ending in .tmp, holding the exporter's output that the spreadsheet displays.
     */
    private File resultFilePath;
    /**
     * Processor of the last calculate; save persists through it, so changing the combo box after
     * calculate has no effect on save until calculate runs again.
     */
    private RowProcessor rowProcessor;
    /**
     * Replaced on enter and after each successful write in calculate, so listeners added to an
     * earlier instance stop mattering.
     */
    private Spreadsheet spreadsheet;
    private final Button recalculate;
    private final Button save;
    private final Button showDeviationsList;
    /**
     * Cell the exporter reported, or null; drives the address in the save error message and the
     * selection after calculate.
     */
    private XSSFCell problemCell;
    /**
     * Problems of the last failed validation, emptied after a successful one; the Problems button
     * lists them.
     */
    private List<Exception> problems = new ArrayList<>();

    /**
     * Builds the toolbox (back, upload, export, processor choice, download, recalculate, problems,
     * save) above a spreadsheet that fills the remaining height, and wires the buttons.
     */
    @Autowired
    public ExcelUploaderView(SpecificationMetadataRowProcessor specificationMetadataRowProcessor,
                             SpecificationRowProcessor specificationRowProcessor,
                             ResourceTypeRowProcessor resourceTypeRowProcessor,
                             BindingRowProcessor bindingRowProcessor,
                             MetadataRowProcessor metadataRowProcessor,
                             DivisionRowProcessor divisionRowProcessor,
                             CreatedResourceInstallationRowProcessor createdResourceInstallationRowProcessor,
                             EquipmentResourceInstallationRowProcessor equipmentResourceInstallationRowProcessor,
                             SubstanceResourceInstallationRowProcessor substanceResourceInstallationRowProcessor) {

        this.specificationMetadataRowProcessor = specificationMetadataRowProcessor;
        this.specificationRowProcessor = specificationRowProcessor;
        this.resourceTypeRowProcessor = resourceTypeRowProcessor;
        this.bindingRowProcessor = bindingRowProcessor;
        this.metadataRowProcessor = metadataRowProcessor;
        this.divisionRowProcessor = divisionRowProcessor;
        this.createdResourceInstallationRowProcessor = createdResourceInstallationRowProcessor;
        this.equipmentResourceInstallationRowProcessor = equipmentResourceInstallationRowProcessor;
        this.substanceResourceInstallationRowProcessor = substanceResourceInstallationRowProcessor;
        spreadsheet = new Spreadsheet();
        spreadsheetLayout = new VerticalLayout(spreadsheet);
        final HorizontalLayout toolbox = new HorizontalLayout();

        VerticalLayout content = new VerticalLayout(toolbox, spreadsheetLayout);
        // Expand ratio 1 gives the spreadsheet all height the toolbox does not use; it works
        // together with the full sizes set on both layouts.
        content.setExpandRatio(spreadsheetLayout, 1);
        spreadsheetLayout.setSizeFull();
        setContent(content);
        content.setSizeFull();
        final Upload upload = new Upload();
        comboBox = new ComboBox();
        comboBox.addItem(resourceTypeRowProcessor);
        comboBox.addItem(equipmentResourceInstallationRowProcessor);
        comboBox.addItem(substanceResourceInstallationRowProcessor);
        comboBox.addItem(createdResourceInstallationRowProcessor);
        comboBox.addItem(divisionRowProcessor);
        comboBox.addItem(metadataRowProcessor);
        comboBox.addItem(bindingRowProcessor);
        comboBox.addItem(specificationRowProcessor);
        comboBox.addItem(specificationMetadataRowProcessor);
        // The specification processor is preselected, so an upload made without a choice uses it.
        comboBox.setValue(specificationRowProcessor);

        // Navigates to the empty view name, the navigator's default view.
        final Button back = new Button("Назад", click -> getUI().getNavigator().navigateTo(""));
        toolbox.addComponent(back);


        toolbox.addComponent(upload);
        toolbox.addComponent(new ExportView());

        // Persists only when the last calculate validated; otherwise an error names the problem
        // cell if one is known.
        save = new Button("Сохранить", click -> {
            if (!validated) {
                String additionalMessage = "";
                if(problemCell != null){
                    // POI indices are 0-based, so row index 4 and column index 2 are shown as 5 3.
                    additionalMessage = String.format("Адрес ячейки %d %d", problemCell.getRowIndex() + 1, problemCell.getColumnIndex() + 1);
                }
                Notification.show("В файле есть ошибки невозможно произвести сохранение. Исправьте ошибки и повторите снова Ошибка по адресу " + additionalMessage,
                        Notification.Type.ERROR_MESSAGE);
            } else {
                rowProcessor.persist();
                Notification.show("Успешно сохранено",
                        Notification.Type.WARNING_MESSAGE);

            }
        });
        toolbox.addComponent(comboBox);

        // A second click listener disables save after any click, valid or not, so another persist
        // needs calculate or recalculate to run first.
        save.addClickListener(clickEvent -> {
            save.setEnabled(false);
        });
        recalculate = new Button("Пересчитать");

        final Button downloadButton = new Button("Скачать файл");
        toolbox.addComponent(downloadButton);
        downloadButton.addClickListener(clickEvent -> {
            drawWindowToDownload();
        });

        showDeviationsList = new Button("Проблемы");

        toolbox.addComponent(recalculate);
        toolbox.addComponent(showDeviationsList);
        toolbox.addComponent(save);


        toolbox.setSpacing(true);
        content.setMargin(true);

        // Opens a modal window listing each stored problem's toString, or a single label when
        // there are none.
        showDeviationsList.addClickListener(clickEvent -> {
            VerticalLayout content1 = new VerticalLayout();
            content1.setSpacing(true);
            content1.setMargin(true);
            // This local window shadows the field, so the list is reached through this.problems
            // below.
            Window problems = new Window("Проблемы ", new Panel(content1));
            problems.setModal(true);
            getUI().addWindow(problems);
            if (this.problems.isEmpty()) {
                content1.addComponent(new Label("Проблемы отсутствуют"));
            } else {
                for (Exception problem : this.problems) {
                    content1.addComponent(new Label(problem.toString()));
                }
            }

        });
        // Writes the current, possibly edited, spreadsheet over the uploaded file so calculate
        // re-reads the user's changes, then re-enables save; if the write fails, calculate does
        // not run.
        recalculate.addClickListener(clickEvent -> {
            try (final FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                spreadsheet.write(fileOutputStream);
                calculate();
                save.setEnabled(true);
            } catch (IOException e) {
                e.printStackTrace();
                Notification.show("Невозможно записать файл " + e.getMessage(), Notification.Type.ERROR_MESSAGE);
            }

        });
        upload.setReceiver(this);
        upload.addSucceededListener(this);

        setSizeFull();
    }

    /**
     * Result of the last validation; set false on enter and on any failure inside calculate.
     */
    boolean validated = false;

    /**
     * Offers the uploaded (or recalculated) file, not the .tmp result, for download;
     * FileDownloader has to extend the button before the user clicks it, since it hooks the click
     * itself.
     */
    private void drawWindowToDownload() {
        if (file != null) {
            final Button download = new Button("Скачать");
            Window window = new Window("Загрузка", download);
            window.setModal(true);
            getUI().addWindow(window);

            final FileDownloader fileDownloader = new FileDownloader(createFileResource(file));
            fileDownloader.extend(download);
        }else{
            final Notification notification = new Notification("Нет данных для скачивания.");
            // A negative delay keeps the notification shown until the user clicks it.
            notification.setDelayMsec(-1);
            notification.show(Page.getCurrent());
        }
    }

    /**
     * Called on each navigation to the view: drops the previous spreadsheet and disables
     * recalculate and save until an upload has been calculated; file, problems and the combo
     * choice remain from earlier.
     */
    public void enter(final ViewChangeListener.ViewChangeEvent event) {
        spreadsheetLayout.removeAllComponents();
        spreadsheet = new Spreadsheet();
        spreadsheet.setSizeFull();
        spreadsheetLayout.addComponent(spreadsheet);
        recalculate.setEnabled(false);
        save.setEnabled(false);
        validated = false;
    }

    /**
     * Builds a download resource that opens the file anew on each request and names it with the
     * current time in front, in the form dd.MM.yyyy_HH:mm_ followed by the file name.
     */
    public static StreamResource createFileResource(final File file) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy_HH:mm_");
        StreamResource sr = new StreamResource(() -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                e.printStackTrace();
                // The error is only printed and the resource gets no stream to send.
                return null;
            }

        }, simpleDateFormat.format(new Date()) + file.getName());
        // Cache time 0 keeps the browser from reusing an earlier download, which matters because
        // recalculate rewrites the same file.
        sr.setCacheTime(0L);
        return sr;
    }

    /**
     * Upload.Receiver callback returning the stream Vaadin writes the uploaded bytes into; the
     * chosen path is kept in the file field for calculate, recalculate and download.
     */
    public OutputStream receiveUpload(final String filename,
                                      final String mimeType) {
        FileOutputStream fos; // Stream to write to


        try {
            // Every upload gets a folder of its own in one fixed directory, so uploads of the same
            // name do not overwrite each other.
            final String directoryPath = "/srv/assist/excel/";
            // file briefly holds the directory and is replaced below by the path of the upload
            // itself.
            file = new File(directoryPath);

            if (!file.exists()) {
                // mkdir creates only the last directory level and its result is ignored; a failure
                // shows up as the IOException below.
                file.mkdir();
            }

            // Keep only the bare file name so the upload stays inside its folder
            file = new File(Files.createTempDirectory(Paths.get(directoryPath), "upload").toFile(), new File(filename).getName());
            // Open the file for writing.
            fos = new FileOutputStream(file);
        } catch (final IOException e) {
            // The first string is the caption and the exception message the description.
            new Notification("Could not open file<br/>", e.getMessage(),
                    Notification.Type.ERROR_MESSAGE).show(Page.getCurrent());
            return null;
        }
        return fos; // Return the output stream to write to
    }

    /**
     * Runs only after the whole upload has been written, so calculate reads a complete workbook.
     */
    public void uploadSucceeded(final Upload.SucceededEvent succeededEvent) {
        calculate();
    }

    /**
     * Validates the uploaded file with the selected processor, stores the outcome in validated,
     * problemCell and problems, writes the exporter's workbook to resultFilePath, then shows it in
     * a new spreadsheet on the processor's sheet with the problem cell selected.
     */
    private void calculate() {
        rowProcessor = (RowProcessor) comboBox.getValue();
        try (final FileInputStream inputStream = new FileInputStream(file)) {
            final XlsExporter xlsExporter = new XlsExporter(inputStream, rowProcessor);
            validated = xlsExporter.validate();
            if (!validated) {
                // Both branches just copy the exporter's problem cell, null included.
                if (xlsExporter.getProblemCell() != null) {
                    problemCell = xlsExporter.getProblemCell();
                }else{
                    problemCell = null;
                }
                problems = xlsExporter.getProblems();
            } else {
                problemCell = null;
                problems = new ArrayList<>();
            }
            // The exporter's workbook goes to a sibling file, e.g. /srv/assist/excel/upload1/a.xlsx
            // gives /srv/assist/excel/upload1/a.xlsx.tmp, leaving the uploaded file as the input for
            // the next run.
            resultFilePath = new File(file.getPath() + ".tmp");

            try (final FileOutputStream resultStream = new FileOutputStream(resultFilePath)) {
                xlsExporter.getWorkBook().write(resultStream);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            validated = false;
            Notification.show("Невозможно прочитать файл " + file.getName(), Notification.Type.ERROR_MESSAGE);
            return;
        }

        // The old spreadsheet is removed first; if the result file cannot be read, the layout
        // stays empty and only the stack trace is printed.
        spreadsheetLayout.removeAllComponents();
        try (final FileInputStream resultStream = new FileInputStream(resultFilePath)) {
            spreadsheet = new Spreadsheet(resultStream);
            spreadsheet.setSizeFull();
            spreadsheetLayout.addComponent(spreadsheet);
            // Finds the sheet by exact name; for example, sheets A and B with processor sheet B
            // give index 1, and -1 means the sheet is absent.
            int index = -1;
            final Workbook workbook = spreadsheet.getWorkbook();
            for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
                if (workbook.getSheetAt(i).getSheetName().equals(rowProcessor.getSheetName())) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                Notification.show("Отсутствует необходимый лист " + rowProcessor.getSheetName(),
                        Notification.Type.ERROR_MESSAGE);
                // Returning here skips enabling recalculate and save and adds no edit listener,
                // while the result spreadsheet stays shown.
                return;
            }
            spreadsheet.setActiveSheetIndex(index);
            if (problemCell != null) {
                // The spreadsheet selection takes the same 0-based row and column indices as POI.
                spreadsheet.setSelection(problemCell.getRowIndex(), problemCell.getColumnIndex());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Save is enabled even when validation failed; its handler checks validated and reports
        // the error instead of persisting.
        recalculate.setEnabled(true);
        save.setEnabled(true);
        // Any cell edit makes the validated result stale, so save stays disabled until recalculate
        // writes the edits and calculates again.
        spreadsheet.addCellValueChangeListener(cellValueChangeEvent -> {
            save.setEnabled(false);
        });
    }

}
