package net.shibboleth.idp.plugin.oidc.op.oidfed.config.impl;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.config.OIDFederationRegistrationProfileConfiguration;
import net.shibboleth.oidc.metadata.policy.MetadataPolicy;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Registration profile configuration holding the values it is given.
 */
public class OIDFederationRegistrationProfileConfigurationImpl implements OIDFederationRegistrationProfileConfiguration {

    /** The local metadata policy. */
    @Nullable private Map<String, MetadataPolicy> localMetadataPolicy;

    /** The trust marks that must be presented on registration requests. */
    @Nullable private List<String> mandatoryTrustMarks;

    /** The maximum lifetime that can be requested in trust marks. */
    @Nullable private Duration maximumTrustMarkLifetime;

    /** {@inheritDoc} */
    @Override
    @Nullable public Map<String, MetadataPolicy> getLocalMetadataPolicy(
            @Nullable final ProfileRequestContext profileRequestContext) {
        return localMetadataPolicy;
    }

    /**
     * Set the local metadata policy.
     *
     * @param policy the local metadata policy by parameter name
     */
    public void setLocalMetadataPolicy(@Nullable final Map<String, MetadataPolicy> policy) {
        localMetadataPolicy = policy;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public List<String> getMandatoryTrustMarks(@Nullable final ProfileRequestContext profileRequestContext) {
        return mandatoryTrustMarks;
    }

    /**
     * Set the trust marks that must be presented on registration requests.
     *
     * @param trustMarks the trust mark identifiers
     */
    public void setMandatoryTrustMarks(@Nullable final List<String> trustMarks) {
        mandatoryTrustMarks = trustMarks;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public Duration getMaximumTrustMarkLifetime(@Nullable final ProfileRequestContext profileRequestContext) {
        return maximumTrustMarkLifetime;
    }

    /**
     * Set the maximum lifetime that can be requested in trust marks.
     *
     * @param lifetime the maximum lifetime
     */
    public void setMaximumTrustMarkLifetime(@Nullable final Duration lifetime) {
        maximumTrustMarkLifetime = lifetime;
    }

}
