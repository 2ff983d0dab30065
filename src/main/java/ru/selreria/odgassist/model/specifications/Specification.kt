/*
 * Maps a specification of a mixture at a process stage with a producer, its versions and the
 * version currently in force. Equality and hash use only name and number, so an unsaved
 * specification matches a stored one with the same pair.
 */
package ru.selreria.odgassist.model.specifications

import java.util.Objects
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.ManyToOne
import javax.persistence.OneToMany
import ru.od.print_control.model.Mixture
import ru.od.print_control.model.Producer
import ru.od.print_control.model.TechProcessStage

/**
 * A specification of a mixture with its versions. Equal when name and number are.
 */
@Entity
class Specification(
        var nameOfSpecification: String? = null,
        var specificationNumber: String? = null
) {
    @Id
    @GeneratedValue
    var id: Long? = null
    @ManyToOne
    var mixture: Mixture? = null
    @ManyToOne
    var techProcessStage: TechProcessStage? = null
    @ManyToOne
    var producers: Producer? = null
    /**
     * Inverse of SpecificationVersion.specification; adding a version only to this list stores
     * nothing.
     */
    @OneToMany(mappedBy = "specification")
    var listOfSpecifications: MutableList<SpecificationVersion>? = mutableListOf()
    /**
     * A separate many-to-one link; nothing checks that it is one of listOfSpecifications.
     */
    @ManyToOne
    var currentSpecification: SpecificationVersion? = null

    override fun equals(other: Any?) = other is Specification &&
            other.nameOfSpecification == nameOfSpecification && other.specificationNumber == specificationNumber

    override fun hashCode() = Objects.hash(nameOfSpecification, specificationNumber)
}
