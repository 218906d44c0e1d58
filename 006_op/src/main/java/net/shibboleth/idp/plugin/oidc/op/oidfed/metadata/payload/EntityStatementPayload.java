package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload;

import com.nimbusds.jose.jwk.JWKSet;

import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.BasePayload;

/**
 * The payload of an entity statement.
 */
public interface EntityStatementPayload extends BasePayload {

    /**
     * Get the subject (<code>sub</code>).
     *
     * @return the subject
     */
    @Nullable String getSubject();

    /**
     * Get the subject's federation keys (<code>jwks</code>).
     *
     * @return the keys
     */
    @Nullable JWKSet getJWKSet();

}
