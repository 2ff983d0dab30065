/*
 * Tests the specification import and the specification metadata import on methodics built by
 * DivisionRowProcessor. Each specification row resolves a substance, its process stage, a
 * methodics with its group, a parameter with levels or a list choice, a role and a producer. The
 * parameters of one methodics in one specification version are grouped into a single division
 * reference, and the metadata rows then find that reference by specification name, version and
 * methodics. references() flattens each reference into its name, version, group and count of
 * reference values.
 */
package ru.jalrotix.xlsx_convertor

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import ru.DatabaseTest

class SpecificationImportTest : DatabaseTest() {
    private val header = listOf("Имя Спецификации", "Номер спецификации", "Версия спецификации", "Препарат/Вещество",
            "Стадия процесса", "Методика", "Параметр", "Тип параметра", "ниж.граница авария", "ниж.граница предупреждение",
            "верх.граница предупреждение", "верх.граница авария", "Параметр из списка", "Назначение роли по умолчанию", "Производитель")
    private val metadataHeader = listOf("Имя Спецификации", "Версия спецификации", "Методика", "Заголовок", "Основной текст")

    /**
     * row() fills columns A to O in this order: name, number 7, version, substance, stage,
     * methodics, parameter, an empty type, levels 1, 2, 8 and 9, the list choice in M, the role in
     * N and producer Фармзавод. The stage is typed in lower case, while the stored stage is
     * Смешивание.
     */
    private fun row(name: String, parameter: String, choice: String? = null, role: String = "", methodics: String = "Контроль\$Лаборатория",
                    mixture: String = "Аспирин", stage: String = "смешивание", version: Int = 1) =
            listOf(name, 7, version, mixture, stage, methodics, parameter, "", 1, 2, 8, 9, choice, role, "Фармзавод")

    private fun references() = column("SELECT s.name_of_specification || '|' || v.version_number || '|' || g.name || '|' || " +
            "(SELECT COUNT(*) FROM division_references_reference_value rv WHERE rv.division_references_id = r.id) FROM specification s " +
            "JOIN specification_version v ON v.specification_id = s.id JOIN specification_version_division_references vr ON vr.specification_version_id = v.id " +
            "JOIN division_references r ON r.id = vr.division_references_id JOIN division d ON d.id = r.division_id " +
            "JOIN div_group g ON g.id = d.div_group_id ORDER BY 1")

    /** Methodics "Контроль" in two groups, as the methodics import stores them, and the data that has no import. */
    @Before
    fun referenceData() {
        group("Лаборатория")
        group("Склад")
        sql("INSERT INTO master_user_role (name) VALUES ('Лаборант')")
        sql("INSERT INTO mixture (name) VALUES ('Аспирин')")
        sql("INSERT INTO tech_process_stage (stage_name, mixture_id) SELECT 'Смешивание', id FROM mixture")
        sql("INSERT INTO producer (name, mixture_id) SELECT 'Фармзавод', id FROM mixture")
        // Only header() and point() of this instance are used; none of its tests runs here.
        val methodics = DivisionRowProcessorTest()
        // Each group gets its own import, because a single import rejects a methodics name that
        // appears under a second group.
        for (group in listOf("Лаборатория", "Склад")) {
            import(DivisionRowProcessor::class.java, xlsx("Содержимое методики", methodics.header(),
                    methodics.point(group, "Контроль", "pH", "FLOAT"),
                    methodics.point(group, "Контроль", "Цвет", "SINGLE_SELECTION", variants = "белый,жёлтый")))
        }
    }

    /**
     * The choice is typed Белый, while the stored variant is белый.
     */
    private fun importSpecification() = import(SpecificationRowProcessor::class.java, xlsx("Содержимое спецификаций", header,
            row("С1", "pH", role = "Лаборант"), row("С1", "Цвет", choice = "Белый")))

    @Test
    fun importsAllParametersOfOneMethodicsIntoOneReference() {
        assertEquals(emptyList<String>(), messages(importSpecification()))
        // Number 7 and version 1 come back as 7.0 and 1.0 because sheet numbers are doubles; the
        // role from the pH row applies to the whole reference.
        assertEquals(listOf("С1|7.0|1.0|Аспирин|Смешивание|Фармзавод|Лаборатория|Лаборант"),
                column("SELECT s.name_of_specification || '|' || s.specification_number || '|' || v.version_number || '|' || " +
                        "m.name || '|' || t.stage_name || '|' || p.name || '|' || g.name || '|' || r.name FROM specification s " +
                        "JOIN specification_version v ON v.id = s.current_specification_id AND v.specification_id = s.id " +
                        "JOIN mixture m ON m.id = s.mixture_id JOIN tech_process_stage t ON t.id = s.tech_process_stage_id " +
                        "JOIN producer p ON p.id = s.producers_id JOIN specification_version_division_references vr ON vr.specification_version_id = v.id " +
                        "JOIN division_references dr ON dr.id = vr.division_references_id JOIN division d ON d.id = dr.division_id " +
                        "JOIN div_group g ON g.id = d.div_group_id JOIN master_user_role r ON r.id = dr.master_user_role_id"))
        // pH keeps all four levels and has no string, while Цвет has no levels and points at the
        // variant белый; CONCAT turns the nulls into empty fields.
        assertEquals(listOf("pH|1.0|2.0|8.0|9.0|-|TRUE", "Цвет|||||белый|TRUE"),
                column("SELECT CONCAT(p.name, '|', v.lo_level, '|', v.lo_warn_level, '|', v.hi_warn_level, '|', v.hi_level, '|', " +
                        "COALESCE(s.name, '-'), '|', v.used) FROM division_references_reference_value rv JOIN reference_value v ON v.id = rv.reference_value_id " +
                        "JOIN point p ON p.id = v.point_id LEFT JOIN parameter_string_parameters s ON s.id = v.parameter_value_id ORDER BY p.name"))
        assertEquals(1, count("division_references"))
    }

