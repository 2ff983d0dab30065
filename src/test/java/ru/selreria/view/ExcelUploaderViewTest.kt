/*
 * Each test starts from openConverter. It registers the Лаборатория group and makes a do-nothing
 * UI current. It gives that UI's page a location, has Spring build the view, and navigates to it.
 * upload picks a processor in the single combo box and writes an xlsx through receiveUpload. It
 * then calls uploadSucceeded and keeps the bytes in uploaded, so tests can compare them with the
 * stored and downloaded copies. grid, problems and download read back the Spreadsheet, the labels
 * of the problems window and the FileDownloader resource.
 */
package ru.selreria.view

import com.vaadin.addon.spreadsheet.Spreadsheet
import com.vaadin.navigator.Navigator
import com.vaadin.server.FileDownloader
import com.vaadin.server.Page
import com.vaadin.server.StreamResource
import com.vaadin.server.VaadinRequest
import com.vaadin.ui.AbstractComponent
import com.vaadin.ui.Button
import com.vaadin.ui.ComboBox
import com.vaadin.ui.GridLayout
import com.vaadin.ui.Label
import com.vaadin.ui.TextField
import com.vaadin.ui.UI
import java.io.File
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.springframework.beans.factory.config.AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR
import ru.DatabaseTest

/**
 * The converter screen as a user drives it: Spring builds the view with its processors and a
 * navigator shows it in a UI.
 */
class ExcelUploaderViewTest : DatabaseTest() {
    /**
     * Columns of the resource types import sheet. Data rows may be shorter, as badRow is.
     */
    private val header = listOf("Группа", "Имя типа ресурса", "Надтип ресурса", "Время хранения часы",
            "Время хранения дни", "Процесс приготовления", "Примечание", "Карточка ресурса")
    /**
     * Every test that uploads this row expects the problem "Есть несколько групп с именем Склад"
     * at A2. The same values with group Лаборатория pass validation.
     */
    private val badRow = listOf("Склад", "Кислота", "Реактив", 0, 30)
    private val name = "upload-test.xlsx"
    /**
     * Replaced by each upload call and compared with the stored and downloaded file bytes.
     */
    private var uploaded = ByteArray(0)
    private lateinit var ui: UI
    private lateinit var view: ExcelUploaderView

    @Before
    fun openConverter() {
        group("Лаборатория")
        // init is empty because no request ever reaches this UI; the navigator below fills its
        // content instead.
        ui = object : UI() {
            override fun init(request: VaadinRequest?) {}
        }
        UI.setCurrent(ui)
        // The location field is written directly, so the page has a URI without any browser
        // request.
        Page::class.java.getDeclaredField("location").also { it.isAccessible = true }.set(ui.page, URI("http://localhost:8080/"))
        // Constructor autowiring gives a fresh view with its processors injected; false turns off
        // the dependency check. twoUsers... builds a second one the same way.
        view = context.autowireCapableBeanFactory.autowire(ExcelUploaderView::class.java, AUTOWIRE_CONSTRUCTOR, false) as ExcelUploaderView
        ui.navigator = Navigator(ui, ui)
        // The empty state maps to StartView, which gives the Назад button a target, as
        // backAndStartViewNavigate checks.
        ui.navigator.addView("", StartView::class.java)
        ui.navigator.addView(ExcelUploaderView.viewName, view)
        ui.navigator.navigateTo(ExcelUploaderView.viewName)
    }

    private fun upload(vararg rows: List<Any?>, sheet: String = "Типы ресурсов", processor: String = "Импорт типов ресурсов") {
        val combo = find(ComboBox::class.java, ui).single()
        // Item ids are matched by their text, so the processor is chosen by its displayed name.
        combo.value = combo.itemIds.first { it.toString() == processor }
        uploaded = xlsx(sheet, header, *rows)
        // use closes the returned stream before uploadSucceeded runs, so the view sees the whole
        // file. The event passed is null.
        view.receiveUpload(name, "").use { it.write(uploaded) }
        view.uploadSucceeded(null)
    }

    private fun download(): StreamResource {
        button("Скачать файл", ui).click()
        // The first button opens the download window; its Скачать button carries the single
        // FileDownloader.
        return button("Скачать", ui).extensions.filterIsInstance<FileDownloader>().single().fileDownloadResource as StreamResource
    }

    private fun grid() = find(Spreadsheet::class.java, ui).single()

    private fun problems(): List<String> {
        button("Проблемы", ui).click()
        // The problems window is the newest one, so its labels are the problem lines.
        return find(Label::class.java, ui.windows.last()).map { it.value }
    }

    @Test
    fun backAndStartViewNavigate() {
        button("Назад", ui).click()
        assertEquals("", ui.navigator.state)
        button("Конвертер xlsx", ui).click()
        assertEquals(ExcelUploaderView.viewName, ui.navigator.state)
    }

