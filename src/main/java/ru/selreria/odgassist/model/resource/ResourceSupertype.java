/*
 * Kinds of resource; ResourceType stores the chosen constant by name.
 */
package ru.selreria.odgassist.model.resource;

public enum ResourceSupertype {
    PREPARED_MATERIAL,
    RAW_MATERIAL,
    EQUIPMENT
}
