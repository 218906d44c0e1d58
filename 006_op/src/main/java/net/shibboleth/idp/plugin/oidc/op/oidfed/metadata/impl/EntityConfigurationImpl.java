/*
 * Wraps a signed entity configuration by binding the JWT's JSON claims to a typed payload with
 * Jackson and keeping the original token beside it. The inherited constructors require a non-empty
 * issuer and subject, so parse either returns a fully checked wrapper or throws.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.EntityConfiguration;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.EntityConfigurationPayload;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl.EntityConfigurationPayloadImpl;
import net.shibboleth.shared.logic.ConstraintViolationException;

public class EntityConfigurationImpl extends EntityStatementImpl<EntityConfigurationPayload>
	implements EntityConfiguration {

	public EntityConfigurationImpl(@Nonnull final SignedJWT signedJwt,
								  @Nonnull final EntityConfigurationPayload payload)
			throws ConstraintViolationException {
        super(signedJwt, payload);
    }
    
    @Nonnull
    public static EntityConfigurationImpl parse(@Nonnull final SignedJWT jwt,
    											  @Nonnull final ObjectMapper objectMapper)
			throws JsonProcessingException {
    	// Binding targets the concrete payload class, and that instance is then passed on as the
    	// interface-typed payload.
    	final JavaType objectType = objectMapper.constructType(EntityConfigurationPayloadImpl.class);
        final EntityConfigurationPayloadImpl result =
        		objectMapper.readValue(jwt.getPayload().toString(), objectType);
        // If Jackson yields null, this assert catches it when assertions are enabled; otherwise
        // the constructor's null check rejects it.
        assert result != null;
        return new EntityConfigurationImpl(jwt, result);
    }

}
