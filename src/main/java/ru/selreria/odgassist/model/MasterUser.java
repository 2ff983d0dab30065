package ru.selreria.odgassist.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A user of the system; accessedUser is the login that records made on its behalf carry.
 */
@Entity
public class MasterUser {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    private String accessedUser;

    public String getAccessedUser() {
        return accessedUser;
    }
}
