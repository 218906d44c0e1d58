/*
 * Adds a subject requirement to the JWT wrapper, for payload types that carry both an issuer and a
 * subject.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl;

import com.nimbusds.jwt.SignedJWT;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.EntityStatement;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.EntityStatementPayload;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.ConstraintViolationException;

public abstract class EntityStatementImpl<T extends EntityStatementPayload> extends AbstractJWTWrapperImpl<T>
		implements EntityStatement<T> {
	
	public EntityStatementImpl(@Nonnull final SignedJWT signedJwt,
								  @Nonnull final T payload) throws ConstraintViolationException {
        super(signedJwt, payload);
        // This runs after the superclass has rejected a null payload, so payload is non-null here.
        // An empty subject throws ConstraintViolationException.
        Constraint.isNotEmpty(payload.getSubject(), "Subject cannot be empty in the payload");
    }

	/** {@inheritDoc} */
    @Override
    @Nonnull @NotEmpty public String getSubject() {
    	final String subject = getParsedPayload().getSubject();
    	// This holds for every instance, because the constructor rejected an empty subject.
    	assert subject != null;
        return subject;
    }

}
