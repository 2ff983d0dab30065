/*
 * Maps a role with a generated id and a name that only a getter exposes.
 */
package ru.selreria.odgassist.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class MasterUserRole {
    @Id
    @GeneratedValue
    private Long id;
    private String name;

    public String getName() {
        return name;
    }
}
