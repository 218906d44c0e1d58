/*
 * Stand-in for the shared library's StringSupport, which no registry here serves.
 */
package net.shibboleth.shared.primitive;

import javax.annotation.Nullable;

/** String helpers. */
public final class StringSupport {

    /** Constructor. */
    private StringSupport() {
    }

    /**
     * Trim a string, turning an empty result into null.
     *
     * @param s the string
     * @return the trimmed string, or null if it is null or blank
     */
    @Nullable public static String trimOrNull(@Nullable final String s) {
        if (s == null) {
            return null;
        }
        final String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

}
