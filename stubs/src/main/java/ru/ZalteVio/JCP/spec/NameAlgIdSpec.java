package ru.ZalteVio.JCP.spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Stand-in for the ZalteVio CSP's algorithm name parameter (the CSP can't be had here): keeps the
 * name it is given.
 */
public class NameAlgIdSpec implements AlgorithmParameterSpec {
    private final String name;

    public NameAlgIdSpec(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
