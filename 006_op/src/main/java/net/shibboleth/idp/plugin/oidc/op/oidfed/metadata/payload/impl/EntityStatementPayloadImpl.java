/*
 * Adds the sub and jwks claims to the issuer that BasePayloadImpl reads, for payloads that
 * describe a subject entity. Jackson fills both fields by claim name and routes jwks through
 * JWKSetDeserializer, so a malformed key set fails the whole payload read.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nimbusds.jose.jwk.JWKSet;

import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.jackson.JWKSetDeserializer;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.EntityStatementPayload;

/**
 * Base of the entity statement payloads.
 */
public abstract class EntityStatementPayloadImpl extends BasePayloadImpl implements EntityStatementPayload {

    /** The subject. */
    @JsonProperty("sub")
    @Nullable private String subject;

    /** The subject's federation keys. */
    @JsonProperty("jwks")
    @JsonDeserialize(using = JWKSetDeserializer.class)
    @Nullable private JWKSet jwkSet;

    /** {@inheritDoc} */
    @Override
    @Nullable public String getSubject() {
        // Null when the JWT carried no sub claim.
        return subject;
    }

    /** {@inheritDoc} */
    @Override
    @Nullable public JWKSet getJWKSet() {
        // Null when the JWT carried no jwks claim.
        return jwkSet;
    }

}
