/*
 * Stand-in for the shared library's ComponentInitializationException, which no registry here serves.
 */
package net.shibboleth.shared.component;

/** Thrown when a component cannot be initialized. */
public class ComponentInitializationException extends Exception {

    /** Serial version UID. */
    private static final long serialVersionUID = 2309171546473447519L;

    /**
     * Constructor.
     *
     * @param message what went wrong
     */
    public ComponentInitializationException(final String message) {
        super(message);
    }

}
