/*
 * Maps a named variant that Point lists through a join table and ReferenceValue picks as its
 * parameterValue. The name can be edited, and toString returns it so a variant can be listed
 * directly.
 */
package ru.selreria.odgassist.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * One selection variant of a point.
 */
@Entity
public class ParameterStringParameters {
    @Id
    @GeneratedValue
    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