    @Test
    fun rowsReturningToAnEarlierSpecificationOrVersionGoToIt() {
        assertEquals(emptyList<String>(), messages(import(SpecificationRowProcessor::class.java, xlsx("Содержимое спецификаций", header,
                row("A", "pH"), row("B", "pH"), row("A", "pH", version = 2), row("A", "pH", methodics = "Контроль\$Склад")))))
        // Row three returns to A and adds version 2, and row four adds a second reference, for
        // Склад, to A version 1 instead of making a new specification.
        assertEquals(listOf("A|1.0|Лаборатория|1", "A|1.0|Склад|1", "A|2.0|Лаборатория|1", "B|1.0|Лаборатория|1"), references())
    }

    @Test
    fun rejectsASecondRoleTakenNamesAndUnknownReferences() {
        sql("INSERT INTO specification (name_of_specification) VALUES ('Старая')")
        val exporter = import(SpecificationRowProcessor::class.java, xlsx("Содержимое спецификаций", header,
                row("С1", "pH", role = "Лаборант"), row("С1", "Цвет", "белый", role = "Лаборант"),
                row("Старая", "pH"), row("С2", "pH", mixture = "Парацетамол"), row("С3", "pH", stage = "Сушка"),
                row("С4", "pH", methodics = "Нет"), row("С5", "pH", methodics = "Контроль"), row("С6", "Вес"),
                row("С7", "Цвет", "синий"), row("С8", "pH", role = "Директор")))
        // The message cells follow the columns: the repeated role at N3, even though it is the
        // same Лаборант; the taken name at A4; the substance at D5; the stage at E6; the methodics
        // at F7 and at F8, where no group is given; the parameter at G9; синий, which is not a
        // variant, at M10; and the unknown role at N11.
        assertEquals(listOf("Для одного элемента процесса Контроль может быть указана только одна роль N3",
                "Уже есть спецификация с таким именем A4",
                "Невозможно найти субстанцию с именем Парацетамол D5",
                "У субстанции Аспирин отсутствует стадия процесса Сушка E6",
                "Нет элемента процесса с имененем Нет F7",
                "Есть несколько методик с именем Контроль в группах Лаборатория, Склад F8",
                "У процесса с имененем Контроль нет параметра с именем Вес G9",
                "Нет выбранного значения для спецификации M10",
                "Нет роли с именем Директор N11"), messages(exporter))
        // Only the pre-inserted Старая is left, so the valid second row was not stored.
        assertEquals(1, count("specification"))
    }

    @Test
    fun importsSpecificationMetadataOntoTheReference() {
        importSpecification()
        // A name with a $ suffix still finds С1, and plain Контроль without a group is accepted
        // here.
        assertEquals(emptyList<String>(), messages(import(SpecificationMetadataRowProcessor::class.java,
                xlsx("Метаданные спецификаций", metadataHeader, listOf("С1\$x", 1, "Контроль", "Отбор", "Пробы")))))
        assertEquals(listOf("Контроль|Отбор|Пробы"), column("SELECT d.name || '|' || m.fast_name || '|' || m.value " +
                "FROM division_references_division_metadatas rm JOIN division_references r ON r.id = rm.division_references_id " +
                "JOIN division d ON d.id = r.division_id JOIN division_metadata m ON m.id = rm.division_metadatas_id"))
    }

    @Test
    fun metadataOfTwoSpecificationsWithOneMethodicsGoesToEach() {
        import(SpecificationRowProcessor::class.java, xlsx("Содержимое спецификаций", header, row("A", "pH"), row("B", "pH")))
        assertEquals(emptyList<String>(), messages(import(SpecificationMetadataRowProcessor::class.java, xlsx("Метаданные спецификаций",
                metadataHeader, listOf("A", 1, "Контроль", "ЗагА", "ТекстА"), listOf("B", 1, "Контроль", "ЗагБ", "ТекстБ")))))
        // Each specification has its own reference for the shared methodics, so each title lands
        // on its own specification's current version.
        assertEquals(listOf("A|ЗагА", "B|ЗагБ"), column("SELECT s.name_of_specification || '|' || m.fast_name FROM specification s " +
                "JOIN specification_version_division_references vr ON vr.specification_version_id = s.current_specification_id " +
                "JOIN division_references_division_metadatas rm ON rm.division_references_id = vr.division_references_id " +
                "JOIN division_metadata m ON m.id = rm.division_metadatas_id ORDER BY 1"))
    }

    @Test
    fun rejectsMetadataOfUnknownSpecificationsVersionsAndMethodics() {
        importSpecification()
        val exporter = import(SpecificationMetadataRowProcessor::class.java, xlsx("Метаданные спецификаций", metadataHeader,
                listOf("С9", 1, "Контроль", "О", "П"), listOf("С1", 2, "Контроль", "О", "П"), listOf("С1", 1, "Вес", "О", "П")))
        // The version cell 2 is shown as 2.0, and Вес is not a methodics of version 1.0 of С1.
        assertEquals(listOf("Отсутствует спецификация С9 A2", "В системе нет версии 2.0 спецификации С1 A3",
                "В системе нет настроек методики Вес для версии 1.0 спецификации С1 A4"), messages(exporter))
        assertEquals(0, count("division_metadata"))
    }
}
