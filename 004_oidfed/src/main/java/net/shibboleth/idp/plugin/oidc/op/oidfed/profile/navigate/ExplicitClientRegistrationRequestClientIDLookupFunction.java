package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.idp.plugin.oidc.op.oidfed.messaging.impl.ExplicitClientRegistrationRequest;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.messaging.context.navigate.ContextDataLookupFunction;

/**
 * Function that returns a {@link ClientID} associated with an explicit registration request
 * by inspecting whether Entity Configuration or Trust Chain was passed.
 * 
 * The {@link ClientID} is always the Entity ID of the Subject from the inspected metadata.
 *
 */
@ThreadSafe
public class ExplicitClientRegistrationRequestClientIDLookupFunction implements ContextDataLookupFunction<MessageContext,ClientID> {

    @Override
    @Nullable public ClientID apply(@Nullable final MessageContext input) {
        // Only ExplicitClientRegistrationRequest messages yield an ID. A null context, a missing
        // message or any other message type gives null.
        return Optional.ofNullable(input).map(inputMessageContext -> inputMessageContext.getMessage())
            .filter(ExplicitClientRegistrationRequest.class::isInstance).map(ExplicitClientRegistrationRequest.class::cast)
            .map(request -> getClientID(request)).orElse(null);
    }

    @Nullable
    protected ClientID getClientID(@Nullable final ExplicitClientRegistrationRequest request) {
        if (request == null) {
            return null;
        }
        // An entity configuration takes precedence over a trust chain when both are present.
        final EntityStatement entityConfiguration = request.getEntityConfiguration();
        if (entityConfiguration != null) {
            return new ClientID(entityConfiguration.getEntityID());
        }
        final List<EntityStatement> trustChain = request.getTrustChain();
        // Otherwise the first chain statement is used, which in OpenID Federation is the subject's
        // own entity configuration. An empty chain gives null.
        return trustChain == null || trustChain.isEmpty() ? null : new ClientID(trustChain.get(0).getEntityID());
    }
    
}
