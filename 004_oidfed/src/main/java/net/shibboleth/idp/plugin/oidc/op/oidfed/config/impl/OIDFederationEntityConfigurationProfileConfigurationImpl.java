package net.shibboleth.idp.plugin.oidc.op.oidfed.config.impl;

import java.time.Duration;
import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.config.OIDFederationEntityConfigurationProfileConfiguration;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Entity configuration profile configuration holding the values it is given.
 */
public class OIDFederationEntityConfigurationProfileConfigurationImpl
        implements OIDFederationEntityConfigurationProfileConfiguration {

    /** The strategy applied to manipulate the claims set of a produced entity statement. */
    @Nullable private BiFunction<ProfileRequestContext, Map<String, Object>, Map<String, Object>>
            claimsSetManipulationStrategy;

    /** The lifetime of a produced entity statement. */
    @Nullable private Duration entityStatementLifetime;

    /** {@inheritDoc} */
    @Override
    @Nullable public BiFunction<ProfileRequestContext, Map<String, Object>, Map<String, Object>>
            getEntityStatementClaimsSetManipulationStrategy(@Nullable final ProfileRequestContext profileRequestContext) {
        return claimsSetManipulationStrategy;
    }

    /**
     * Set the strategy applied to manipulate the claims set of a produced entity statement.
     *
     * @param strategy the strategy
     */
    public void setEntityStatementClaimsSetManipulationStrategy(
            @Nullable final BiFunction<ProfileRequestContext, Map<String, Object>, Map<String, Object>> strategy) {
        claimsSetManipulationStrategy = strategy;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public Duration getEntityStatementLifetime(@Nullable final ProfileRequestContext profileRequestContext) {
        return entityStatementLifetime;
    }

    /**
     * Set the lifetime of a produced entity statement.
     *
     * @param lifetime the lifetime
     */
    public void setEntityStatementLifetime(@Nullable final Duration lifetime) {
        entityStatementLifetime = lifetime;
    }

}
