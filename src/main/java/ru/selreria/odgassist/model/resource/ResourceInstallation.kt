/*
 * Maps one received item of a resource type with its dates, storage place, creating process,
 * measured value and labelling data. Every field except resourceType is nullable and defaults to
 * null, so JPA can build an empty instance and fill it.
 */
package ru.selreria.odgassist.model.resource

import java.util.Date
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.Id
import javax.persistence.ManyToOne
import javax.persistence.Temporal
import javax.persistence.TemporalType
import ru.selreria.odgassist.model.ProcessInstance

/**
 * One received piece of a resource type: equipment, a reagent or a solution.
 */
@Entity
class ResourceInstallation {
    @Id
    @GeneratedValue
    var id: Long? = null
    /**
     * Reading this before JPA or a caller sets it throws UninitializedPropertyAccessException.
     */
    @ManyToOne
    lateinit var resourceType: ResourceType
    /**
     * TemporalType.DATE stores only the day, so any time of day in the Date is dropped when saved.
     */
    @Temporal(TemporalType.DATE)
    var installationDate: Date? = null
    @Temporal(TemporalType.DATE)
    var actualityDate: Date? = null
    var fieldUser: String? = null
    var dimensions: String? = null
    var notes: String? = null
    @ManyToOne
    var resourceStoragePosition: ResourceStoragePosition? = null
    @ManyToOne
    var startedCreationProcessInstance: ProcessInstance? = null
    var currentValue: Double? = null
    var serialNumber: String? = null
    @Temporal(TemporalType.DATE)
    var nextQualificationDate: Date? = null
    var developer: String? = null
    var nameOfResource: String? = null
    var activeMaterial: Float? = null
    var waterComponent: Float? = null
}
