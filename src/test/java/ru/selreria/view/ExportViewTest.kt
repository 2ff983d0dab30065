/*
 * Stores data through the real import processors and checks that the exporters write it back in
 * the import format. storedData registers a group and imports a resource type, three points of one
 * methodic, a binding and metadata. It then uses SQL to stash one point, add a division history
 * row, and add a binding property with no division. The expected exports therefore leave out the
 * stashed point and that property. Tests either drive the ExportView window set as the UI content,
 * or build each exporter directly and compare formatted rows.
 */
package ru.selreria.view

import com.vaadin.server.FileDownloader
import com.vaadin.server.StreamResource
import com.vaadin.server.VaadinRequest
import com.vaadin.ui.CheckBox
import com.vaadin.ui.Label
import com.vaadin.ui.UI
import java.io.File
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import ru.DatabaseTest
import ru.jalrotix.xlsx_convertor.BindingRowProcessor
import ru.jalrotix.xlsx_convertor.DivisionRowProcessor
import ru.jalrotix.xlsx_convertor.DivisionRowProcessorTest
import ru.jalrotix.xlsx_convertor.MetadataRowProcessor
import ru.jalrotix.xlsx_convertor.ResourceTypeRowProcessor
import ru.jalrotix.xlsx_convertor.export.BindingRowExport
import ru.jalrotix.xlsx_convertor.export.DivisionRowExport
import ru.jalrotix.xlsx_convertor.export.MetadataRowExport
import ru.jalrotix.xlsx_convertor.export.ResourceTypesRowExport
import ru.selreria.odgassist.service.DefaultService
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionRepository
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionResourcePropertiesRepository
import ru.selreria.odgassist.service.spring_implementation.repository.PointRepository

/**
 * The export window and its exporters on data stored by the imports.
 */
class ExportViewTest : DatabaseTest() {
    /**
     * Listed before and after an export, so the new file is the set difference.
     */
    private val exportFolder = File("/srv/assist/export")
    private val exportView = ExportView()
    private val ui = object : UI() {
        override fun init(request: VaadinRequest?) {}
    }
    /**
     * The exported points header is the import header without its last column.
     */
    private val pointsHeader = DivisionRowProcessorTest().header().dropLast(1)

    @Before
    fun storedData() {
        group("Лаборатория")
        import(ResourceTypeRowProcessor::class.java, xlsx("Типы ресурсов", listOf("Группа", "Имя типа ресурса", "Надтип ресурса",
                "Время хранения часы", "Время хранения дни", "Процесс приготовления", "Примечание", "Карточка ресурса"),
                listOf("Лаборатория", "Весы", "Оборудование", 0, 2)))
        val methodics = DivisionRowProcessorTest()
        import(DivisionRowProcessor::class.java, xlsx("Содержимое методики", methodics.header(),
                methodics.point("Лаборатория", "Контроль", "pH", "FLOAT", listOf(1, 2, 8, 9), "<{Цвет}>", alarm = "да"),
                methodics.point("Лаборатория", "Контроль", "Цвет", "SINGLE_SELECTION", variants = "белый,жёлтый", obligatory = "нет"),
                methodics.point("Лаборатория", "Контроль", "Старый", "FLOAT")))
        // Старый is stashed, so neither the window nor DivisionRowExport lists it.
        sql("UPDATE point SET stashed = TRUE WHERE name = 'Старый'")
        sql("INSERT INTO division_history (division_id) SELECT id FROM division")
        import(BindingRowProcessor::class.java, xlsx("Соотнесение методик и ресурсов", listOf("Имя методики", "Ресурс", "Псевдоним ресурса"),
                listOf("Контроль", "Весы", "Весы лаборатории")))
        // This property has no division; the binding exports expect only the Контроль row, so it
        // is left out.
        sql("INSERT INTO division_resource_properties (resource_property_name) VALUES ('Без методики')")
        import(MetadataRowProcessor::class.java, xlsx("Метаданные методик", listOf("Имя методики", "Заголовок", "Основной текст"),
                listOf("Контроль", "Назначение", "Контроль качества")))
        UI.setCurrent(ui)
        ui.content = exportView
    }

    /**
     * DataFormatter gives each cell's displayed text, so the number 48 reads as "48". Cells are
     * joined with |.
     */
    private fun rows(sheet: XSSFSheet) = sheet.map { row -> row.joinToString("|") { DataFormatter().formatCellValue(it) } }

    /**
     * The pH formula was imported as <{Цвет}> and is exported with Цвет's id instead. If that id
     * were 7, the field would read <{7}>.
     */
    private val pointRows = listOf("Лаборатория|Контроль|pH|FLOAT|1|1|2|8|9|ед|<{ID}>|да||2||да",
            "Лаборатория|Контроль|Цвет|SINGLE_SELECTION|1|0|0|0|0|||нет||0|белый,жёлтый|нет")

