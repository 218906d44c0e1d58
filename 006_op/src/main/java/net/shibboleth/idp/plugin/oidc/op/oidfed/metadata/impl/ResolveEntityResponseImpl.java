/*
 * Turns a signed resolve response into a wrapper by reading the token's JSON claims into a typed
 * payload with Jackson. Only the superclass checks apply: a non-null token and payload, and a
 * non-empty issuer. A subject is not required.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.ResolveEntityResponse;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.ResolveEntityResponsePayload;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl.ResolveEntityResponsePayloadImpl;
import net.shibboleth.shared.logic.ConstraintViolationException;

public class ResolveEntityResponseImpl extends AbstractJWTWrapperImpl<ResolveEntityResponsePayload>
	implements ResolveEntityResponse {

	public ResolveEntityResponseImpl(@Nonnull final SignedJWT signedJwt,
								  @Nonnull final ResolveEntityResponsePayload payload)
			throws ConstraintViolationException {
        super(signedJwt, payload);
    }
    
    @Nonnull
    public static ResolveEntityResponseImpl parse(@Nonnull final SignedJWT jwt,
    											  @Nonnull final ObjectMapper objectMapper)
			throws JsonProcessingException {
    	// The mapper is pointed at the concrete payload implementation, not at the interface the
    	// wrapper exposes.
    	final JavaType objectType = objectMapper.constructType(ResolveEntityResponsePayloadImpl.class);
        final ResolveEntityResponsePayloadImpl result =
        		objectMapper.readValue(jwt.getPayload().toString(), objectType);
        assert result != null;
        // An empty issuer makes this constructor throw ConstraintViolationException. parse does
        // not declare it, so it is unchecked and reaches the caller as is.
        return new ResolveEntityResponseImpl(jwt, result);
    }

}
