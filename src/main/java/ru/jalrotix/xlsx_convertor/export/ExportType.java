/*
 * Lists export kinds, each carrying a display label that toString returns in place of the constant
 * name.
 */
package ru.jalrotix.xlsx_convertor.export;

public enum ExportType {
    RESOURCE_TYPE("Типы ресурсов"),
    DIVISION("Элементы процесса"),
    METADATA("Метаданные"),
    BINDING("BINDING");

    private final String name;

    ExportType(String name){
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
