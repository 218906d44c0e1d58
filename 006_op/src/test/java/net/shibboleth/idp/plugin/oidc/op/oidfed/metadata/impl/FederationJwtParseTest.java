/*
 * Parses signed JWTs built by SignedJwtTestSupport into each federation wrapper, using one shared
 * ObjectMapper, and checks the claims the wrappers expose. Two RSA keys play leaf and anchor: the
 * leaf self-signs its entity configuration, and the anchor signs the subordinate statement and the
 * other JWTs. The tests cover the values read back, that a wrapper hands back the JWT instance it
 * was given, and which missing or malformed claims make parsing fail.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl;

import static net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.SignedJwtTestSupport.sign;
import static net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.SignedJwtTestSupport.statementClaims;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;

import java.util.List;
import java.util.Map;

import net.shibboleth.shared.logic.ConstraintViolationException;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** Tests for parsing signed federation JWTs into their typed wrappers. */
public class FederationJwtParseTest {

    /** Reads the payloads. */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /** The leaf's key. */
    private RSAKey leafKey;

    /** The anchor's key. */
    private RSAKey anchorKey;

    @BeforeClass public void setUp() throws Exception {
        leafKey = new RSAKeyGenerator(2048).keyID("leaf").generate();
        anchorKey = new RSAKeyGenerator(2048).keyID("anchor").generate();
    }

    /** An entity configuration and a subordinate statement come back with issuer, subject and keys. */
    @Test public void testEntityStatements() throws Exception {
        final SignedJWT ecJwt = sign(leafKey, statementClaims("https://rp.example.org", "https://rp.example.org", leafKey)
                .claim("authority_hints", List.of("https://ta.example.org"))
                .claim("metadata", Map.of("openid_relying_party", Map.of("client_name", "RP")))
                .build());
        // getJwt returns the same SignedJWT instance that was passed to parse, as the assertSame
        // below requires.
        final EntityConfigurationImpl ec = EntityConfigurationImpl.parse(ecJwt, objectMapper);
        Assert.assertSame(ec.getJwt(), ecJwt);
        Assert.assertEquals(ec.getIssuer(), "https://rp.example.org");
        Assert.assertEquals(ec.getSubject(), "https://rp.example.org");
        // The jwks claim holds only leafKey's public part, so the read key set equals the public
        // JWK and not the private key.
        Assert.assertEquals(ec.getParsedPayload().getJWKSet().getKeys(), List.of(leafKey.toPublicJWK()));

        // The anchor signs a statement about the leaf that carries the leaf's key. Issuer and
        // subject differ, so statementClaims adds no metadata claim.
        final SubordinateStatementImpl ss = SubordinateStatementImpl.parse(
                sign(anchorKey, statementClaims("https://ta.example.org", "https://rp.example.org", leafKey).build()),
                objectMapper);
        Assert.assertEquals(ss.getIssuer(), "https://ta.example.org");
        Assert.assertEquals(ss.getSubject(), "https://rp.example.org");
        Assert.assertEquals(ss.getParsedPayload().getJWKSet().getKeys(), List.of(leafKey.toPublicJWK()));
    }

    /** Trust marks, their status, signed key sets and resolve responses come back with their issuer. */
    @Test public void testOtherWrappers() throws Exception {
        // One JWT with only iss, sub and status serves every other wrapper. Their payloads read
        // just the issuer and ignore unknown claims.
        final SignedJWT jwt = sign(anchorKey, new JWTClaimsSet.Builder().issuer("https://ta.example.org")
                .subject("https://rp.example.org").claim("status", "active").build());

        Assert.assertEquals(TrustMarkImpl.parse(jwt, objectMapper).getIssuer(), "https://ta.example.org");
        Assert.assertEquals(TrustMarkStatusImpl.parse(jwt, objectMapper).getIssuer(), "https://ta.example.org");
        Assert.assertEquals(SignedKeysetImpl.parse(jwt, objectMapper).getIssuer(), "https://ta.example.org");
        Assert.assertEquals(ResolveEntityResponseImpl.parse(jwt, objectMapper).getIssuer(), "https://ta.example.org");
    }

    /** A payload without issuer, a statement without subject, and malformed keys are refused. */
    @Test public void testMissingIssuerOrSubjectRefused() throws Exception {
        // noIssuer lacks iss and noSubject lacks sub, and neither carries jwks or exp.
        final SignedJWT noIssuer = sign(leafKey, new JWTClaimsSet.Builder().subject("https://rp.example.org").build());
        final SignedJWT noSubject = sign(anchorKey, new JWTClaimsSet.Builder().issuer("https://ta.example.org").build());

        // A missing issuer fails with ConstraintViolationException, both for an entity
        // configuration and for a trust mark.
        Assert.assertThrows(ConstraintViolationException.class, () -> EntityConfigurationImpl.parse(noIssuer, objectMapper));
        Assert.assertThrows(ConstraintViolationException.class, () -> TrustMarkImpl.parse(noIssuer, objectMapper));
        // A missing subject fails only for the entity statement types, while a trust mark built
        // from the same JWT parses and reports its issuer.
        Assert.assertThrows(ConstraintViolationException.class, () -> SubordinateStatementImpl.parse(noSubject, objectMapper));
        Assert.assertEquals(TrustMarkImpl.parse(noSubject, objectMapper).getIssuer(), "https://ta.example.org");

        // The jwks value is an object whose keys member is a string rather than an array of keys.
        final SignedJWT badKeys = sign(leafKey, new JWTClaimsSet.Builder().issuer("https://rp.example.org")
                .subject("https://rp.example.org").claim("jwks", Map.of("keys", "none")).build());
        // JWKSet.parse rejects that value, and JWKSetDeserializer rethrows the failure as a
        // JsonMappingException, which is a JsonProcessingException.
        Assert.assertThrows(JsonProcessingException.class, () -> EntityConfigurationImpl.parse(badKeys, objectMapper));
    }

}
