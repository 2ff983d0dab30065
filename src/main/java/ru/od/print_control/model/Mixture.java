/*
 * Maps a mixture with its process stages and producers and offers only getters. A new Mixture has
 * empty lists rather than null, so callers can iterate them at once.
 */
package ru.od.print_control.model;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;

/**
 * A preparation or substance with its process stages and producers.
 */
@Entity
public class Mixture {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    /**
     * The mixture_id column lives in the child table, so each stage or producer links to at most
     * one mixture.
     */
    @OneToMany
    @JoinColumn(name = "mixture_id")
    private List<TechProcessStage> techProcessStageList = new ArrayList<>();
    @OneToMany
    @JoinColumn(name = "mixture_id")
    private List<Producer> producersList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<TechProcessStage> getTechProcessStageList() {
        return techProcessStageList;
    }

    public List<Producer> getProducersList() {
        return producersList;
    }
}
