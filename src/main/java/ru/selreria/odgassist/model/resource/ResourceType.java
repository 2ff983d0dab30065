/*
 * Maps a kind of resource owned by a group: preparation time and shelf life, supertype, a template
 * for registering new items, a linked methodics and instruction text. Each duration is kept twice,
 * as a long and as an hours string, and the setters update each separately, so nothing here
 * converts one into the other. Equality and hash use only the id.
 */
package ru.selreria.odgassist.model.resource;

import java.util.Objects;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.DivGroup;
import ru.selreria.odgassist.model.Division;
import ru.selreria.odgassist.model.ProcessTemplate;

/**
 * A kind of resource of a group; shelfLife is in milliseconds. Equal by id.
 */
@Entity
public class ResourceType {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    @ManyToOne
    private DivGroup divGroup;
    /**
     * Primitive longs, so an unset duration reads as 0.
     */
    private long preparationTime;
    private String preparationTimeHours;
    /**
     * Holds milliseconds. For example, a 24-hour shelf life is 24 * 3600 * 1000 = 86400000, while
     * shelfLifeHours keeps whatever text its setter received.
     */
    private long shelfLife;
    private String shelfLifeHours;
    /**
     * Stored by constant name, for example EQUIPMENT, so reordering ResourceSupertype leaves
     * stored rows valid.
     */
    @Enumerated(EnumType.STRING)
    private ResourceSupertype resourceSupertype;
    @ManyToOne
    private ProcessTemplate processTemplateForCreationRegistration;
    @ManyToOne
    private Division specifiedDivision;
    /**
     * Unlike the other fields, this one has no setter in this class.
     */
    private String instructionsText;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DivGroup getDivGroup() {
        return divGroup;
    }

    public void setDivGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
    }

    public long getPreparationTime() {
        return preparationTime;
    }

    public void setPreparationTime(long preparationTime) {
        this.preparationTime = preparationTime;
    }

    public String getPreparationTimeHours() {
        return preparationTimeHours;
    }

    public void setPreparationTimeHours(String preparationTimeHours) {
        this.preparationTimeHours = preparationTimeHours;
    }

    public long getShelfLife() {
        return shelfLife;
    }

    public void setShelfLife(long shelfLife) {
        this.shelfLife = shelfLife;
    }

    public String getShelfLifeHours() {
        return shelfLifeHours;
    }

    public void setShelfLifeHours(String shelfLifeHours) {
        this.shelfLifeHours = shelfLifeHours;
    }

    public ResourceSupertype getResourceSupertype() {
        return resourceSupertype;
    }

    public void setResourceSupertype(ResourceSupertype resourceSupertype) {
        this.resourceSupertype = resourceSupertype;
    }

    public ProcessTemplate getProcessTemplateForCreationRegistration() {
        return processTemplateForCreationRegistration;
    }

    public void setProcessTemplateForCreationRegistration(ProcessTemplate processTemplate) {
        this.processTemplateForCreationRegistration = processTemplate;
    }

    public Division getSpecifiedDivision() {
        return specifiedDivision;
    }

    public void setSpecifiedDivision(Division specifiedDivision) {
        this.specifiedDivision = specifiedDivision;
    }

    public String getInstructionsText() {
        return instructionsText;
    }

    @Override
    public boolean equals(Object o) {
        // A type with a null id equals only itself, so two unsaved types both named "Buffer" are
        // not equal.
        return this == o || o instanceof ResourceType && id != null && id.equals(((ResourceType) o).id);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null id, so all unsaved types share one bucket.
        return Objects.hashCode(id);
    }
}
