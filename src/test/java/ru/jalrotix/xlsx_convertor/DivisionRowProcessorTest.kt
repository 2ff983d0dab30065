/*
 * Tests DivisionRowProcessor, which imports methodics (divisions) with their points from a
 * seventeen-column sheet. header() and point() are public because SpecificationImportTest reuses
 * them to create methodics. point() fills columns A to Q in this order: group, methodics, name,
 * type, order 1.4, four levels in F to I, unit, formula in K, obligatory in L, an empty
 * preliminary value in M, precision 2, variants in O, alarm in P and resource type in Q.
 */
package ru.jalrotix.xlsx_convertor

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.DatabaseTest

class DivisionRowProcessorTest : DatabaseTest() {
    fun header() = listOf("Группа", "Имя методики", "Имя параметра", "Тип параметра", "Порядковый номер",
            "ниж.граница авария", "ниж.граница предупреждение", "верх.граница предупреждение", "верх.граница авария",
            "ед. измерения", "Формула", "Обязательный", "Предварительное значение", "Точность (кол-во знаков после запятой)",
            "Варианты выбора (для параметров типа \"Выбор из списка\", указываются через запятую без пробелов)",
            "Генерация отклонения", "id типа ресурса")

    fun point(group: String, methodics: String, name: String, type: String, levels: List<Any?> = listOf(null, null, null, null),
                      formula: String? = null, obligatory: String = "да", variants: String? = null, alarm: String = "нет", resourceType: Any = "-") =
            listOf(group, methodics, name, type, 1.4) + levels + listOf("ед", formula, obligatory, null, 2, variants, alarm, resourceType)

    @Test
    fun importsMethodicsWithPointsOfEachType() {
        group("Лаборатория")
        sql("INSERT INTO resource_type (name, preparation_time, shelf_life) VALUES ('Весы', 0, 0)")
        // This id goes straight into column Q, while the default "-" there means no resource type.
        val resourceTypeId = jdbc.queryForObject("SELECT id FROM resource_type", Long::class.java)
        val exporter = import(DivisionRowProcessor::class.java, xlsx("Содержимое методики", header(),
                point("Лаборатория", "Контроль", "pH", "FLOAT", listOf(1, 2, 8, 9), alarm = "Да", resourceType = resourceTypeId),
                point("Лаборатория", "Контроль", "Цвет", "Выбор из списка", variants = "белый, жёлтый", obligatory = "нет"),
                point("Лаборатория", "Контроль", "Итог", "Число", formula = "<{pH}> * 2 + <{Цвет}>")))
        assertEquals(emptyList<String>(), messages(exporter))
        // H2 upper-cases unquoted aliases, so the map keys are PH and COLOR.
        val ids = jdbc.queryForMap("SELECT (SELECT id FROM point WHERE name = 'pH') ph, (SELECT id FROM point WHERE name = 'Цвет') color")
        // A new methodics gets a division_number equal to its own id.
        assertEquals(listOf("Контроль|Лаборатория|TRUE"),
                column("SELECT d.name || '|' || g.name || '|' || (d.division_number = d.id) FROM division d JOIN div_group g ON g.id = d.div_group_id"))
        // Worked values: order 1.4 is stored as 1, and pH keeps its outer levels 1 and 9 as action
        // levels while points without levels get 0.0. Число maps to FLOAT and Выбор из списка to
        // SINGLE_SELECTION, obligatory нет sets optional_to_fill, and the point names in the
        // formula are replaced by point ids.
        assertEquals(listOf("pH|FLOAT|1|TRUE|FALSE|1.0|9.0||Весы", "Итог|FLOAT|1|FALSE|FALSE|0.0|0.0|<{${ids["PH"]}}> * 2 + <{${ids["COLOR"]}}>|-",
                "Цвет|SINGLE_SELECTION|1|FALSE|TRUE|0.0|0.0||-"),
                column("SELECT p.name || '|' || p.point_type || '|' || p.order_in_division || '|' || p.alarm || '|' || p.optional_to_fill || '|' || " +
                        "p.lo_action_level || '|' || p.hi_action_level || '|' || p.groovy_formula || '|' || COALESCE(t.name, '-') " +
                        "FROM point p JOIN division d ON d.id = p.division_id LEFT JOIN resource_type t ON t.id = p.resource_type_id ORDER BY p.name"))
        // The variants are split at the comma, and the space after it is dropped.
        assertEquals(listOf("белый", "жёлтый"), column("SELECT s.name FROM point_parameters pp " +
                "JOIN parameter_string_parameters s ON s.id = pp.parameters_id ORDER BY s.name"))
    }

    @Test
    fun rejectsUnknownGroupsTakenNamesOtherGroupsAndBadValues() {
        group("Лаборатория")
        group("Склад")
        sql("INSERT INTO division (name, division_number, div_group_id) SELECT 'Старая', 0, id FROM div_group WHERE name = 'Лаборатория'")
        val exporter = import(DivisionRowProcessor::class.java, xlsx("Содержимое методики", header(),
                point("Цех", "Новая", "pH", "FLOAT"),
                point("Лаборатория", "Старая", "pH", "FLOAT"),
                point("Лаборатория", "Новая", "pH", "FLOAT"),
                point("Склад", "Новая", "Вес", "FLOAT"),
                point("Лаборатория", "Новая", "pH", "FLOAT"),
                point("Лаборатория", "Новая", "Масса", "Текст"),
                point("Лаборатория", "Новая", "Объём", "FLOAT", obligatory = "может быть"),
                point("Лаборатория", "Новая", "Плотность", "FLOAT", alarm = "да")))
        // There are seven messages for eight rows because sheet row 4 (Лаборатория, Новая, pH) is
        // valid. Sheet row 6 repeats its pH under Новая (C6), and sheet row 9 sets alarm да with
        // no levels, so it lacks F9.
        assertEquals(listOf("Нет групп с именем Цех A2",
                "Есть методика с именем Старая в группе Лаборатория B3",
                "Для подразделенияНовая выше уже была выбрана группа Лаборатория A5",
                "В методике два параметра с одинаковым именем pH  C6",
                "Невозможно определить тип точки по имени Текст  D7",
                "Значение должно быть или 'да' или 'нет' L8",
                "Отсутствует значение для ячейки F9"), messages(exporter))
        // Only the pre-inserted Старая remains, so the valid row was not stored either.
        assertEquals(1, count("division"))
    }
}
