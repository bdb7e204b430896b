/*
 * Reports FIPS mode only when com.ibm.jsse2.fips is "true" in any case; an unset property or any
 * other value means off.
 */
package com.ibm.jsse2;

// FIPS mode restricts the usable cipher suites to the FIPS-approved ones.
final class FipsSupport {

    static boolean isFipsMode() {
        return Boolean.getBoolean("com.ibm.jsse2.fips");
    }
}
