/*
 * Stand-in for the shared library's Constraint, which no registry here serves.
 */
package net.shibboleth.shared.logic;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Checks that throw {@link ConstraintViolationException} when a value breaks them. */
public final class Constraint {

    /** Constructor. */
    private Constraint() {
    }

    /**
     * Check that a value is not null.
     *
     * @param <T> type of the value
     * @param obj the value
     * @param message the message of the exception
     * @return the value
     * @throws ConstraintViolationException if the value is null
     */
    @Nonnull public static <T> T isNotNull(@Nullable final T obj, @Nonnull final String message) {
        if (obj == null) {
            throw new ConstraintViolationException(message);
        }
        return obj;
    }

    /**
     * Check that a string is neither null nor empty.
     *
     * @param string the string
     * @param message the message of the exception
     * @return the string
     * @throws ConstraintViolationException if the string is null or empty
     */
    @Nonnull public static String isNotEmpty(@Nullable final String string, @Nonnull final String message) {
        if (string == null || string.isEmpty()) {
            throw new ConstraintViolationException(message);
        }
        return string;
    }

}
