package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.Date;
import java.util.Map;

/** Builds signed federation JWTs for tests. */
public final class SignedJwtTestSupport {

    /** Constructor. */
    private SignedJwtTestSupport() {
    }

    /**
     * Claims of an entity statement that carries the public part of the given key as its jwks; a self-issued one
     * also gets an empty federation_entity metadata.
     *
     * @param iss the issuer
     * @param sub the subject
     * @param subjectKey the subject's key
     * @return the claims builder
     */
    public static JWTClaimsSet.Builder statementClaims(final String iss, final String sub, final RSAKey subjectKey) {
        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
                .issuer(iss)
                .subject(sub)
                .issueTime(new Date())
                .expirationTime(new Date(System.currentTimeMillis() + 600_000))
                .claim("jwks", new JWKSet(subjectKey.toPublicJWK()).toJSONObject());
        return iss.equals(sub) ? builder.claim("metadata", Map.of("federation_entity", Map.of())) : builder;
    }

    /**
     * Sign claims with an RSA key whose kid goes into the header.
     *
     * @param key the signing key
     * @param claims the claims
     * @return the signed JWT
     * @throws JOSEException if signing fails
     */
    public static SignedJWT sign(final RSAKey key, final JWTClaimsSet claims) throws JOSEException {
        final SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256)
                .type(new JOSEObjectType("entity-statement+jwt")).keyID(key.getKeyID()).build(), claims);
        jwt.sign(new RSASSASigner(key));
        return jwt;
    }

}
