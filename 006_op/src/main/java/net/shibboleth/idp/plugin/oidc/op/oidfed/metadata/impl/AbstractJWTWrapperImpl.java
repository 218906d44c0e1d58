/*
 * Keeps a signed JWT together with its payload already bound to a typed object, so callers can
 * read claims without decoding the token again. All state is final and set only in the
 * constructor, which checks both inputs and requires a non-empty issuer. Subclasses fix the
 * payload type T and may add checks after calling this constructor.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl;

import com.google.common.base.MoreObjects;
import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.BaseJWTWrapper;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.BasePayload;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.ConstraintViolationException;

public abstract class AbstractJWTWrapperImpl<T extends BasePayload> implements BaseJWTWrapper<T> {
	
	/** The SignedJWT object, as parsed and seen on the wire. */
	@Nonnull
	private final SignedJWT jwt;
	
	/** The payload that has been parsed and exposed for easier access. */
	@Nonnull
	private final T parsedPayload;
	
	protected AbstractJWTWrapperImpl(@Nonnull final SignedJWT signedJwt,
								  @Nonnull final T payload) throws ConstraintViolationException {
		// A null token or payload throws ConstraintViolationException here, before any instance
		// exists.
		this.jwt = Constraint.isNotNull(signedJwt, "JWT cannot be null");
		this.parsedPayload = Constraint.isNotNull(payload, "Entity statement payload cannot be null");
		// The issuer is checked only once, here, and getIssuer relies on that check rather than
		// repeating it.
		Constraint.isNotEmpty(this.parsedPayload.getIssuer(), "Issuer cannot be empty in the payload");
	}
	
	/** {@inheritDoc} */
	@Override
    @Nonnull public SignedJWT getJwt() {
        return jwt;
    }

	/** {@inheritDoc} */
    @Override
    @Nonnull @NotEmpty public String getIssuer() {
    	final String issuer = parsedPayload.getIssuer();
    	assert issuer != null;
        return issuer;
    }

	/** {@inheritDoc} */
    @Override
    @Nonnull public T getParsedPayload() {
        return parsedPayload;
    }

    @Override
	public String toString() {
		// The JWT is shown in its compact serialized form, not as the object's identity string.
		return MoreObjects.toStringHelper(this)
				.add("jwt", jwt.serialize())
				.add("parsedPayload", parsedPayload)
				.toString();
	}

}
