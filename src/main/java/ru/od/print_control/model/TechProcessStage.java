/*
 * Maps a process stage with a generated id and a stage name that only a getter exposes.
 */
package ru.od.print_control.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class TechProcessStage {
    @Id
    @GeneratedValue
    private Long id;
    private String stageName;

    public String getStageName() {
        return stageName;
    }
}
