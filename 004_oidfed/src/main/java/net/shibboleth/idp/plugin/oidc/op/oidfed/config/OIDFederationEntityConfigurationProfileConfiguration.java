package net.shibboleth.idp.plugin.oidc.op.oidfed.config;

import java.time.Duration;

import javax.annotation.Nullable;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Configuration of the profile that produces the OpenID Federation entity configuration.
 */
public interface OIDFederationEntityConfigurationProfileConfiguration
        extends OIDFederationEntityStatementProducingProfileConfiguration {

    /**
     * Get the lifetime of a produced entity statement.
     *
     * @param profileRequestContext the current profile request context
     * @return the lifetime
     */
    @Nullable Duration getEntityStatementLifetime(@Nullable ProfileRequestContext profileRequestContext);

}
