/*
 * Stand-in for the OIDC metadata library's MetadataCacheException, which no registry here serves.
 */
package net.shibboleth.oidc.metadata.cache;

/** Thrown when a metadata cache cannot give a result. */
public class MetadataCacheException extends Exception {

    /** Serial version UID. */
    private static final long serialVersionUID = -4713530651475839424L;

    /**
     * Constructor.
     *
     * @param message what went wrong
     * @param cause the cause
     */
    public MetadataCacheException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
