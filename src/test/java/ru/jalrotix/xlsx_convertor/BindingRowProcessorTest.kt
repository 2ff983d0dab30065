/*
 * Tests BindingRowProcessor, which reads a methodics name, a resource type and a pseudonym from
 * each row and stores, for each methodics, named resource properties that list their possible
 * types. The setup creates two methodics, of which only Контроль gets a history row, and three
 * resource types. properties() flattens each stored property and type pair into one string,
 * ordered by type name.
 */
package ru.jalrotix.xlsx_convertor

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import ru.DatabaseTest

class BindingRowProcessorTest : DatabaseTest() {
    private val header = listOf("Имя методики", "Ресурс", "Псевдоним ресурса")

    @Before
    fun methodicsAndTypes() {
        sql("INSERT INTO division (name, division_number) VALUES ('Контроль', 0), ('Черновик', 0)")
        sql("INSERT INTO division_history (division_id) SELECT id FROM division WHERE name = 'Контроль'")
        sql("INSERT INTO resource_type (name, preparation_time, shelf_life) VALUES ('Весы', 0, 0), ('Соль', 0, 0), ('Вода', 0, 0)")
    }

    private fun properties() = column("SELECT d.name || '|' || p.resource_property_name || '|' || t.name FROM division_resource_properties p " +
            "JOIN division d ON d.id = p.division_id JOIN division_resource_properties_possible_types pt ON pt.division_resource_properties_id = p.id " +
            "JOIN resource_type t ON t.id = pt.possible_types_id ORDER BY t.name")

    @Test
    fun importsBindingsAndAddsTypesToAStoredProperty() {
        assertEquals(emptyList<String>(), messages(import(BindingRowProcessor::class.java, xlsx("Соотнесение методик и ресурсов", header,
                listOf("Контроль", "Весы", "Весы лаборатории"), listOf("Контроль", "Соль", "Реагент")))))
        // The second import adds Вода to the Реагент property that the first import stored instead
        // of making a new property, so three types share two properties.
        assertEquals(emptyList<String>(), messages(import(BindingRowProcessor::class.java, xlsx("Соотнесение методик и ресурсов", header,
                listOf("Контроль", "Вода", "Реагент")))))
        assertEquals(listOf("Контроль|Весы лаборатории|Весы", "Контроль|Реагент|Вода", "Контроль|Реагент|Соль"), properties())
        assertEquals(2, count("division_resource_properties"))
    }

    @Test
    fun anEmptyPseudonymNamesThePropertyAfterTheTypeAndRowsOfOneImportShareANewProperty() {
        // The first row has no pseudonym, so its property is named Весы after its type.
        assertEquals(emptyList<String>(), messages(import(BindingRowProcessor::class.java, xlsx("Соотнесение методик и ресурсов", header,
                listOf("Контроль", "Весы", null), listOf("Контроль", "Соль", "Реагент"), listOf("Контроль", "Вода", "Реагент")))))
        assertEquals(listOf("Контроль|Весы|Весы", "Контроль|Реагент|Вода", "Контроль|Реагент|Соль"), properties())
        assertEquals(2, count("division_resource_properties"))
    }

    @Test
    fun rejectsMethodicsWithoutHistoryAndUnknownTypes() {
        // Черновик exists but has no history row, so it is reported as unknown at A2; the unknown
        // type is reported at B3, the column of the failing cell.
        val exporter = import(BindingRowProcessor::class.java, xlsx("Соотнесение методик и ресурсов", header,
                listOf("Черновик", "Весы", "Весы"), listOf("Контроль", "Кислота", "Реагент")))
        assertEquals(listOf("Нет методик с именем Черновик A2", "Нет типов ресурса с именем Кислота B3"), messages(exporter))
        assertEquals(0, count("division_resource_properties"))
    }
}
