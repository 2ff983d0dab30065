/*
 * Maps a methodics with its number, group, parameters, history entries and metadata texts. The
 * group field is the owning side that DivGroup.addAsChild sets. Points and history are inverse
 * lists filled from Point.division and DivisionHistory.division, while metadata uses a join table
 * of its own. toString returns the name for display.
 */
package ru.selreria.odgassist.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

/**
 * A methodics: its parameters (points), group, history and metadata. Two stored copies are equal
 * by id; a division not yet stored is equal to any division of the same name.
 */
@Entity
public class Division {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    private int divisionNumber;
    @ManyToOne
    private DivGroup divGroup;
    @OneToMany(mappedBy = "division")
    private List<Point> points = new ArrayList<>();
    @OneToMany(mappedBy = "division")
    private List<DivisionHistory> divisionHistory = new ArrayList<>();
    @ManyToMany
    private List<DivisionMetadata> divisionMetadatas = new ArrayList<>();

    /**
     * Protected no-argument constructor, which JPA uses to build loaded rows.
     */
    protected Division() {
    }

    public Division(String name, int divisionNumber) {
        this.name = name;
        this.divisionNumber = divisionNumber;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setDivisionNumber(int divisionNumber) {
        this.divisionNumber = divisionNumber;
    }

    public DivGroup getDivGroup() {
        return divGroup;
    }

    public void setDivGroup(DivGroup divGroup) {
        this.divGroup = divGroup;
    }

    public List<Point> getPoints() {
        return points;
    }

    public List<DivisionHistory> getDivisionHistory() {
        return divisionHistory;
    }

    public List<DivisionMetadata> getDivisionMetadatas() {
        return divisionMetadatas;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Division)) return false;
        Division other = (Division) o;
        // Ids decide only when both are set; otherwise names decide. For example, an unsaved "pH"
        // equals a stored "pH" with id 5, while stored ids 5 and 6 differ even when both names are
        // "pH".
        return id != null && other.id != null ? id.equals(other.id) : Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        // The hash uses only the name, which has no setter. Assigning an id on save therefore does
        // not move a division to another hash bucket, and name-equal divisions always hash alike.
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
