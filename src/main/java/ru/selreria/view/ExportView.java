/*
 * Builds a Vaadin layout whose single button opens a modal window where the user picks which data
 * sets to export to an Excel XLSX file. On the generate click, one export object is created for
 * each checked box, and all of them share one workbook. Each is filled from Spring repositories or
 * the resource management service. The workbook is then written to a file named by timestamp, and
 * the downloader on the download button is pointed at that file. Generate has to succeed before
 * download serves new data, because only a successful write moves the downloader and the file
 * field.
 */
package ru.selreria.view;

import com.vaadin.server.FileDownloader;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Button;
import com.vaadin.ui.CheckBox;
import com.vaadin.ui.ComboBox;
import com.vaadin.ui.Notification;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.jalrotix.xlsx_convertor.export.BindingRowExport;
import ru.jalrotix.xlsx_convertor.export.DivisionRowExport;
import ru.jalrotix.xlsx_convertor.export.MetadataRowExport;
import ru.jalrotix.xlsx_convertor.export.ResourceTypesRowExport;
import ru.jalrotix.xlsx_convertor.export.RowExport;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.Point;
import ru.selreria.odgassist.model.resource.DivisionResourceProperties;
import ru.selreria.odgassist.model.resource.ResourceType;
import ru.selreria.odgassist.model.specifications.DivisionReferences;
import ru.selreria.odgassist.service.DefaultService;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionReferenceRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionResourcePropertiesRepository;
import ru.selreria.odgassist.service.spring_implementation.repository.PointRepository;

public class ExportView extends VerticalLayout {

    private static final Logger logger = LogManager.getLogger(ExportView.class);
    private ComboBox exportType = new ComboBox();
    private Button exportResourceType = new Button("Типы ресурсов");
    private Button exportDivisions = new Button("Параметры");
    private Button exportBindings = new Button("Соотнесение методик и ресурсов");

    private Button showExportWindow = new Button("Экспорт");
    private Button generate = new Button("Cгенерировать");
    private Button downloadExportedFile = new Button("Скачать");
    private CheckBox checkResourceType = new CheckBox("Типы ресурсов");
    private CheckBox checkDivisions = new CheckBox("Параметры");
    private CheckBox checkBindings = new CheckBox("Соотнесение методик и ресурсов");
    private CheckBox checkMetadata = new CheckBox("Метаданные методик");
    /**
     * Holds the four checkboxes and both action buttons, and becomes the content of rootPanel.
     */
    private VerticalLayout checkBoxVerticalLayout = new VerticalLayout();

    /**
     * Created once and given to every window opened by showExportWindow, so checkbox choices carry
     * over when the window is closed and reopened.
     */
    private Panel rootPanel = new Panel("");

    /**
     * Holds the most recently written export file and is replaced on each successful generate.
     */
    private File file;
    /**
     * Created once when the view is built and re-targeted by generate through
     * setFileDownloadResource, so the download button always serves the latest resource set.
     */
    private FileDownloader fileDownloader = new FileDownloader(ExcelUploaderView.createFileResource(
            new File("")));


