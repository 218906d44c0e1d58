package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import com.nimbusds.oauth2.sdk.Response;

import java.util.Objects;

import javax.annotation.Nonnull;

import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * Intermediate holder of a non-null nimbus {@link Response}. To be used for resolving a {@link NimbusResponseContainer}.
 */
public class NimbusResponseCriterion implements Criterion {
    
    /** Backing non-null response message. */
    @Nonnull private final Response response;

    /**
     * Create a {@link NimbusResponseCriterion}.
     * 
     * @param responseMessage the backing non-null response message
     */
    public NimbusResponseCriterion(@Nonnull final Response responseMessage) {
        // Null is rejected here, so the fetching strategies can use the response without a check.
        response = Constraint.isNotNull(responseMessage, "Response cannot be null");
    }

    /**
     * Get the backing response message. 
     * @return the backing response message
     */
    @Nonnull public Response getResponse() {
        return response;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "NimbusResponseCriterion [response=" + response + "]";
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // The hash follows the response alone, in line with equals.
        return Objects.hash(response);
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
        NimbusResponseCriterion other = (NimbusResponseCriterion) obj;
        // Equality delegates to the response's own equals, so two criteria match only as far as
        // that implementation defines.
        return response.equals(other.response);
    }
    
}