    private fun pointRows() = pointRows.map { it.replace("ID", column("SELECT id FROM point WHERE name = 'Цвет'").single()!!) }

    @Test
    fun windowWritesTheCheckedTablesIntoOneFileAndOffersIt() {
        button("Экспорт", exportView).click()
        val window = ui.windows.single()
        // Checking every box selects all four tables.
        find(CheckBox::class.java, window).forEach { it.value = true }
        val before = exportFolder.listFiles()!!.toSet()
        button("Cгенерировать", window).click()
        // Exactly one file must appear in the export folder.
        val file = (exportFolder.listFiles()!!.toSet() - before).single()
        val workbook = XSSFWorkbook(file)
        assertEquals(listOf("Соотнесение методик и ресурсов", "Содержимое методики", "Типы ресурсов", "Метаданные методик"),
                workbook.map { it.sheetName })
        assertEquals(listOf("Имя методики|Ресурс|Псевдоним ресурса", "Контроль|Весы|Весы лаборатории"), rows(workbook.getSheetAt(0)))
        assertEquals(listOf(pointsHeader.joinToString("|")) + pointRows(), rows(workbook.getSheetAt(1)))
        // Оборудование comes back as EQUIPMENT. The 0 hours and 2 days come back as 2 × 24 = 48
        // hours and 0 days.
        assertEquals("Лаборатория|Весы|EQUIPMENT|48|0|||", rows(workbook.getSheetAt(2))[1])
        assertEquals(listOf("Имя методики|Заголовок|Основной текст", "Контроль|Назначение|Контроль качества"), rows(workbook.getSheetAt(3)))
        // Three import processors must accept the exported headers. Each reads the header as a map
        // from cell text to column index, and checkHeader runs on it without ending the test.
        for (type in listOf(BindingRowProcessor::class.java, ResourceTypeRowProcessor::class.java, MetadataRowProcessor::class.java)) {
            val processor = context.getBean(type)
            processor.setHeader(workbook.getSheet(processor.sheetName).getRow(0).associate { it.stringCellValue to it.columnIndex })
            processor.checkHeader()
        }
        val resource = button("Скачать", window).extensions.filterIsInstance<FileDownloader>().single().fileDownloadResource
        // The offered download has exactly the bytes of the written file.
        assertEquals(file.readBytes().toList(), (resource as StreamResource).streamSource.stream.readBytes().toList())
    }

    @Test
    fun windowShownAgainWithNothingCheckedWritesNothingOnce() {
        // Swapping the content out and back attaches the view again before the window opens.
        ui.content = Label()
        ui.content = exportView
        button("Экспорт", exportView).click()
        val before = exportFolder.listFiles()!!.toSet()
        button("Cгенерировать", ui.windows.single()).click()
        assertEquals(listOf("Не выбраны элементы для экспорта"), notifications(ui))
        // With nothing checked, no file is written, so the folder listing is unchanged.
        assertEquals(before, exportFolder.listFiles()!!.toSet())
    }

    @Test
    fun eachExporterWritesItsOwnFile() {
        // This local context shadows the one from DatabaseTest; it comes from DefaultService.
        val context = DefaultService.getApplicationContext()
        val bindings = BindingRowExport("Привязки", XSSFWorkbook())
        // Only properties with a division are exported, which drops the Без методики row.
        bindings.properties = context.getBean(DivisionResourcePropertiesRepository::class.java).findAll().filter { it.division != null }
        val points = DivisionRowExport("Параметры", XSSFWorkbook())
        points.points = ArrayList(context.getBean(PointRepository::class.java).findAll().filter { !it.stashed })
        val types = ResourceTypesRowExport("Типы", XSSFWorkbook())
        types.resourceTypes = ArrayList(DefaultService.getResourceManagementService().resourceTypes)
        val metadata = MetadataRowExport("Метаданные", XSSFWorkbook())
        metadata.divisions = ArrayList(context.getBean(DivisionRepository::class.java).findAll())
        // The first item is the exporter's subfolder, and the rest are the expected rows below the
        // header.
        val expected = mapOf(bindings to listOf("bindingExport", "Контроль|Весы|Весы лаборатории"),
                points to listOf("divisionsExport") + pointRows(), types to listOf("resourceTypeExport", "Лаборатория|Весы|EQUIPMENT|48|0|||"),
                metadata to listOf("metadataExport", "Контроль|Назначение|Контроль качества"))
        for ((export, lines) in expected) {
            export.writeFile("test.xlsx")
            // writeFile puts the file at export/<subfolder>/<name>. For bindings that is
            // /srv/assist/export/bindingExport/test.xlsx.
            assertEquals("/srv/assist/export/${lines[0]}/test.xlsx", export.path)
            val workbook = XSSFWorkbook(File(export.path))
            assertEquals(listOf(export.sheetName), workbook.map { it.sheetName })
            // The header rows are dropped, so only the data rows are compared.
            assertEquals(lines.drop(1), rows(workbook.getSheetAt(0)).drop(1))
        }
    }
}
