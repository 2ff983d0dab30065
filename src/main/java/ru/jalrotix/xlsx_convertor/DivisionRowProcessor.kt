/*
 * Turns each row of the "Содержимое методики" sheet into a new Point inside a new Division,
 * attached to a DivGroup that must already exist, and saves the result later. A caller passes the
 * header map to setHeader, calls checkHeader, feeds rows to processRow and finally calls persist;
 * clear resets the collected divisions between imports. processRow writes nothing to the database:
 * it collects divisions in createdDivisions and division-to-group pairs in divisionToGroupMap.
 * persist saves them in a fixed order: selection variants, points, divisions, then point and group
 * links, then formulas rewritten with saved point ids, then division numbers taken from their ids.
 */
package ru.jalrotix.xlsx_convertor

import java.util.regex.Pattern

import org.apache.poi.xssf.usermodel.XSSFRow
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.context.annotation.Scope

import ru.selreria.odgassist.model.DivGroup
import ru.selreria.odgassist.model.Division
import ru.selreria.odgassist.model.ParameterStringParameters
import ru.selreria.odgassist.model.Point
import ru.selreria.odgassist.model.PointType
import ru.selreria.odgassist.model.resource.ResourceType
import ru.selreria.odgassist.service.DefaultService
import ru.selreria.odgassist.service.spring_implementation.repository.DivGroupRepository
import ru.selreria.odgassist.service.spring_implementation.repository.DivisionRepository
import ru.selreria.odgassist.service.spring_implementation.repository.ParameterStringParametersRepository
import ru.selreria.odgassist.service.spring_implementation.repository.PointRepository
import com.vaadin.spring.annotation.SpringComponent

/**
 * Обработчик строк "Содержимое методики"
 * DivisionRowProcessor предназначен для формирования методик по строкам таблицы
 */
