/*
 * Maps a titled text that Division links through its many-to-many list; the value column holds up
 * to 10000 characters. Fields are set only through the constructor and read through getters, and
 * equality and hash use the id alone.
 */
package ru.selreria.odgassist.model;

import java.util.Objects;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

/**
 * A titled text attached to a methodics: parameterName names the methodics, fastName is the title
 * and value the main text. Equal by id.
 */
@Entity
public class DivisionMetadata {
    @Id
    @GeneratedValue
    private Long id;
    private String fastName;
    private String parameterName;
    @Column(length = 10000)
    private String value;

    /**
     * Protected no-argument constructor for JPA loading.
     */
    protected DivisionMetadata() {
    }

    /**
     * Takes the id directly, so a caller can build an object that equals the stored row with that
     * id.
     */
    public DivisionMetadata(Long id, String fastName, String parameterName, String value) {
        this.id = id;
        this.fastName = fastName;
        this.parameterName = parameterName;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getFastName() {
        return fastName;
    }

    public String getParameterName() {
        return parameterName;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DivisionMetadata && id != null && id.equals(((DivisionMetadata) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
