package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.messaging.impl.ResolveEntityRequest;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Intermediate holder of a non-null oidfed {@link ResolveEntityRequest}. To be used for resolving a {@link ResolveEntityResponseContainer}.
 */
public class ResolveEntityRequestCriterion implements Criterion {
    
    /** Backing non-null request message. */
    @Nonnull private final ResolveEntityRequest request;

    /**
     * Create a {@link ResolveEntityRequestCriterion}.
     * 
     * @param requestMessage the backing non-null request message
     */
    public ResolveEntityRequestCriterion(@Nonnull final ResolveEntityRequest requestMessage) {
        // Null is rejected here, so the resolve-entity fetching strategy can use the request
        // without a check.
        request = Constraint.isNotNull(requestMessage, "Request cannot be null");
    }
    
    /**
     * Get the backing request message. 
     * @return the backing request message
     */
    @Nonnull public ResolveEntityRequest getRequest() {
        return request;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "ResolveEntityRequestCriterion [request=" + request + "]";
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The hash follows the request alone, in line with equals.
        return Objects.hash(request);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match is required, so subclass instances are never equal to this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        ResolveEntityRequestCriterion other = (ResolveEntityRequestCriterion) obj;
        // Equality delegates to the request's own equals, so two criteria match only as far as
        // that implementation defines.
        return request.equals(other.request);
    }
    
}
