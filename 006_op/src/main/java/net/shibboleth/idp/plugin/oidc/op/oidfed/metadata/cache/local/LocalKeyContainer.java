package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nimbusds.jose.jwk.JWKSet;

import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.jackson.LocalKeyContainerDeserializer;

/**
 * This represents a local keyset for signature verification.
 */
@JsonDeserialize(using = LocalKeyContainerDeserializer.class)
public class LocalKeyContainer {
    
    /** Backing set of JWKs. */
    @Nullable private JWKSet jwkSet;
    
    /**
     * Returns the backing set of JWKs.
     * 
     * @return the backing set of JWKs
     */
    @Nullable public JWKSet getJWKSet() {
        // Null when no set has been assigned. The trust anchor validator skips such containers.
        return jwkSet;
    }
    
    /**
     * Set the JWK set.
     * 
     * @param set the new set of JWKs
     */
    public void setJWKSet(@Nullable final JWKSet set) {
        // No key-type check happens here; non-public keys are rejected by the trust anchor
        // validator.
        jwkSet = set;
    }
    
}