@SpringComponent
@Scope("prototype")
class DivisionRowProcessor @Autowired constructor(val divGroupRepository: DivGroupRepository,
                                                  val pointRepository: PointRepository,
                                                  val divisionRepository: DivisionRepository,
                                                  val parametersRepository: ParameterStringParametersRepository) : RowProcessor {
    /**
     * Header texts of the sheet's columns; each is a key into columnMap, and checkHeader requires
     * every one of them.
     */
    private val groupNameSign = "Группа"
    private val methodicsNameSign = "Имя методики"
    private val parameterNameSign = "Имя параметра"
    private val parameterTypeSign = "Тип параметра"
    private val positionSign = "Порядковый номер"
    private val loAlarmSign = "ниж.граница авария"
    private val loWarnSign = "ниж.граница предупреждение"
    private val hiWarnSign = "верх.граница предупреждение"
    private val hiAlarmSign = "верх.граница авария"
    private val dimensSign = "ед. измерения"
    private val formulaSign = "Формула"
    private val obligatorySign = "Обязательный"
    private val predefinedValueSign = "Предварительное значение"
    private val precisionSign = "Точность (кол-во знаков после запятой)"
    private val selectionVariantsSign = "Варианты выбора (для параметров типа \"Выбор из списка\", указываются через запятую без пробелов)"
    private val deviationGenerationSign = "Генерация отклонения"
    private val resourceTypeIdSign = "id типа ресурса"

    /**
     * Division that the current row is added to; processRow reassigns it on every data row and
     * leaves it set afterwards.
     */
    var division: Division? = null
    /**
     * Divisions built during this import, in the order first seen; persist saves only these, and
     * each is unique by name plus group.
     */
    private val createdDivisions = mutableListOf<Division>()
    /**
     * Pairs each created division with its group; lookups rely on Division's equals and hashCode.
     */
    private val divisionToGroupMap = mutableMapOf<Division, DivGroup>()

    override val sheetName: String = "Содержимое методики"

    /**
     * Only the collected divisions and pairs are reset; columnMap and division keep their last
     * values.
     */
    override fun clear() {
        createdDivisions.clear()
        divisionToGroupMap.clear()
    }


    /**
     * Maps header text to column index; the sign constants are looked up in it, so setHeader must
     * be called before rows are read.
     */
    override var columnMap: Map<String, Int> = HashMap()

    override fun setHeader(columnMap: Map<String, Int>) {
        this.columnMap = columnMap
    }

    /**
     * Проверка наличия всех возможных колонок в таблице
     */
    override fun checkHeader() {
        // Throws on the first missing header, so the message names one column even when several
        // are absent; extra columns are accepted.
        listOf(groupNameSign, methodicsNameSign, parameterNameSign, parameterTypeSign, positionSign,
                loAlarmSign, loWarnSign, hiWarnSign, hiAlarmSign, dimensSign, formulaSign, obligatorySign, predefinedValueSign,
                precisionSign, selectionVariantsSign, deviationGenerationSign, resourceTypeIdSign).forEach {
            if (!columnMap.keys.contains(it))
                throw RuntimeException("Не хватает колонки $it")
        }
    }

    /**
     * Обработка строки таблицы. Каждая строка - это новая точка (параметр) методики
     */
    override fun processRow(row: XSSFRow) {
        // The methodology name is trimmed, but the group cell below is compared without trimming.
        val methodName = getCellValue(row, methodicsNameSign).trim()
        //если в колонке группы стоит имя самой колонки (строка заголовка) - пропускаем строку
        if (getCellValue(row, groupNameSign) == groupNameSign)
            return
        val groupNameFull = getCellValue(row, groupNameSign)
        // Text from the first "$" on is dropped before the lookup, e.g. "A$2" looks up "A"; a cell
        // without "$" is used whole.
        val groupName = groupNameFull.split("$")[0]
        val groupByName = divGroupRepository.findByName(groupName)
        // Exactly one group with this name is required; none or several end the import with an
        // error on the group cell.
        if (groupByName.size == 1) {
            val divGroup = groupByName.first()
            val divisions = divGroup.divisions
            //получить подразделение по имени
            division = divisions.firstOrNull { it.name == methodName }
            // Only divisions already stored under the group are checked; a match means the
            // methodology exists and the import stops.
            if (division != null) {
                throw SpreadSheetCellParseException(getCell(row, methodicsNameSign),
                        "Есть методика с именем $methodName в группе $groupName")
            }
            //или создать новое
            val div = Division(methodName, 0)
            // Rows with the same methodology name and group share one Division; a new one is kept
            // only if no created division has this name in this group, so one name in two groups
            // yields two divisions.
            val sameName = createdDivisions.filter { it.name == methodName }
            if (!sameName.any { it.divGroup == divGroup }) {
                div.divGroup = divGroup
                createdDivisions.add(div)
                division = div
                //Если обрабатывается та же методика что и в предыдущих строках, но с другой группой - прервать импорт
                if (divisionToGroupMap.containsKey(div)) {
                    val name = divisionToGroupMap[div]!!.name
                    if (name != groupName)
                        throw SpreadSheetCellParseException(getCell(row, groupNameSign),
                                "Для подразделения" + methodName +
                                        " выше уже была выбрана группа " + name)
                }
                //Добавить пару методика:группа в мап
                divisionToGroupMap[div] = divGroup
            }
            // The division is looked up again so that this and later rows add points to the single
            // object kept in createdDivisions.
            division = createdDivisions.first { it.name == methodName && it.divGroup == divGroup }
            //получить имя точки
            val pointName = getCellValue(row, parameterNameSign)
            //если в методике подразделения уже есть точка с таким именем - прервать импорт
            val points = division!!.points
            // Point names must be unique within a division among the rows imported so far.
            if (points.filter { it.name == pointName }.any()) {
                throw SpreadSheetCellParseException(getCell(row, parameterNameSign),
                        "В методике два параметра с одинаковым именем $pointName ")
            }
            //создать точку
            val point = Point(0, 0, pointName)
            //и установить в ней поля
            val pointTypeName = getCellValue(row, parameterTypeSign)
            // The cell is matched against enum constant names first, then against toString, so
            // either spelling is accepted; no match aborts.
            var pointType: PointType? = PointType.values().find { it.name == pointTypeName }
            if (pointType == null)
                pointType = PointType.values().find { it.toString() == pointTypeName }
            if (pointType == null)
                throw SpreadSheetCellParseException(getCell(row, parameterTypeSign),
                        "Невозможно определить тип точки по имени $pointTypeName ")
            point.setPointType(pointType)
            // isAlarm is set before the type-specific step because processFloatParameters uses it
            // to choose how the limits are read.
            point.isAlarm = processStringValueToBoolean(getCellValue(row, deviationGenerationSign), row, deviationGenerationSign)
            // Types other than FLOAT and the two selection types get neither limits nor variants.
            if (pointType == PointType.FLOAT) {
                processFloatParameters(point, row)
            } else if (pointType == PointType.SINGLE_SELECTION || pointType == PointType.MULTIPLE_SELECTION)
                processSelectionParameters(point, row)
            // The position is rounded to the nearest whole number: 2.4 gives 2 and 2.5 gives 3.
            point.orderInDivision = Math.round(getFloatValueWithException(row, positionSign)).toInt()
            point.groovyFormula = getCellValueOptional(row, formulaSign)
            // optionalToFill is the negation of the obligatory cell, so a true obligatory value
            // gives a point that must be filled.
            point.setOptionalToFill(!processStringValueToBoolean(getCellValue(row, obligatorySign), row, obligatorySign))
            val resourceTypeCellValue = getCellValue(row, resourceTypeIdSign)
            point.setResourceType(getResourceType(resourceTypeCellValue))
            division!!.points.add(point)
            // Reassigns the group the division already got when it was created.
            division!!.divGroup = divGroup
        } else if (groupByName.size > 1) {
            throw SpreadSheetCellParseException(getCell(row, groupNameSign),
                    "Есть несколько групп с именем $groupName")
        } else {
            // Groups are never created by this import; an unknown name stops it.
            throw SpreadSheetCellParseException(getCell(row, groupNameSign),
                    "Нет групп с именем $groupName")
        }

    }

    /**
     * Определение типа ресурса, который используется точкой
     */
    private fun getResourceType(resourceTypeId: String?): ResourceType? {
        // Returns null for a null cell and also when parsing or the service lookup throws, because
        // every exception is swallowed below.
        var resourceType: ResourceType? = null
        if (resourceTypeId == null) {
            return null
        }
        try {
            // A value such as "12.0" is cut at the first dot to "12" before it is parsed as a
            // Long.
            var s = if (resourceTypeId.contains("."))
                resourceTypeId.substring(0, resourceTypeId.indexOf("."))
            else resourceTypeId
            resourceType = DefaultService.getResourceManagementService().getResourceType(s.toLong())
        } catch (ex: Exception) {
            //некорректный id - тип ресурса не определён
        }

        return resourceType
    }

    /**
     * Обработка параметров точки типа Выбор из списка
     */
    private fun processSelectionParameters(point: Point, row: XSSFRow) {
        val parametersString = getCellValue(row, selectionVariantsSign)
        // Variants are split on commas, trimmed and added in cell order, with no check for
        // duplicates.
        val parameters = parametersString
                .split(",")
                .map { it.trim() }
        for (s in parameters) {
            val element = ParameterStringParameters()
            element.name = s
            point.parameters.add(element)
        }
    }

    /**
     * Обработка параметров точки типа Число с плавающей точкой
     */
    private fun processFloatParameters(point: Point, row: XSSFRow) {
        // Precision is rounded the same way as the position: 1.6 gives 2.
        point.setPrecision(Math.round(getFloatValueWithException(row, precisionSign)).toInt())
        // The strict reader is used for all four limits only when deviation generation is on;
        // otherwise the optional reader is used.
        if (point.isAlarm) {
            point.setLoActionLevel(getFloatValueWithException(row, loAlarmSign))
            point.setLoWarningLevel(getFloatValueWithException(row, loWarnSign))
            point.setHiWarningLevel(getFloatValueWithException(row, hiWarnSign))
            point.setHiActionLevel(getFloatValueWithException(row, hiAlarmSign))
        } else {
            point.setLoActionLevel(getFloatValueOptionalWithException(row, loAlarmSign))
            point.setLoWarningLevel(getFloatValueOptionalWithException(row, loWarnSign))
            point.setHiWarningLevel(getFloatValueOptionalWithException(row, hiWarnSign))
            point.setHiActionLevel(getFloatValueOptionalWithException(row, hiAlarmSign))
        }
        point.setDimensions(getCellValueOptional(row, dimensSign))
    }

    /**
     * Загрузка данных в сервис
     */
    override fun persist() {
        //сначала сохранить все варианты ответов
        for (createdDivision in createdDivisions) {
            // Variants are saved first so they exist before the points that hold them are saved.
            for (point in createdDivision.points) {
                for (parameter in point.parameters) {
                    parametersRepository.saveAndFlush(parameter)
                }
            }
        }
        for (createdDivision in createdDivisions) {
            for (point in createdDivision.points) {
                pointRepository.saveAndFlush(point)
            }
        }
        for (createdDivision in createdDivisions) {
            divisionRepository.saveAndFlush(createdDivision)
        }
        // Points were saved before their division had an id; now each is linked to its division
        // and saved again.
        for (division in createdDivisions) {
            for (point in division.points) {
                point.division = division
            }
            for (point in division.points) {
                pointRepository.saveAndFlush(point)
            }
        }
        // For every pair whose division name equals this division's, the group is reloaded by id,
        // the division is attached as its child and both are saved.
        for (division in createdDivisions) {
            divisionToGroupMap.forEach { mappedDivision, mappedGroup ->
                if (mappedDivision.name == division.name) {
                    val divGroup = divGroupRepository.findOne(mappedGroup.id)
                    divGroup.addAsChild(division)
                    divGroupRepository.save(divGroup)
                    divisionRepository.save(division)
                }
            }
        }
        //Загрузить в базу
        for (division in createdDivisions) {
            // Runs only after all saves, because the rewrite needs the ids the database assigned
            // to points.
            changeFormulasToIds(division.points)
        }
        for (division in createdDivisions) {
            // Each division's number becomes its own database id, which exists only after the
            // saves above.
            division.setDivisionNumber(division.id.toInt())
            divisionRepository.saveAndFlush(division)
        }
        for (division in createdDivisions) {
            // Final save of all points, including formulas changed by changeFormulasToIds.
            pointRepository.save(division.points)
        }
    }

    /**
     * Замена имён параметров в формулах точек на их идентификаторы
     */
    private fun changeFormulasToIds(points: List<Point>) {
//        Имена параметров уникальны в подразделении
        val addedPointMapInDivision = HashMap<String, Long>()
        for (pt in points) {
            // Names are unique within a division because processRow rejects duplicates, so no
            // entry is overwritten.
            addedPointMapInDivision[pt.name] = pt.id
        }
//        получаем все формулы и заменяем в них имена параметров на идентификаторы
        points.filter { !it.groovyFormula.isNullOrEmpty() }
                .forEach { point ->
                    var groovy = point.groovyFormula!!
                    addedPointMapInDivision.keys.forEach {
                        // With a point "T1" whose id is 42, "<{T1}>*2" becomes "<{42}>*2";
                        // Pattern.quote makes the braces match literally.
                        val formulaKey = String.format("<{%s}>", it)
                        groovy = groovy.replace(Pattern.quote(formulaKey).toRegex(), String.format("<{%d}>", addedPointMapInDivision[it]))
                        point.groovyFormula = groovy
                    }
                    // Only points with a non-empty formula are saved here.
                    pointRepository.save(point)
                }
    }

    /**
     * A fixed label for this processor.
     */
    override fun toString(): String {
        return "Добавление методик"
    }

    companion object {
        /**
         * Same value as the instance sheetName, readable without creating this prototype-scoped
         * bean.
         */
        const val sheetName = "Содержимое методики"
    }
}
