package ru.selreria.odgassist.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

/**
 * A history entry of a division; only whether a division has any is read here.
 */
@Entity
public class DivisionHistory {
    @Id
    @GeneratedValue
    private Long id;
    @ManyToOne
    private Division division;
}
