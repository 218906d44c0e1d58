/*
 * Wraps a signed trust mark status response, deserializing the token's claims with Jackson into a
 * typed payload and keeping the token itself. Construction enforces non-null inputs and a
 * non-empty issuer; there is no subject check.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.TrustMarkStatus;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.TrustMarkStatusPayload;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl.TrustMarkStatusPayloadImpl;
import net.shibboleth.shared.logic.ConstraintViolationException;

public class TrustMarkStatusImpl extends AbstractJWTWrapperImpl<TrustMarkStatusPayload>
	implements TrustMarkStatus {

	public TrustMarkStatusImpl(@Nonnull final SignedJWT signedJwt,
								  @Nonnull final TrustMarkStatusPayload payload)
			throws ConstraintViolationException {
        super(signedJwt, payload);
    }
    
    @Nonnull
    public static TrustMarkStatusImpl parse(@Nonnull final SignedJWT jwt,
    											  @Nonnull final ObjectMapper objectMapper)
			throws JsonProcessingException {
    	// Jackson is directed to the concrete payload implementation so the result can be passed
    	// as the payload interface.
    	final JavaType objectType = objectMapper.constructType(TrustMarkStatusPayloadImpl.class);
        // The JSON claim text is read in a single call. A parse or mapping failure surfaces as
        // JsonProcessingException.
        final TrustMarkStatusPayloadImpl result = objectMapper.readValue(jwt.getPayload().toString(), objectType);
        assert result != null;
        // An issuer-less payload makes this constructor throw ConstraintViolationException, which
        // is unchecked and leaves parse without being caught.
        return new TrustMarkStatusImpl(jwt, result);
    }

}
