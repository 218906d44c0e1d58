package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import com.nimbusds.oauth2.sdk.Response;

import java.io.Serializable;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.logic.Constraint;

/**
 * A wrapper class that holds nullable generic nimbus {@link Response} objects.
 */
public class NimbusResponseContainer implements Serializable {
    
    /** Serial version UID. */
    private static final long serialVersionUID = 656269369356865370L;
    
    /** The given response. */
    @Nullable private final Response response;
    
    /**
     * The time instant this {@code response} expires.
     * Used for invalidating cache entries before the invalidation period
     * specified in the configuration.
     */
    @Nonnull private final Instant expirationInstant;
    
    /**
     * Create a response metadata container.
     * 
     * @param responseMessage the response message
     * @param valueExpirationInstant the time instant the response value is
     *      considered expired. It's the job of the caller to make this
     *      value relative <em>from the current time</em>
     */
    public NimbusResponseContainer(@Nullable final Response responseMessage, @Nonnull final Instant valueExpirationInstant) {
        // A null response is stored as is. The expiration strategy then compares only the cache
        // bound and this instant.
        response = responseMessage;
        // The expiration is required because the expiration strategy takes the minimum over it,
        // and a null would break that comparison.
        expirationInstant = Constraint.isNotNull(valueExpirationInstant, "Expiration instant cannot be null");
    }
    
    /**
     * Get the backing nullable response {@link Response}.
     * @return the response
     */
    @Nullable public Response getResponse() {
        return response;
    }
    
    /**
     * Return the expiration instant cached for this value.
     * 
     * @return   the instant when the {@code value} expires
     */
    @Nonnull public Instant getExpirationInstant() {
        return expirationInstant;
    }

}
