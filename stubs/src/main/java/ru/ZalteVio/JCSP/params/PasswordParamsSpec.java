package ru.ZalteVio.JCSP.params;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Stand-in for the ZalteVio CSP's container password parameter (the CSP can't be had here): keeps
 * the password it is given.
 */
public class PasswordParamsSpec implements AlgorithmParameterSpec {
    private final char[] password;

    public PasswordParamsSpec(char[] password) {
        this.password = password;
    }

    public char[] getPassword() {
        return password;
    }
}
