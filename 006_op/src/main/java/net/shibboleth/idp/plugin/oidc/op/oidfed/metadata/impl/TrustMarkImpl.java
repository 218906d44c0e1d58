/*
 * Parses a signed trust mark into a wrapper that pairs the original JWT with its claims bound to a
 * typed payload by Jackson. Apart from non-null inputs, the base constructor checks only that the
 * issuer is non-empty.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.TrustMark;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.TrustMarkPayload;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl.TrustMarkPayloadImpl;
import net.shibboleth.shared.logic.ConstraintViolationException;

public class TrustMarkImpl extends AbstractJWTWrapperImpl<TrustMarkPayload>
	implements TrustMark {

	public TrustMarkImpl(@Nonnull final SignedJWT signedJwt,
								  @Nonnull final TrustMarkPayload payload)
			throws ConstraintViolationException {
        super(signedJwt, payload);
    }
    
    @Nonnull
    public static TrustMarkImpl parse(@Nonnull final SignedJWT jwt,
    											  @Nonnull final ObjectMapper objectMapper)
			throws JsonProcessingException {
    	final JavaType objectType = objectMapper.constructType(TrustMarkPayloadImpl.class);
        // Binding uses the concrete payload class. JSON that cannot be read or mapped throws
        // JsonProcessingException.
        final TrustMarkPayloadImpl result = objectMapper.readValue(jwt.getPayload().toString(), objectType);
        // This assert is active only with assertions enabled; without it, a null result is still
        // rejected by the base constructor.
        assert result != null;
        // An empty issuer fails here with an unchecked ConstraintViolationException.
        return new TrustMarkImpl(jwt, result);
    }

}
