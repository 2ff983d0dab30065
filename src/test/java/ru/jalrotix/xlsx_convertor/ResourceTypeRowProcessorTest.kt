/*
 * Tests ResourceTypeRowProcessor, which reads from columns A to H a group, a name, a supertype, a
 * shelf life in hours and days, a creation process, notes and a card.
 */
package ru.jalrotix.xlsx_convertor

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.DatabaseTest

class ResourceTypeRowProcessorTest : DatabaseTest() {
    private val header = listOf("Группа", "Имя типа ресурса", "Надтип ресурса", "Время хранения часы",
            "Время хранения дни", "Процесс приготовления", "Примечание", "Карточка ресурса")

    @Test
    fun importsResourceTypesWithGroupSuffixAndOptionalCells() {
        group("Лаборатория")
        sql("INSERT INTO process_template (name) VALUES ('Приготовление')")
        val exporter = import(ResourceTypeRowProcessor::class.java, xlsx("Типы ресурсов", header,
                listOf("Лаборатория", "Буфер", "Раствор", 12, 1, "Приготовление", "", null),
                listOf("Лаборатория\$2", "Весы", "Оборудование", 0, 2, Unit, null, null),
                listOf("Лаборатория", "Соль", "RAW_MATERIAL", 1.5, 0, " ", null, "")))
        assertEquals(emptyList<String>(), messages(exporter))
        // The shelf life is the hours plus 24 times the days, stored both in milliseconds and in
        // whole hours: 12 h plus 1 day is 36 h, or 129600000 ms, and 1.5 h is 5400000 ms but 1
        // hour. Раствор maps to PREPARED_MATERIAL and Оборудование to EQUIPMENT, a blank or
        // single-space process cell leaves no process, and Лаборатория$2 resolves to Лаборатория.
        assertEquals(listOf("Буфер|Лаборатория|PREPARED_MATERIAL|129600000|36|Приготовление",
                "Весы|Лаборатория|EQUIPMENT|172800000|48|-", "Соль|Лаборатория|RAW_MATERIAL|5400000|1|-"),
                column("SELECT t.name || '|' || g.name || '|' || t.resource_supertype || '|' || t.shelf_life || '|' || " +
                        "t.shelf_life_hours || '|' || COALESCE(p.name, '-') FROM resource_type t JOIN div_group g ON g.id = t.div_group_id " +
                        "LEFT JOIN process_template p ON p.id = t.process_template_for_creation_registration_id ORDER BY t.name"))
    }

    @Test
    fun rejectsUnknownGroupsNamesTakenAndUnknownReferences() {
        group("Лаборатория")
        sql("INSERT INTO resource_type (name, div_group_id, preparation_time, shelf_life) SELECT 'Соль', id, 0, 0 FROM div_group")
        val exporter = import(ResourceTypeRowProcessor::class.java, xlsx("Типы ресурсов", header,
                listOf("Склад", "Кислота", "Реактив", 0, 1, null, null, null),
                listOf("Лаборатория", "Соль", "Реактив", 0, 1, null, null, null),
                listOf("Лаборатория", "Щёлочь", "Газ", 0, 1, null, null, null),
                listOf("Лаборатория", "Вода", "raw", 0, 1, null, null, null),
                listOf("Лаборатория", "Вода", "raw", 0, 1, null, null, null),
                listOf("Лаборатория", "Пар", "raw", 0, 1, "Нагрев", null, null),
                listOf("Лаборатория", "Лёд", "raw", 0, 1, null, null, "Заморозка")))
        // Склад was never created, Соль already exists and Газ is not a known supertype, while
        // lower-case raw is accepted; the second Вода clashes with the first in the same sheet.
        assertEquals(listOf("Есть несколько групп с именем Склад A2",
                "Есть несколько тип ресурсов с именем Соль B3",
                "Не определен тип ресурса доступные типы mixture, raw, equipment или Раствор, Реактив, Оборудование C4",
                "Есть несколько тип ресурсов с именем Вода в этой электронной таблице B6",
                "Нет процессов с именем Нагрев F7",
                "Нет карточек с именем Заморозка H8"), messages(exporter))
        // problemCell holds the first reported cell.
        assertEquals("A2", exporter.problemCell!!.address.toString())
        // Only the pre-inserted Соль remains, so the valid first Вода row was not stored.
        assertEquals(1, count("resource_type"))
    }
}
