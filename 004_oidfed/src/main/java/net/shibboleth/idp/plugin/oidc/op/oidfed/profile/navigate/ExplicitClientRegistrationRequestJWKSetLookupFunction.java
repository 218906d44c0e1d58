/*
 * Extracts the key set a relying party declared in an explicit registration request carried as the
 * inbound message. The keys come from the entity configuration when one is present, otherwise from
 * the first statement of the trust chain, and are null when neither exists.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.idp.plugin.oidc.op.oidfed.messaging.impl.ExplicitClientRegistrationRequest;

import org.opensaml.messaging.context.navigate.ContextDataLookupFunction;
import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Function that returns an OIDC {@link JWKSet} associated with an explicit registration request
 * by inspecting whether Entity Configuration or Trust Chain was passed.
 *
 */
@ThreadSafe
public class ExplicitClientRegistrationRequestJWKSetLookupFunction implements ContextDataLookupFunction<ProfileRequestContext,JWKSet> {

    @Override
    @Nullable public JWKSet apply(@Nullable final ProfileRequestContext input) {
        // Each step yields an empty result, and so null, on a missing context, a missing message,
        // or a message that is not an explicit registration request.
        return Optional.ofNullable(input).map(inputProfileRequestContext -> inputProfileRequestContext.getInboundMessageContext())
            .map(inboundMessageContext -> inboundMessageContext.getMessage())
            .filter(ExplicitClientRegistrationRequest.class::isInstance).map(ExplicitClientRegistrationRequest.class::cast)
            .map(request -> getJWKSet(request)).orElse(null);
    }

    @Nullable
    protected JWKSet getJWKSet(@Nullable final ExplicitClientRegistrationRequest request) {
        if (request == null) {
            return null;
        }
        final EntityStatement entityConfiguration = request.getEntityConfiguration();
        // An entity configuration takes precedence over the trust chain even when both are
        // supplied.
        if (entityConfiguration != null) {
            return entityConfiguration.getClaimsSet().getJWKSet();
        }
        // Only the statement at index 0 of the chain is read; an empty or absent chain gives null.
        final List<EntityStatement> trustChain = request.getTrustChain();
        return trustChain == null || trustChain.isEmpty() ? null : trustChain.get(0).getClaimsSet().getJWKSet();
    }
    
}
