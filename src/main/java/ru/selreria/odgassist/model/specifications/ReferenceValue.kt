package ru.selreria.odgassist.model.specifications

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.ManyToOne
import ru.selreria.odgassist.model.ParameterStringParameters
import ru.selreria.odgassist.model.Point

/**
 * The reference of one parameter: four limits for a number, the chosen variant for a selection.
 */
@Entity
class ReferenceValue(
        @ManyToOne
        var point: Point? = null
) {
    @Id
    @GeneratedValue
    var id: Long? = null
    var loLevel: Double? = null
    var loWarnLevel: Double? = null
    var hiWarnLevel: Double? = null
    var hiLevel: Double? = null
    @ManyToOne
    var parameterValue: ParameterStringParameters? = null
    var used: Boolean = false
}