    public ExportView() {
        removeAllComponents();

        checkBoxVerticalLayout.removeAllComponents();
        checkBoxVerticalLayout.setSpacing(true);
        checkBoxVerticalLayout.addComponent(checkResourceType);
        checkBoxVerticalLayout.addComponent(checkDivisions);
        checkBoxVerticalLayout.addComponent(checkBindings);
        checkBoxVerticalLayout.addComponent(checkMetadata);
        checkBoxVerticalLayout.addComponent(generate);
        checkBoxVerticalLayout.addComponent(downloadExportedFile);

        generate.setWidth("100%");

        downloadExportedFile.setWidth("100%");

        rootPanel.setContent(checkBoxVerticalLayout);

        addComponent(showExportWindow);

            // Each click builds a fresh modal window sized to 40% of the browser in both
            // directions. By click time the view is attached, so getUI() returns the UI the window
            // is added to.
            showExportWindow.addClickListener(clickEvent -> {
                final Window window = new Window("Экспорт");
                window.center();
                window.setModal(true);
                window.setContent(rootPanel);

                window.setWidth(40, Sizeable.Unit.PERCENTAGE);
                window.setHeight(40, Sizeable.Unit.PERCENTAGE);
                rootPanel.setSizeFull();
                getUI().addWindow(window);
            });

            generate.addClickListener(clickEvent -> {


                // The workbook is closed by try-with-resources, whether or not any export was
                // selected.
                try (XSSFWorkbook workBook = new XSSFWorkbook()) {
                    // Only the file name, built from the current millisecond timestamp: a
                    // timestamp T gives "T.xlsx". The directory is added later.
                    String filePath = new Date().getTime() + ".xlsx";
                    // Collects the chosen exports in a fixed order: bindings, divisions, resource
                    // types, metadata. Each is constructed on the same workBook.
                    List<RowExport> exports = new ArrayList<>();
                    if (checkBindings.getValue()) {
                        BindingRowExport bindingExport =
                                new BindingRowExport("Соотнесение методик и ресурсов", workBook);
                        // Properties with no division are dropped before they are handed to the
                        // binding export.
                        List<DivisionResourceProperties> properties =
                                DefaultService.getApplicationContext().getBean(DivisionResourcePropertiesRepository.class).findAll()
                                        .stream().filter(divisionResourceProperties -> divisionResourceProperties.getDivision() != null)
                                        .collect(Collectors.toList());

                        //Наполняем данные
                        bindingExport.setProperties(properties);
                        exports.add(bindingExport);
                    }
                    if (checkDivisions.getValue()) {
                        DivisionRowExport divisionExport =
                                new DivisionRowExport("Содержимое методики", workBook);
                        List<Point> all = DefaultService.getApplicationContext().getBean(PointRepository.class).findAll();
                        // Keeps only points that are not stashed and that belong to a division.
                        all = all
                                .stream()
                                .filter(p -> !p.getStashed())
                                .filter(p -> p.getDivision() != null)
                                .collect(Collectors.toList());
                        ArrayList<Point> points = new ArrayList<>(
                                all
                        );
                        divisionExport.setPoints(points);
                        exports.add(divisionExport);
                    }
                    if (checkResourceType.getValue()) {
                        ResourceTypesRowExport resourceTypesExport =
                                new ResourceTypesRowExport("Типы ресурсов", workBook);
                        // Resource types come from the resource management service rather than a
                        // repository, and are copied into a new list.
                        ArrayList<ResourceType> resourceTypeArrayList =
                                new ArrayList<>(DefaultService.getResourceManagementService().getResourceTypes());
                        resourceTypesExport.setResourceTypes(resourceTypeArrayList);
                        exports.add(resourceTypesExport);
                    }
                    if (checkMetadata.getValue()){
                        MetadataRowExport metadataRowExport =
                                new MetadataRowExport("Метаданные методик", workBook);
                        // The metadata export gets every division and every division reference,
                        // with no filtering.
                        ArrayList<Division> divisions = new ArrayList<>(
                                DefaultService.
                                        getApplicationContext().
                                        getBean(DivisionRepository.class).
                                        findAll()
                        );
                        ArrayList<DivisionReferences> divisionReferences = new ArrayList<>(
                                DefaultService.
                                        getApplicationContext().
                                        getBean(DivisionReferenceRepository.class).
                                        findAll()
                        );

                        metadataRowExport.setDivisionDivisionReferences(divisionReferences);
                        metadataRowExport.setDivisions(divisions);
                        exports.add(metadataRowExport);
                    }

                    // If no box is checked, only a notification is shown. No file is written, and
                    // the downloader keeps its previous target.
                    if (exports.isEmpty()) {
                        Notification.show("Не выбраны элементы для экспорта");
                    } else {
                        // Every export is given the same file name through tempFile, and this
                        // happens before the workbook is serialized.
                        for (RowExport rowExport : exports) {
                            rowExport.tempFile(filePath);
                        }
                        // Absolute path under a fixed export directory. If the directory cannot be
                        // opened for writing, FileOutputStream throws, and the catch below handles
                        // it.
                        final String name = "/srv/assist/export/" + filePath;

                        try (FileOutputStream fileOutputStream = new FileOutputStream(name)){

                            // Writes every sheet the exports added to the shared workbook into the
                            // one output file.
                            workBook.write(fileOutputStream);
                            workBook.close();

                            // These two steps run only after a successful write, so a failed write
                            // leaves the download button serving the previous file.
                            file = new File(name);
                            fileDownloader.setFileDownloadResource(ExcelUploaderView.createFileResource(file));
                            Notification.show("Файл подготовлен, нажмите кнопку скачать");
                        } catch (Exception ex) {
                            logger.error(ex);
                            Notification.show("Не удалось записать файл экспорта " + ex.getMessage(), Notification.Type.ERROR_MESSAGE);
                        } finally {
                            // Clears the list whether or not the write succeeded, since it is
                            // rebuilt on the next click anyway.
                            exports.clear();
                        }
                    }
                } catch (IOException e) {
                    // An IOException that escapes the inner block, for example from closing the
                    // workbook, ends up here. It is only printed to standard error, and the user
                    // sees no notification.
                    e.printStackTrace();
                }
            });
            // Attaches the downloader to the download button once. Each click then downloads
            // whatever resource generate set last.
            fileDownloader.extend(downloadExportedFile);

    }

}
