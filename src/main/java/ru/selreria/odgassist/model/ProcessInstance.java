/*
 * Records that a user started a process from a template. ProcessManagementService builds and saves
 * it, and both links are set once by the public constructor with no getters here.
 */
package ru.selreria.odgassist.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A process started from a template by a master user.
 */
@Entity
public class ProcessInstance {
    @Id
    @GeneratedValue
    private Long id;
    @ManyToOne
    private ProcessTemplate processTemplate;
    @ManyToOne
    private MasterUser masterUser;

    /**
     * Protected no-argument constructor for JPA loading.
     */
    protected ProcessInstance() {
    }

    public ProcessInstance(ProcessTemplate processTemplate, MasterUser masterUser) {
        this.processTemplate = processTemplate;
        this.masterUser = masterUser;
    }
}
