/*
 * Tests the equipment, reagent and solution installation imports, which share the six columns in
 * base and add their own columns after them. The setup gives each group one storage position and
 * creates two Лаборатория types, of which only Буфер has a creation process template.
 * installations() reads the shared columns and the position name of each installation and appends
 * the extra columns a test passes.
 */
package ru.jalrotix.xlsx_convertor

import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import ru.DatabaseTest

class ResourceInstallationImportTest : DatabaseTest() {
    private val base = listOf("Имя типа ресурса", "Дата приёмки", "Дата конца срока годности", "Ед.изм", "Позиция на складе", "Примечание")
    /**
     * GregorianCalendar counts months from zero, so this is 10 January 2024; it goes in as a real
     * date cell, while the other rows type their dates as dd.MM.yyyy text.
     */
    private val taken = GregorianCalendar(2024, 0, 10).time

    @Before
    fun referenceData() {
        group("Лаборатория")
        group("Склад")
        sql("INSERT INTO process_template (name) VALUES ('Приготовление')")
        sql("INSERT INTO resource_storage_position (position_name, div_group_id) SELECT 'Шкаф', id FROM div_group WHERE name = 'Лаборатория'")
        sql("INSERT INTO resource_storage_position (position_name, div_group_id) SELECT 'Полка', id FROM div_group WHERE name = 'Склад'")
        sql("INSERT INTO resource_type (name, div_group_id, preparation_time, shelf_life, process_template_for_creation_registration_id) " +
                "SELECT 'Буфер', g.id, 0, 0, p.id FROM div_group g, process_template p WHERE g.name = 'Лаборатория'")
        sql("INSERT INTO resource_type (name, div_group_id, preparation_time, shelf_life) SELECT 'Весы', id, 0, 0 FROM div_group WHERE name = 'Лаборатория'")
    }

    private fun installations(columns: String) = column("SELECT i.installation_date || '|' || i.actuality_date || '|' || i.field_user || '|' || " +
            "i.dimensions || '|' || i.notes || '|' || p.position_name || '|' || $columns FROM resource_installation i " +
            "JOIN resource_storage_position p ON p.id = i.resource_storage_position_id")

    @Test
    fun importsEquipment() {
        val exporter = import(EquipmentResourceInstallationRowProcessor::class.java, xlsx("Оборудование",
                base + listOf("Заводской номер", "Дата следующей квалификации", "Название оборудования", "Производитель"),
                listOf("Весы", taken, "10.01.2030", "шт", "Шкаф", "новые", "SN-1", "01.02.2025", "Весы ВЛ", "Завод")))
        assertEquals(emptyList<String>(), messages(exporter))
        // field_user is the kept system user, and the text 01.02.2025 becomes 2025-02-01.
        assertEquals(listOf("2024-01-10|2030-01-10|system|шт|новые|Шкаф|SN-1|2025-02-01|Весы ВЛ|Завод"),
                installations("i.serial_number || '|' || i.next_qualification_date || '|' || i.name_of_resource || '|' || i.developer"))
    }

    @Test
    fun importsReagents() {
        val exporter = import(SubstanceResourceInstallationRowProcessor::class.java, xlsx("Реактивы",
                base + listOf("Производитель", "Наименование", "Колич. Содержание, %", "Содержание влаги, %", "Начальное значение", "Серийный номер"),
                listOf("Весы", "10.01.2024", "10.01.2026", "кг", "Шкаф", "-", "Химзавод", "NaCl", 99.5, 0.5, 10, "L-7")))
        assertEquals(emptyList<String>(), messages(exporter))
        // The percentages 99.5 and 0.5 are stored as the fractions 0.995 and 0.005; ROUND keeps
        // floating-point noise out of the string.
        assertEquals(listOf("2024-01-10|2026-01-10|system|кг|-|Шкаф|Химзавод|NaCl|10.0|0.995|0.005|L-7"),
                installations("i.developer || '|' || i.name_of_resource || '|' || i.current_value || '|' || " +
                        "ROUND(i.active_material, 3) || '|' || ROUND(i.water_component, 3) || '|' || i.serial_number"))
    }

    @Test
    fun importsSolutionsAndStartsTheCreationProcess() {
        val exporter = import(CreatedResourceInstallationRowProcessor::class.java, xlsx("Растворы", base + "Количество",
                listOf("Буфер", "10.01.2024", "11.01.2024", "мл", "Шкаф", "-", 500)))
        assertEquals(emptyList<String>(), messages(exporter))
        // A solution also starts an instance of its type's creation process, Приготовление, owned
        // by the system user, and the quantity 500 becomes current_value 500.0.
        assertEquals(listOf("2024-01-10|2024-01-11|system|мл|-|Шкаф|500.0|Приготовление|system"),
                installations("i.current_value || '|' || (SELECT t.name || '|' || u.name FROM process_instance s " +
                        "JOIN process_template t ON t.id = s.process_template_id JOIN master_user u ON u.id = s.master_user_id " +
                        "WHERE s.id = i.started_creation_process_instance_id)"))
    }

    @Test
    fun rejectsUnknownTypesPositionsOfOtherGroupsBadDatesAndMissingValues() {
        val exporter = import(CreatedResourceInstallationRowProcessor::class.java, xlsx("Растворы", base + "Количество",
                listOf("Кислота", "10.01.2024", "11.01.2024", "мл", "Шкаф", "-", 1),
                listOf("Буфер", "10.01.2024", "11.01.2024", "мл", "Полка", "-", 1),
                listOf("Буфер", "2024-01-10", "11.01.2024", "мл", "Шкаф", "-", 1),
                listOf("Буфер", "10.01.2024", "11.01.2024", "мл", "Шкаф", "-", null)))
        // Полка belongs to Склад while Буфер is a Лаборатория type, so the position is refused at
        // E3. The dash-separated date fails at B4, and the missing quantity fails at G5.
        assertEquals(listOf("Отсутствует тип ресурса Кислота A2",
                "Отсутствуют позиции для хранения Полка в группе Лаборатория E3",
                "Неверный формат даты формат должен был dd.MM.yyyy B4",
                "Отсутствует значение для ячейки G5"), messages(exporter))
        // No installation is stored and no creation process is started.
        assertEquals(0, count("resource_installation") + count("process_instance"))
    }
}
