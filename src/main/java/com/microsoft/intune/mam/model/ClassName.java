package com.microsoft.intune.mam.model;

/**
 * A class named by its dotted binary name, e.g. "com.a.B" or "com.a.B$C".
 */
public class ClassName {
    private final String name;

    public ClassName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
