package ru.selreria.odgassist.model;

public enum PointType {
    FLOAT("Число"),
    SINGLE_SELECTION("Выбор из списка"),
    MULTIPLE_SELECTION("Множественный выбор");

    private final String name;

    PointType(String name) {
        this.name = name;
    }

    /**
     * Prints the display label instead of the constant name.
     */
    @Override
    public String toString() {
        return name;
    }
}
