/*
 * Builds a typed wrapper around a signed keyset JWT by deserializing its claims with Jackson. The
 * token is stored unchanged, and the issuer is the only claim the inherited constructor checks.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.SignedKeyset;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.SignedKeysetPayload;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl.SignedKeysetPayloadImpl;
import net.shibboleth.shared.logic.ConstraintViolationException;

public class SignedKeysetImpl extends AbstractJWTWrapperImpl<SignedKeysetPayload>
	implements SignedKeyset {

	public SignedKeysetImpl(@Nonnull final SignedJWT signedJwt,
								  @Nonnull final SignedKeysetPayload payload)
			throws ConstraintViolationException {
        super(signedJwt, payload);
    }
    
    @Nonnull
    public static SignedKeysetImpl parse(@Nonnull final SignedJWT jwt,
    											  @Nonnull final ObjectMapper objectMapper)
			throws JsonProcessingException {
    	final JavaType objectType = objectMapper.constructType(SignedKeysetPayloadImpl.class);
        // Jackson reads the claims from the payload's JSON text into the concrete class. Bad input
        // raises JsonProcessingException.
        final SignedKeysetPayloadImpl result = objectMapper.readValue(jwt.getPayload().toString(), objectType);
        // A null result trips this assert only when assertions are enabled; otherwise the null
        // check in the base constructor rejects it.
        assert result != null;
        // A missing issuer surfaces here as an unchecked ConstraintViolationException.
        return new SignedKeysetImpl(jwt, result);
    }

}
