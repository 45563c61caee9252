package ru.ZalteVio.ssl.util;

/**
 * Stand-in for the ZalteVio CSP's TLS settings (the CSP can't be had here): keeps the flag that
 * forbids TLS connections without certificate validation.
 */
public final class TLSSettings {
    private static volatile boolean tlsProhibitDisabledValidation;

    private TLSSettings() {
    }

    public static void setTlsProhibitDisabledValidation(boolean prohibit) {
        tlsProhibitDisabledValidation = prohibit;
    }

    public static boolean isTlsProhibitDisabledValidation() {
        return tlsProhibitDisabledValidation;
    }
}
