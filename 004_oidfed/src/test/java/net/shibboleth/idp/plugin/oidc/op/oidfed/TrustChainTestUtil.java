/*
 * Builds signed JWTs for federation tests: entity statements, trust anchor self-statements, trust
 * marks and a four-element trust chain. Every token is signed in signedJwt, which sets the typ and
 * kid headers and picks an RSA or EC signer from the algorithm family. Entity statements are then
 * parsed back through Nimbus EntityStatement.parse. Failures call Assert.fail, which throws, so
 * the null returns only satisfy the compiler.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;

import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.testng.Assert;

public class TrustChainTestUtil {

    /**
     * Generates fresh 2048-bit RSA keys on each call and returns the chain leaf first: the leaf's
     * own statement, the intermediate's statement about the leaf, the anchor's statement about the
     * intermediate, then the anchor's self-statement.
     */
    public static List<EntityStatement> chainWithIntermediate(final EntityStatement leaf, final String anchorId, final String intermediateId) {
        try {
            final var anchorKey = new RSAKeyGenerator(2048)
                    .keyID("mockTrustAnchorKey")
                    .keyUse(KeyUse.SIGNATURE)
                    .generate();
            final var intermediateKey = new RSAKeyGenerator(2048)
                    .keyID("mockIntermediateKey")
                    .keyUse(KeyUse.SIGNATURE)
                    .generate();
            final var trustAnchor = trustAnchor(JWSAlgorithm.RS256, anchorKey, anchorId);
            final var intermediateStatement = entityStatement(JWSAlgorithm.RS256, anchorKey, new JWTClaimsSet.Builder()
                    .subject(intermediateId)
                    .issueTime(new Date())
                    .issuer(anchorId)
                    .build());
            // Starts from all of the leaf's claims and replaces sub, iat and iss, so the leaf's
            // other claims are carried into a statement signed by the intermediate key.
            final var leafSubordinateStatement = entityStatement(JWSAlgorithm.RS256, intermediateKey, new JWTClaimsSet.Builder(leaf.getClaimsSet().toJWTClaimsSet())
                    .subject(leaf.getEntityID().getValue())
                    .issueTime(new Date())
                    .issuer(intermediateId)
                    .build());
            return List.of(leaf, leafSubordinateStatement, intermediateStatement, trustAnchor);
        }
        catch (ParseException | JOSEException e) {
            Assert.fail("Could not construct trust chain", e);
            return null;
        }
    }

    /**
     * A trust anchor statement is self-issued, with iss and sub both set to entityId.
     */
    public static EntityStatement trustAnchor(final JWSAlgorithm algorithm, final JWK jwk, final String entityId){
        return entityStatement(algorithm, jwk, new JWTClaimsSet.Builder()
                .subject(entityId)
                .issueTime(new Date())
                .issuer(entityId)
                .build());
    }

    public static EntityStatement entityStatement(final JWSAlgorithm algorithm, final JWK jwk, final JWTClaimsSet claimsSet) {
        try {
            return EntityStatement.parse(signedJwt(
                    algorithm,
                    jwk,
                    "entity-statement+jwt",
                    claimsSet));
        }
        catch (ParseException e) {
            Assert.fail("Could not construct entity configuration", e);
            return null;
        }
    }

    /**
     * Builds a statement with the claims Nimbus requires (iat, exp, the signer's public jwks and, for a
     * self-issued statement, an empty federation_entity metadata), plus the given claims.
     */
    public static EntityStatement entityStatement(final JWK jwk, final String iss, final String sub, final Map<String, Object> claims) {
        final var builder = new JWTClaimsSet.Builder()
                .issuer(iss)
                .subject(sub)
                .issueTime(new Date())
                .expirationTime(new Date(System.currentTimeMillis() + 600_000))
                .claim("jwks", new JWKSet(jwk.toPublicJWK()).toJSONObject());
        // Only a self-issued statement gets the empty federation_entity metadata.
        if (iss.equals(sub)) {
            builder.claim("metadata", Map.of("federation_entity", Map.of()));
        }
        // The caller's claims are applied last, so one with the same name, such as "exp" or
        // "metadata", replaces the value set above.
        claims.forEach(builder::claim);
        return entityStatement(JWSAlgorithm.RS256, jwk, builder.build());
    }

    public static SignedJWT trustMark(final JWSAlgorithm algorithm, final JWK jwk, final String iss, final String sub, final String id, final Instant exp) {
        final var builder = new JWTClaimsSet.Builder()
                .subject(sub)
                .issuer(iss)
                .claim("id", id)
                .issueTime(new Date())
                .expirationTime(exp == null ? null : Date.from(exp));
        return signedJwt(algorithm, jwk, "trust-mark+jwt", builder.build());
    }

    public static SignedJWT signedJwt(final JWSAlgorithm algorithm, final JWK jwk, final String type, final JWTClaimsSet claimsSet) {
        final SignedJWT signedJwt = new SignedJWT(
                new JWSHeader.Builder(algorithm).type(new JOSEObjectType(type)).keyID(jwk.getKeyID()).build(),
                claimsSet);
        try {
            // RSA-family algorithms use the key as an RSA key; every other algorithm takes the
            // ECDSA path and needs an EC key.
            if (JWSAlgorithm.Family.RSA.contains(algorithm)) {
                signedJwt.sign(new RSASSASigner(jwk.toRSAKey()));
            }
            else {
                signedJwt.sign(new ECDSASigner(jwk.toECKey()));
            }
            return signedJwt;
        }
        catch (final JOSEException e) {
            Assert.fail("Could not construct signed JWT", e);
            return null;
        }
    }

}
