/*
 * Maps a named storage place tied to one group; this class has no setters for either field.
 */
package ru.selreria.odgassist.model.resource;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.DivGroup;

/**
 * A named place in a group's storage.
 */
@Entity
public class ResourceStoragePosition {
    @Id
    @GeneratedValue
    private Long id;
    private String positionName;
    @ManyToOne
    private DivGroup divGroup;

    public String getPositionName() {
        return positionName;
    }

    public DivGroup getDivGroup() {
        return divGroup;
    }
}
