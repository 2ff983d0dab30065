/*
 * Maps one resource property of a methodics, by name, to the resource types allowed for it. The
 * division link is owned here, and Division has no list for it, so
 * DivisionResourcePropertiesRepository.findByDivision finds the properties of a methodics.
 */
package ru.selreria.odgassist.model.resource;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.Division;

/**
 * A resource property of a methodics, named by its pseudonym, with the resource types it accepts.
 */
@Entity
public class DivisionResourceProperties {
    @Id
    @GeneratedValue
    private Long id;
    @ManyToOne
    private Division division;
    private String resourcePropertyName;
    /**
     * A join table holds the types, so one type can be allowed for many properties.
     */
    @ManyToMany
    private List<ResourceType> possibleTypes = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
    }

    public String getResourcePropertyName() {
        return resourcePropertyName;
    }

    public void setResourcePropertyName(String resourcePropertyName) {
        this.resourcePropertyName = resourcePropertyName;
    }

    public List<ResourceType> getPossibleTypes() {
        return possibleTypes;
    }
}
