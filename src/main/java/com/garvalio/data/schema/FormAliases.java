package com.garvalio.data.schema;

/**
 * Form names in references may carry an alias as "formDb!alias"; this gives back the formDb.
 */
public class FormAliases {
    private static final FormAliases instance = new FormAliases();

    public static FormAliases getInstance() {
        return instance;
    }

    /** The formDb part of "formDb!alias"; a name without an alias comes back unchanged. */
    public String resolve(String dbName) {
        int bang = dbName != null ? dbName.indexOf('!') : -1;
        return bang < 0 ? dbName : dbName.substring(0, bang);
    }
}
