package net.shibboleth.idp.plugin.oidc.op.token.support;

import com.nimbusds.jwt.JWTClaimsSet;

import javax.annotation.Nonnull;

/**
 * The claims set of a token issued by the OP.
 */
public class TokenClaimsSet {

    /** The claims. */
    @Nonnull private final JWTClaimsSet claimsSet;

    /**
     * Constructor.
     *
     * @param claims the claims of the token
     */
    public TokenClaimsSet(@Nonnull final JWTClaimsSet claims) {
        claimsSet = claims;
    }

    /**
     * Get the claims of the token.
     *
     * @return the claims
     */
    @Nonnull public JWTClaimsSet getClaimsSet() {
        return claimsSet;
    }

}