    @Test
    fun uploadStoresTheFileAndShowsTheAnnotatedSheetWithTheProblemSelected() {
        upload(badRow)
        // Some file under the excel folder, at any depth, must have the upload's name and exactly
        // its bytes.
        assertTrue(File("/srv/assist/excel").walk().any { it.name == name && it.readBytes().contentEquals(uploaded) })
        val cell = grid().workbook.getSheet("Типы ресурсов").getRow(1).getCell(0)
        assertEquals("Есть несколько групп с именем Склад", cell.cellComment.string.string)
        // getComponent(0, 1) is column 0, row 1, which is cell A2 in the stub's grid. Its error
        // comes from the cell comment.
        val field = find(GridLayout::class.java, grid()).single().getComponent(0, 1) as TextField
        assertNotNull(field.componentError)
        // focus() on a field that is not yet attached to a connected UI only sets delayedFocus. A
        // true flag shows that A2 was selected.
        assertTrue(AbstractComponent::class.java.getDeclaredField("delayedFocus").also { it.isAccessible = true }.getBoolean(field))
        assertTrue(button("Пересчитать", ui).isEnabled && button("Сохранить", ui).isEnabled)
    }

    @Test
    fun missingSheetIsReported() {
        upload(badRow, sheet = "Лист1")
        assertEquals(listOf("Отсутствует необходимый лист Типы ресурсов"), notifications(ui))
    }

    @Test
    fun problemsListsEachProblemOrTheirAbsence() {
        upload(badRow)
        // Each problem ends with its cell address. The second upload replaces the first, so its
        // empty list shows the absence label.
        assertEquals(listOf("Есть несколько групп с именем Склад A2"), problems())
        upload(listOf("Лаборатория", "Соль", "Реактив", 0, 30))
        assertEquals(listOf("Проблемы отсутствуют"), problems())
    }

    @Test
    fun saveRefusesAFailedRunAndStoresAValidOne() {
        // The bad row is third in the sheet, which gives the address "3 1". The whole file is
        // refused, so the valid first row is not stored either.
        upload(listOf("Лаборатория", "Соль", "Реактив", 0, 30), badRow)
        button("Сохранить", ui).click()
        assertEquals(listOf("В файле есть ошибки невозможно произвести сохранение. Исправьте ошибки и повторите снова " +
                "Ошибка по адресу Адрес ячейки 3 1"), notifications(ui))
        assertEquals(0, count("resource_type"))
        upload(listOf("Лаборатория", "Соль", "Реактив", 0, 30))
        button("Сохранить", ui).click()
        assertEquals(listOf("Соль"), column("SELECT name FROM resource_type"))
        // After a successful save, the button stays off until another upload.
        assertFalse(button("Сохранить", ui).isEnabled)
    }

    @Test
    fun anEditDisablesSaveAndRecalculateValidatesTheEditedGrid() {
        upload(badRow)
        (find(GridLayout::class.java, grid()).single().getComponent(0, 1) as TextField).value = "Лаборатория"
        assertFalse(button("Сохранить", ui).isEnabled)
        button("Пересчитать", ui).click()
        assertEquals(listOf("Проблемы отсутствуют"), problems())
        assertEquals("Лаборатория", grid().workbook.getSheet("Типы ресурсов").getRow(1).getCell(0).stringCellValue)
        button("Сохранить", ui).click()
        assertEquals(1, count("resource_type"))
    }

    @Test
    fun downloadOffersTheUploadedFile() {
        button("Скачать файл", ui).click()
        // With nothing uploaded yet, the download button only notifies.
        assertEquals(listOf("Нет данных для скачивания."), notifications(ui))
        upload(badRow)
        val resource = download()
        // The offered name is the upload name with some prefix ending in an underscore.
        assertTrue(resource.filename.endsWith("_upload-test.xlsx"))
        assertTrue(resource.streamSource.stream.readBytes().contentEquals(uploaded))
    }

    @Test
    fun twoUsersUploadingOneNameKeepTheirOwnGridAndFile() {
        // A second view stands for another user's session. Its upload of the same name must not
        // change this view's grid or downloadable bytes.
        val other = context.autowireCapableBeanFactory.autowire(ExcelUploaderView::class.java, AUTOWIRE_CONSTRUCTOR, false) as ExcelUploaderView
        upload(badRow)
        val mine = uploaded
        other.receiveUpload(name, "").use { it.write(xlsx("Типы ресурсов", header, listOf("Лаборатория", "Соль", "Реактив", 0, 30))) }
        other.uploadSucceeded(null)
        assertEquals("Склад", grid().workbook.getSheet("Типы ресурсов").getRow(1).getCell(0).stringCellValue)
        assertTrue(download().streamSource.stream.readBytes().contentEquals(mine))
    }

    @Test
    fun anUnreadableFileIsReportedAndCannotBeSaved() {
        upload(listOf("Лаборатория", "Соль", "Реактив", 0, 30))
        // Bytes that are not a workbook replace the earlier valid upload. The save that follows is
        // refused with an empty address, and nothing is stored.
        view.receiveUpload(name, "").use { it.write("не таблица".toByteArray()) }
        view.uploadSucceeded(null)
        button("Сохранить", ui).click()
        assertEquals(listOf("Невозможно прочитать файл upload-test.xlsx", "В файле есть ошибки невозможно произвести сохранение. " +
                "Исправьте ошибки и повторите снова Ошибка по адресу "), notifications(ui))
        assertEquals(0, count("resource_type"))
    }
}
