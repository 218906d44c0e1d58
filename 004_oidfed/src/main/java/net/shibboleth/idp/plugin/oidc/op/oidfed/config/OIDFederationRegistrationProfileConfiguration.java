package net.shibboleth.idp.plugin.oidc.op.oidfed.config;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.profile.config.ProfileConfiguration;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Configuration of the OpenID Federation client registration profile.
 */
public interface OIDFederationRegistrationProfileConfiguration extends ProfileConfiguration {

    /**
     * Get the local metadata policy, merged after the policies of the trust chain.
     *
     * @param profileRequestContext the current profile request context
     * @return the local metadata policy by parameter name
     */
    @Nullable Map<String, MetadataPolicy> getLocalMetadataPolicy(@Nullable ProfileRequestContext profileRequestContext);

    /**
     * Get the trust marks that must be presented on registration requests.
     *
     * @param profileRequestContext the current profile request context
     * @return the trust mark identifiers
     */
    @Nullable List<String> getMandatoryTrustMarks(@Nullable ProfileRequestContext profileRequestContext);

    /**
     * Get the maximum lifetime that can be requested in trust marks.
     *
     * @param profileRequestContext the current profile request context
     * @return the maximum lifetime
     */
    @Nullable Duration getMaximumTrustMarkLifetime(@Nullable ProfileRequestContext profileRequestContext);

}
