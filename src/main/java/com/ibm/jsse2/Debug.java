/*
 * Rereads javax.net.debug on every call, so a change to the property takes effect at once.
 * getInstance gives null while the option is off, and callers test the result for null.
 */
package com.ibm.jsse2;

import java.util.Locale;

/**
 * Debugging switches, read from the {@code javax.net.debug} system property:
 * an option is on when the property's value contains its name.
 */
public final class Debug {

    private Debug() {
    }

    /** Returns a Debug for the option, or null while that debugging is off. */
    public static Debug getInstance(String option) {
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(String option) {
        String value = System.getProperty("javax.net.debug");
        if (value == null || value.isEmpty()) {
            return false;
        }
        // The match is a case-insensitive substring test, using Locale.ROOT so the default locale
        // cannot change the casing. For example, the value SSL:Handshake turns on both ssl and
        // handshake.
        return value.toLowerCase(Locale.ROOT).contains(option.toLowerCase(Locale.ROOT));
    }
}
