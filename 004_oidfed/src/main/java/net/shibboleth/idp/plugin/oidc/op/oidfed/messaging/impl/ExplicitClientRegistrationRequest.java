package net.shibboleth.idp.plugin.oidc.op.oidfed.messaging.impl;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;

import java.util.List;

import javax.annotation.Nullable;

/**
 * An OpenID Federation explicit client registration request, carrying the client's entity configuration or a
 * trust chain that starts with it.
 */
public class ExplicitClientRegistrationRequest {

    /** The client's entity configuration. */
    @Nullable private final EntityStatement entityConfiguration;

    /** The trust chain, starting with the client's entity configuration. */
    @Nullable private final List<EntityStatement> trustChain;

    /**
     * Constructor.
     *
     * @param configuration the client's entity configuration
     * @param chain the trust chain, starting with the client's entity configuration
     */
    public ExplicitClientRegistrationRequest(@Nullable final EntityStatement configuration,
            @Nullable final List<EntityStatement> chain) {
        entityConfiguration = configuration;
        trustChain = chain;
    }

    /**
     * Get the client's entity configuration.
     *
     * @return the entity configuration
     */
    @Nullable public EntityStatement getEntityConfiguration() {
        return entityConfiguration;
    }

    /**
     * Get the trust chain.
     *
     * @return the trust chain
     */
    @Nullable public List<EntityStatement> getTrustChain() {
        return trustChain;
    }

}
