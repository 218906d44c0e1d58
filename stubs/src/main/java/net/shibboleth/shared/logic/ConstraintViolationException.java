/*
 * Stand-in for the shared library's ConstraintViolationException, which no registry here serves.
 */
package net.shibboleth.shared.logic;

/** Thrown when a value breaks a constraint. */
public class ConstraintViolationException extends RuntimeException {

    /** Serial version UID. */
    private static final long serialVersionUID = -6441591497806347364L;

    /**
     * Constructor.
     *
     * @param message the broken constraint
     */
    public ConstraintViolationException(final String message) {
        super(message);
    }

}
