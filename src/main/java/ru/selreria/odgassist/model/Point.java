/*
 * Maps one parameter of a methodics: its value type, four numeric limits, precision, unit, formula
 * and the variants offered for selection types. It owns the Division.points link, so setDivision
 * decides which methodics a point belongs to; adding to that list alone stores nothing. Almost
 * every field has a getter and a setter, and the variant list is returned live for editing.
 */
package ru.selreria.odgassist.model;

import java.util.ArrayList;
import java.util.List;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import ru.selreria.odgassist.model.resource.ResourceType;

/**
 * A parameter of a methodics: its type, limits, formula and selection variants.
 */
@Entity
public class Point {
    @Id
    @GeneratedValue
    private Long id;
    private String name;
    @ManyToOne
    private Division division;
    /**
     * Stored as the constant name, for example FLOAT, not as the display label from
     * PointType.toString or as the ordinal, so reordering the enum leaves stored rows valid.
     */
    @Enumerated(EnumType.STRING)
    private PointType pointType;
    private boolean alarm;
    /**
     * Set by the constructor and the setter with no check against other points of the same
     * methodics.
     */
    private int orderInDivision;
    /**
     * The column holds formula text of up to 4000 characters.
     */
    @Column(length = 4000)
    private String groovyFormula;
    private boolean optionalToFill;
    @ManyToOne
    private ResourceType resourceType;
    private int precision;
    /**
     * The four limits are primitive doubles, so a new point has each at 0.0 rather than unset.
     * Nothing here checks that a low limit lies below its high one.
     */
    private double loActionLevel;
    private double hiActionLevel;
    private double loWarningLevel;
    private double hiWarningLevel;
    private String dimensions;
    /**
     * Variants are held in a join table, so one variant can serve many points.
     */
    @ManyToMany
    private List<ParameterStringParameters> parameters = new ArrayList<>();
    /**
     * Has a getter but no setter in this class; a new point starts at false.
     */
    private boolean stashed;

    /**
     * Protected no-argument constructor for JPA loading.
     */
    protected Point() {
    }

    /**
     * Creates an unlinked point: division, type and resource type stay null until their setters
     * are called.
     */
    public Point(int orderInDivision, int precision, String name) {
        this.orderInDivision = orderInDivision;
        this.precision = precision;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Division getDivision() {
        return division;
    }

    public void setDivision(Division division) {
        this.division = division;
    }

    public PointType getPointType() {
        return pointType;
    }

    public void setPointType(PointType pointType) {
        this.pointType = pointType;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public int getOrderInDivision() {
        return orderInDivision;
    }

    public void setOrderInDivision(int orderInDivision) {
        this.orderInDivision = orderInDivision;
    }

    public String getGroovyFormula() {
        return groovyFormula;
    }

    public void setGroovyFormula(String groovyFormula) {
        this.groovyFormula = groovyFormula;
    }

    public boolean getOptionalToFill() {
        return optionalToFill;
    }

    public void setOptionalToFill(boolean optionalToFill) {
        this.optionalToFill = optionalToFill;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ResourceType resourceType) {
        this.resourceType = resourceType;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public double getLoActionLevel() {
        return loActionLevel;
    }

    public void setLoActionLevel(double loActionLevel) {
        this.loActionLevel = loActionLevel;
    }

    public double getHiActionLevel() {
        return hiActionLevel;
    }

    public void setHiActionLevel(double hiActionLevel) {
        this.hiActionLevel = hiActionLevel;
    }

    public double getLoWarningLevel() {
        return loWarningLevel;
    }

    public void setLoWarningLevel(double loWarningLevel) {
        this.loWarningLevel = loWarningLevel;
    }

    public double getHiWarningLevel() {
        return hiWarningLevel;
    }

    public void setHiWarningLevel(double hiWarningLevel) {
        this.hiWarningLevel = hiWarningLevel;
    }

    public String getDimensions() {
        return dimensions;
    }

    public void setDimensions(String dimensions) {
        this.dimensions = dimensions;
    }

    public List<ParameterStringParameters> getParameters() {
        return parameters;
    }

    public boolean getStashed() {
        return stashed;
    }

    @Override
    public String toString() {
        return name;
    }
}
