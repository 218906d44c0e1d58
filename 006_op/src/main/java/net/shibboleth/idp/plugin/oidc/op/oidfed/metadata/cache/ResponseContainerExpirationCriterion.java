package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache;

import java.time.Instant;

import javax.annotation.Nonnull;

import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * The instant a fetched response container expires.
 */
public class ResponseContainerExpirationCriterion implements Criterion {

    /** The expiration instant. */
    @Nonnull private final Instant expirationInstant;

    /**
     * Constructor.
     *
     * @param instant the expiration instant
     */
    public ResponseContainerExpirationCriterion(@Nonnull final Instant instant) {
        expirationInstant = Constraint.isNotNull(instant, "Expiration instant cannot be null");
    }

    /**
     * Get the expiration instant.
     *
     * @return the expiration instant
     */
    @Nonnull public Instant getExpirationInstant() {
        return expirationInstant;
    }

}
