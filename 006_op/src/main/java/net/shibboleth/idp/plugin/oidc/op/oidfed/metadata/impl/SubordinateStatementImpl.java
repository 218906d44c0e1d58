/*
 * Wraps a signed subordinate statement by mapping its JSON claims onto a typed payload with
 * Jackson. Because it extends EntityStatementImpl, construction requires a non-empty issuer and a
 * non-empty subject, so a statement without a subject never produces a wrapper.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.SubordinateStatement;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.SubordinateStatementPayload;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl.SubordinateStatementPayloadImpl;
import net.shibboleth.shared.logic.ConstraintViolationException;

public class SubordinateStatementImpl extends EntityStatementImpl<SubordinateStatementPayload>
	implements SubordinateStatement {

	public SubordinateStatementImpl(@Nonnull final SignedJWT signedJwt,
								  @Nonnull final SubordinateStatementPayload payload)
			throws ConstraintViolationException {
        super(signedJwt, payload);
    }
    
    @Nonnull
    public static SubordinateStatementImpl parse(@Nonnull final SignedJWT jwt,
    											  @Nonnull final ObjectMapper objectMapper)
			throws JsonProcessingException {
    	// The concrete implementation class is the binding target; the resulting object is exposed
    	// through the payload interface.
    	final JavaType objectType = objectMapper.constructType(SubordinateStatementPayloadImpl.class);
        final SubordinateStatementPayloadImpl result =
        		objectMapper.readValue(jwt.getPayload().toString(), objectType);
        assert result != null;
        // The inherited checks run in order: non-null inputs, then issuer, then subject. The first
        // failure throws ConstraintViolationException.
        return new SubordinateStatementImpl(jwt, result);
    }

}
