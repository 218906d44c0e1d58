package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.EntityStatementPayload;
import net.shibboleth.shared.annotation.constraint.NotEmpty;

/**
 * An OpenID Federation entity statement.
 *
 * @param <T> type of the payload
 */
public interface EntityStatement<T extends EntityStatementPayload> extends BaseJWTWrapper<T> {

    /**
     * Get the subject.
     *
     * @return the subject
     */
    @Nonnull @NotEmpty String getSubject();

}
