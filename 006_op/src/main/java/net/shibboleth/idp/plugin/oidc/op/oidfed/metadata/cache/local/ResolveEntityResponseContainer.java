package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import com.nimbusds.oauth2.sdk.Response;

import java.io.Serializable;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.messaging.impl.ResolveEntityRequest;
import net.shibboleth.shared.logic.Constraint;

/**
 * A {@link NimbusResponseContainer} that also holds the oidfed {@link ResolveEntityRequest} behind the response.
 */
public class ResolveEntityResponseContainer extends NimbusResponseContainer implements Serializable {
    
    /** Serial version UID. */
    private static final long serialVersionUID = 756269369356865370L;
    
    /** The given request. */
    @Nonnull private final ResolveEntityRequest request;
    
    /**
     * Create a oidfed response metadata container.
     * 
     * @param responseMessage the response message
     * @param requestMessage the request message
     * @param valueExpirationInstant the time instant the response value is
     *      considered expired. It's the job of the caller to make this
     *      value relative <em>from the current time</em>
     */
    public ResolveEntityResponseContainer(@Nullable final Response responseMessage, @Nonnull final ResolveEntityRequest requestMessage, @Nonnull final Instant valueExpirationInstant) {
        // The superclass checks the expiration first, so a null expiration fails before the
        // request is looked at.
        super(responseMessage, valueExpirationInstant);
        
        // Unlike the response, the request must be present.
        request = Constraint.isNotNull(requestMessage, "Request message cannot be null");
    }

    /**
     * Get the backing oidfed request {@link ResolveEntityRequest}.
     * @return the request
     */
    public ResolveEntityRequest getRequest() {
        // Never null, since the constructor rejects a null request.
        return request;
    }

}
