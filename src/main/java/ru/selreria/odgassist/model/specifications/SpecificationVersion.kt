package ru.selreria.odgassist.model.specifications

import java.util.Objects
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.ManyToMany
import javax.persistence.ManyToOne

/**
 * A numbered version of a specification with the methodics it refers to. Equal for the same
 * specification and number.
 */
@Entity
class SpecificationVersion(
        @Id
        @GeneratedValue
        var id: Long? = null,
        @ManyToOne
        var specification: Specification? = null,
        var versionNumber: String? = null
) {
    @ManyToMany
    var divisionReferences: MutableList<DivisionReferences> = mutableListOf()

    override fun equals(other: Any?) = other is SpecificationVersion &&
            other.specification == specification && other.versionNumber == versionNumber

    override fun hashCode() = Objects.hash(specification, versionNumber)
}
