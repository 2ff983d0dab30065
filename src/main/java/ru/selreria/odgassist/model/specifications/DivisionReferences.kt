/*
 * Maps the settings of one methodics in a specification version: role, reference values per
 * parameter, chosen metadata and a history flag. Equality and hash use only the division, so two
 * references to the same methodics match whatever their settings.
 */
package ru.selreria.odgassist.model.specifications

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne
import ru.selreria.odgassist.model.Division
import ru.selreria.odgassist.model.DivisionMetadata
import ru.selreria.odgassist.model.MasterUserRole

/**
 * The settings of one methodics in a specification version. Equal when they name the same
 * methodics.
 */
@Entity
class DivisionReferences(
        @ManyToOne
        var division: Division? = null,
        var divisionHistory: Boolean? = null
) {
    @Id
    @GeneratedValue
    var id: Long? = null
    @ManyToOne
    var masterUserRole: MasterUserRole? = null
    @ManyToMany
    var referenceValue: MutableList<ReferenceValue> = mutableListOf()
    @ManyToMany
    var divisionMetadatas: MutableList<DivisionMetadata>? = mutableListOf()

    /**
     * Relies on Division.equals and its id-or-name rule; two references whose divisions are both
     * null are equal.
     */
    override fun equals(other: Any?) = other is DivisionReferences && other.division == division

    /**
     * Kotlin's hashCode on a null division gives 0.
     */
    override fun hashCode() = division.hashCode()
}
