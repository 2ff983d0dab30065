/*
 * Base for the import tests: it starts the Spring context without a web server on an in-memory H2
 * database, clears the tables before each test, and offers helpers that run SQL, count and read
 * rows, build workbooks in memory and run one import through a processor bean. DB_CLOSE_DELAY=-1
 * keeps the database alive while the JVM runs, so without the clearing step rows from one test
 * would reach the next.
 */
package ru

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Date
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Before
import org.junit.runner.RunWith
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.context.ApplicationContext
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.test.context.junit4.SpringRunner
import ru.jalrotix.xlsx_convertor.RowProcessor
import ru.jalrotix.xlsx_convertor.XlsExporter

/**
 * The program's Spring context on an in-memory database, emptied before each test but for the
 * shipped "system" user.
 */
@RunWith(SpringRunner::class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.NONE,
        properties = ["spring.datasource.url=jdbc:h2:mem:test;DB_CLOSE_DELAY=-1"])
abstract class DatabaseTest {
    @Autowired
    lateinit var jdbc: JdbcTemplate
    @Autowired
    lateinit var context: ApplicationContext

    @Before
    fun cleanDatabase() {
        // Foreign key checks are turned off so the tables can be truncated in any order, and they
        // are turned back on afterwards so the tests run with the checks in force.
        jdbc.execute("SET REFERENTIAL_INTEGRITY FALSE")
        jdbc.queryForList("SELECT table_name FROM information_schema.tables WHERE table_schema = 'PUBLIC'", String::class.java)
                .filter { it != "MASTER_USER" }
                .forEach { jdbc.execute("TRUNCATE TABLE $it") }
        jdbc.execute("SET REFERENTIAL_INTEGRITY TRUE")
    }

    fun sql(statement: String, vararg args: Any?) = jdbc.update(statement, *args)

    /**
     * The table and where texts are pasted into the SQL rather than bound as parameters; the
     * default TRUE counts every row.
     */
    fun count(table: String, where: String = "TRUE"): Int =
            jdbc.queryForObject("SELECT COUNT(*) FROM $table WHERE $where", Int::class.java)

    fun column(query: String): List<String?> = jdbc.queryForList(query, String::class.java)

    fun group(name: String) = sql("INSERT INTO div_group (name) VALUES (?)", name)

    /** Runs the import of the file through a processor as Spring makes it. */
    fun <T : RowProcessor> import(type: Class<T>, file: ByteArray): XlsExporter {
        // The processor is taken from the context, so its dependencies are injected as they are in
        // the running program.
        val exporter = XlsExporter(ByteArrayInputStream(file), context.getBean(type))
        exporter.run()
        return exporter
    }

    companion object {
        /** One sheet: the header row, then the rows; a null leaves its cell out, Unit makes it blank. */
        fun xlsx(sheetName: String, header: List<String>, vararg rows: List<Any?>): ByteArray {
            // Rows are numbered from zero with the header first, so the first data row is sheet
            // row 2, which is the row the import messages show, as in A2.
            val workbook = XSSFWorkbook()
            val sheet = workbook.createSheet(sheetName)
            (listOf(header) + rows).forEachIndexed { r, values ->
                val row = sheet.createRow(r)
                // Every Number is written as a double, so 500 reads back as 500.0 and 7 as 7.0.
                values.forEachIndexed { c, value ->
                    when (value) {
                        is Number -> row.createCell(c).setCellValue(value.toDouble())
                        is Date -> row.createCell(c).setCellValue(value)
                        null -> {}
                        Unit -> row.createCell(c)
                        else -> row.createCell(c).setCellValue(value.toString())
                    }
                }
            }
            return ByteArrayOutputStream().also { workbook.write(it) }.toByteArray()
        }

        fun messages(exporter: XlsExporter) = exporter.problems.map { it.toString() }
    }
}
