/*
 * Maps a group that owns divisions. Equality and hash use only the id, and toString returns the
 * name so a group can be shown directly in a list.
 */
package ru.selreria.odgassist.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;

/**
 * A group of divisions (methodics). Copies loaded separately are equal when they share the id.
 */
@Entity
public class DivGroup {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    @OneToMany(mappedBy = "divGroup")
    private List<Division> divisions = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Division> getDivisions() {
        return divisions;
    }

    /**
     * Only the division's group field is stored, because the list is the inverse side mapped by
     * Division.divGroup; adding to the list keeps this in-memory copy in step.
     */
    public void addAsChild(Division division) {
        division.setDivGroup(this);
        divisions.add(division);
    }

    @Override
    public boolean equals(Object o) {
        // A group with a null id, not yet saved, equals only itself.
        return this == o || o instanceof DivGroup && id != null && id.equals(((DivGroup) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return name;
    }
}
