/*
 * Builds signed OpenID Federation statements, trust marks and trust chains for tests. Each
 * statement is signed with signedJwt and then parsed back through entityStatement, using the
 * Jackson mapper from payloadObjectMapper. Subject equal to issuer yields an entity configuration;
 * any other pair yields a subordinate statement. On a signing or parsing failure, each builder
 * calls TestNG's Assert.fail, which throws, so the null return after it only satisfies the
 * compiler.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleAbstractTypeResolver;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.text.ParseException;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.EntityStatement;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl.EntityConfigurationImpl;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl.SubordinateStatementImpl;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.jackson.InstantDeserializer;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.jackson.JWKSetDeserializer;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.claim.Metadata;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.claim.impl.MetadataImpl;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy.FederationMetadataPolicyDeserializer;
import net.shibboleth.oidc.metadata.policy.MetadataPolicy;

import org.testng.Assert;

public class TrustChainTestUtil {

    /**
     * Returns a four-element chain ordered from leaf to anchor: the given leaf, the leaf's
     * subordinate statement signed by the intermediate, the intermediate's subordinate statement
     * signed by the anchor, and the anchor's self-issued configuration.
     */
    static public List<EntityStatement<?>> chainWithIntermediate(final EntityStatement<?> leaf,
            final String anchorId, final String intermediateId) {
        try {
            // Each call generates fresh 2048-bit keys, so chains from separate calls never share
            // signing keys, though the key IDs are the same fixed strings.
            final RSAKey anchorKey = new RSAKeyGenerator(2048).keyID("mockTrustAnchorKey").keyUse(KeyUse.SIGNATURE).generate();
            final RSAKey intermediateKey = new RSAKeyGenerator(2048).keyID("mockIntermediateKey").keyUse(KeyUse.SIGNATURE).generate();

            final var trustAnchor = trustAnchor(JWSAlgorithm.RS256, anchorKey, anchorId);

            final var intermediateStatement = entityStatement(JWSAlgorithm.RS256, anchorKey,
                    new JWTClaimsSet.Builder().subject(intermediateId).issueTime(new Date()).issuer(anchorId).build());
            // Starts from every claim of the leaf, then overrides iat and sets the issuer to the
            // intermediate. Subject and issuer therefore differ and the result parses as a
            // subordinate statement, unless the leaf's subject equals intermediateId.
            final var leafSubordinateStatement = entityStatement(JWSAlgorithm.RS256, intermediateKey,
                    new JWTClaimsSet.Builder(leaf.getJwt().getJWTClaimsSet()).subject(leaf.getSubject()).issueTime(new Date())
                            .issuer(intermediateId).build());

            return List.of(leaf, leafSubordinateStatement, intermediateStatement, trustAnchor);

        } catch (JOSEException | ParseException e) {
            Assert.fail("Could not construct trust chain", e);
            return null;
        }
    }

    /**
     * Subject and issuer are both entityId, so entityStatement parses the result as an entity
     * configuration.
     */
    static public EntityStatement<?> trustAnchor(final JWSAlgorithm algorithm, final JWK jwk,
            final String entityId) {
        return entityStatement(algorithm, jwk, new JWTClaimsSet.Builder().subject(entityId).issueTime(new Date()).issuer(entityId).build());
    }

    static public EntityStatement<?> entityStatement(final JWSAlgorithm algorithm, final JWK jwk,
            final JWTClaimsSet claimsSet) {
        return entityStatement(signedJwt(algorithm, jwk, "entity-statement+jwt", claimsSet));
    }

    static public EntityStatement<?> entityStatement(final SignedJWT jwt) {

        try {
            // The subject claim must be present, since equals is called on it. A missing subject
            // throws NullPointerException, which is not caught here.
            if (jwt.getJWTClaimsSet().getSubject().equals(jwt.getJWTClaimsSet().getIssuer())) {
                return EntityConfigurationImpl.parse(jwt, payloadObjectMapper());

            } else {
                return SubordinateStatementImpl.parse(jwt, payloadObjectMapper());
            }

        } catch (JsonProcessingException | ParseException e) {
            Assert.fail("Could not construct entity configuration", e);
            return null;
        }
    }

    @Nonnull
    static public ObjectMapper payloadObjectMapper() {
        // Each call builds a new mapper, so the returned instance is not shared between callers.
        final SimpleModule jacksonModule = new SimpleModule();
        jacksonModule.addDeserializer(MetadataPolicy.class, new FederationMetadataPolicyDeserializer("scope"));
        jacksonModule.addDeserializer(JWKSet.class, new JWKSetDeserializer());
        jacksonModule.addDeserializer(Instant.class, new InstantDeserializer());
        final SimpleAbstractTypeResolver jacksonResolver = new SimpleAbstractTypeResolver();
        // Lets Jackson instantiate the Metadata interface by mapping it to MetadataImpl.
        jacksonResolver.addMapping(Metadata.class, MetadataImpl.class);
        jacksonModule.setAbstractTypes(jacksonResolver);

        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(jacksonModule);
        return objectMapper;
    }

    /**
     * The id is written as the trust_mark_type claim. A null exp leaves the expiration claim unset
     * rather than failing.
     */
    static public SignedJWT trustMark(final JWSAlgorithm algorithm, final JWK jwk, final String iss, final String sub, final String id, final Instant exp) {
        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
                .subject(sub)
                .issuer(iss)
                .claim("trust_mark_type", id)
                .issueTime(new Date())
                .expirationTime(exp == null ? null : Date.from(exp));
        return signedJwt(algorithm, jwk, "trust-mark+jwt", builder.build());
    }

    static public SignedJWT signedJwt(final JWSAlgorithm algorithm, final JWK jwk, final String type, final JWTClaimsSet claimsSet) {
        // The header carries the algorithm, the given typ value and the key's kid. If the JWK has
        // no key ID, the kid is left unset.
        return signedJwt(algorithm, jwk,
                new JWSHeader.Builder(algorithm)
                        .type(new JOSEObjectType(type))
                        .keyID(jwk.getKeyID())
                        .build(),
                claimsSet);
    }

    static public SignedJWT signedJwt(final JWSAlgorithm algorithm, final JWK jwk, final JWSHeader header, final JWTClaimsSet claimsSet)  {
        final SignedJWT signedJwt = new SignedJWT(header, claimsSet);
        try {
            // Any algorithm outside the RSA family is treated as ECDSA. The JWK must therefore be
            // of the matching key type for the chosen algorithm.
            if (JWSAlgorithm.Family.RSA.contains(algorithm)) {
                signedJwt.sign(new RSASSASigner(jwk.toRSAKey()));
            } else {
                signedJwt.sign(new ECDSASigner(jwk.toECKey()));
            }
            return signedJwt;

        } catch (JOSEException e) {
            Assert.fail("Could not construct signed JWT", e);
            return null;
        }
    }
}
