/*
 * Tests MetadataRowProcessor, which attaches a title and a text to the methodics named in column
 * A. The setup puts Контроль in both groups and Вес only in Склад, so a unique name is found on
 * its own while Контроль needs a group after a $.
 */
package ru.jalrotix.xlsx_convertor

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import ru.DatabaseTest

class MetadataRowProcessorTest : DatabaseTest() {
    private val header = listOf("Имя методики", "Заголовок", "Основной текст")

    @Before
    fun methodics() {
        group("Лаборатория")
        group("Склад")
        sql("INSERT INTO division (name, division_number, div_group_id) SELECT 'Контроль', 0, id FROM div_group")
        sql("INSERT INTO division (name, division_number, div_group_id) SELECT 'Вес', 0, id FROM div_group WHERE name = 'Склад'")
    }

    @Test
    fun importsMetadataOfMethodicsPickedByGroup() {
        val exporter = import(MetadataRowProcessor::class.java, xlsx("Метаданные методик", header,
                listOf("Вес", "Назначение", "Взвешивание"),
                listOf("Контроль\$Склад", "Назначение", "Контроль склада"),
                listOf("Контроль\$Склад", "Отбор", "Пробы")))
        assertEquals(emptyList<String>(), messages(exporter))
        // parameter_name keeps the cell text as written, $ suffix included, and the rows are read
        // in id order, which is the order of import.
        assertEquals(listOf("Вес|Склад|Вес|Назначение|Взвешивание", "Контроль|Склад|Контроль\$Склад|Назначение|Контроль склада",
                "Контроль|Склад|Контроль\$Склад|Отбор|Пробы"),
                column("SELECT d.name || '|' || g.name || '|' || m.parameter_name || '|' || m.fast_name || '|' || m.value " +
                        "FROM division_division_metadatas dm JOIN division d ON d.id = dm.division_id JOIN div_group g ON g.id = d.div_group_id " +
                        "JOIN division_metadata m ON m.id = dm.division_metadatas_id ORDER BY m.id"))
    }

    @Test
    fun rejectsUnknownAndAmbiguousMethodics() {
        val exporter = import(MetadataRowProcessor::class.java, xlsx("Метаданные методик", header,
                listOf("Нет", "З", "Т"), listOf("Контроль", "З", "Т"), listOf("Контроль\$Цех", "З", "Т")))
        // An ambiguous name lists the groups that have it; a group that lacks the methodics gets a
        // separate message.
        assertEquals(listOf("Нет методики с именем Нет A2",
                "2 методик с именем Контроль укажите группу через символ \$ доступные группыЛаборатория, Склад A3",
                "Методика с именем Контроль отсутствует в группе Цех A4"), messages(exporter))
        // None of the three rows stores metadata.
        assertEquals(0, count("division_metadata"))
    }
}
