/*
 * Tests the subordinate statement cache against mocked federation HTTP responses. Each test builds
 * a JWT claims set for a subject and signs or otherwise encodes it. It maps that as the response
 * for the issuer's fetch URL, next to the issuer's entity configuration, and then asks the cache
 * for that subject. An accepted statement comes back as a single container holding a parsed
 * statement. A rejected, missing or failed fetch must give an empty list or a container whose
 * statement is null, while a MetadataCacheException fails the test. Most negative tests change one
 * claim, header, key or response from the valid baseline.
 */
package net.shibboleth.idp.plugin.oidc.op.profile.flow.oidfed.cache;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSAEncrypter;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import java.io.IOException;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.shibboleth.idp.plugin.oidc.op.oidfed.TrustChainTestUtil;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.IssuerEntityIDCriterion;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.ResponseContainerExpirationCriterion;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.SubjectEntityIDCriterion;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.subordinate.SubordinateStatementContainer;
import net.shibboleth.idp.plugin.oidc.op.profile.flow.oidfed.AbstractFederationFlowTest;
import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidc.metadata.cache.MetadataCacheException;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Tests for the subordinate statement metadata cache.
 */
public class SubordinateStatementMetadataCacheTest extends AbstractFederationFlowTest {

    /**
     * The cache under test, injected by its bean qualifier from the test's Spring context. Every
     * test reads through this one instance, so each uses its own subject id for its lookups.
     */
    @Autowired @Qualifier("shibboleth.oidfed.SubordinateEntityStatementMetadataCache")
    MetadataCache<SubordinateStatementContainer> subordinateStatementCache;

    /**
     * Passes the resource path "oidfed/entity-configuration" to the base class. The tests below
     * query the cache directly and don't drive a flow themselves.
     */
    protected SubordinateStatementMetadataCacheTest() {
        super("oidfed/entity-configuration");
    }

    /**
     * Baseline case: the trust anchor issues a statement about a new subject, signed with the
     * trust anchor key and typed entity-statement+jwt. It carries the leaf public key set and an
     * empty federation_entity metadata block. Most trust anchor tests below change one element of
     * this setup.
     */
    @Test public void testValidSubordinateStatement()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        // The same id is used as sub, in the fetch URL and in the subject criterion, so all three
        // agree.
        final var entityId = uniqueClientId();
        // iat is now and exp is 300 seconds later, so the statement is current during the test.
        // toJSONObject(true) exports only the public parts of leafKey for the jwks claim.
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // Signed with the trust anchor's key, matching the iss claim. The wrong-key test below
        // shows that the same claims signed with leafKey are rejected.
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        // Two responses are registered before the lookup: the issuer's entity configuration, and
        // the subject-specific URL under the trust anchor's /fetch endpoint.
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        try {
            // Looks up by subject and issuer, with an expiration instant 300 seconds ahead. The
            // cache returns a list of containers, not a bare statement.
            final var result = subordinateStatementCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion("https://trust-anchor.federation.local")));

            // One subject and issuer pair is expected to yield exactly one container.
            Assert.assertNotNull(result);
            Assert.assertEquals(result.size(), 1);
            // A container's statement can be null, which is what the negative helper accepts, so
            // the positive tests check it explicitly.
            final var statement = result.get(0).getStatement();

            Assert.assertNotNull(statement);
            assert statement != null;
            // No custom_so_claim was put into the claims, and none may appear among the parsed
            // custom claims. Contrast the custom critical claim test, where it is expected to
            // appear.
            Assert.assertNull(statement.getParsedPayload().getCustomClaims().get("custom_so_claim"));

        } catch (MetadataCacheException e) {
            // For a valid statement, an exception from the lookup is a failure, not an acceptable
            // empty result.
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * Same acceptance check, but the statement is issued by an intermediate rather than the trust
     * anchor. The intermediate's entity configuration declares a fetch endpoint with
     * private_key_jwt as its auth method.
     */
    @Test public void testValidSubordinateStatement_clientAuthentication()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var intermediateId = uniqueIntermediateId();
        // Both subject and issuer are fresh ids here: uniqueClientId for the subject and
        // uniqueIntermediateId for the issuer.
        final var builder = new JWTClaimsSet.Builder()
                .issuer(intermediateId)
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // Signed with intermediateKey, the same key the intermediate publishes in its own
        // configuration below, so the signer matches iss.
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, intermediateKey,
                "entity-statement+jwt", builder.build()).serialize();

        // Self-issued configuration (iss equals sub) that publishes the intermediate's public key.
        // It declares the fetch endpoint, the private_key_jwt auth method and ES512 as the
        // supported endpoint signing algorithm.
        final var ecBuilder = new JWTClaimsSet.Builder()
                .issuer(intermediateId)
                .subject(intermediateId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(intermediateKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Map.of(
                        "federation_fetch_endpoint", intermediateId + "/fetch",
                        "federation_fetch_endpoint_auth_methods", List.of("private_key_jwt"),
                        "endpoint_auth_signing_alg_values_supported", List.of("ES512"))));
        // Built with entityStatement instead of signedJwt; its JWT is serialized when the response
        // is mapped.
        final var intermediateConfiguration = TrustChainTestUtil.entityStatement(JWSAlgorithm.RS256, intermediateKey,
                ecBuilder.build());

        // The intermediate's configuration takes the place of the trust anchor configuration; this
        // test maps no trust anchor response at all.
        mapResponse(entityConfigurationUrl(intermediateId), mockResponse(intermediateConfiguration.getJwt().serialize()));
        // Unlike the trust anchor tests, the statement is mapped to the bare fetch endpoint URL
        // rather than to a subordinateStatementUrl built with the subject.
        mapResponse(intermediateId + "/fetch", mockResponse(subordinateStatement));

        try {
            // The issuer criterion names the intermediate, matching the configuration and endpoint
            // mapped above. assertNoSubordinateStatement always uses the trust anchor as issuer,
            // so it would not fit here.
            final var result = subordinateStatementCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion(intermediateId)));

            Assert.assertNotNull(result);
            Assert.assertEquals(result.size(), 1);
            final var statement = result.get(0).getStatement();

            Assert.assertNotNull(statement);
            assert statement != null;
            Assert.assertNull(statement.getParsedPayload().getCustomClaims().get("custom_so_claim"));

        } catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * A crit claim listing subordinate_crit is accepted, while default_crit in
     * testWithUnrecognizedCriticalClaim is rejected. Whether a critical name passes therefore
     * depends on the name itself.
     */
    @Test public void testValidSubordinateStatement_customCriticalClaim()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("crit", List.of("subordinate_crit"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // Apart from the crit claim, the signing and mapping match the baseline.
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        try {
            final var result = subordinateStatementCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion("https://trust-anchor.federation.local")));

            Assert.assertNotNull(result);
            Assert.assertEquals(result.size(), 1);

            final var statement = result.get(0).getStatement();
            Assert.assertNotNull(statement);
            assert statement != null;
            // The claims set built above holds no custom_so_claim, yet the parsed payload must
            // contain it with value custom_so_value. So in this case the claim is added while the
            // statement is resolved, not taken from the signed payload.
            Assert.assertEquals(statement.getParsedPayload().getCustomClaims().get("custom_so_claim"), "custom_so_value");

        } catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * An unsigned statement must be refused even though its claims equal the baseline.
     */
    @Test public void testUnsignedSubordinateStatement()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // PlainJWT serializes with alg none and an empty signature segment, so there is no
        // signature to check against the issuer's keys.
        final var subordinateStatement = new PlainJWT(builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        // The shared negative check looks the subject up with the trust anchor as issuer.
        assertNoSubordinateStatement(entityId);
    }

    /**
     * A signed statement wrapped in a JWE must not come back as a usable subordinate statement.
     */
    @Test public void testEncryptedSubordinateStatement()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // The inner JWT is signed with leafKey, not the trust anchor key, so even after decryption
        // its signature would not match the issuer.
        final var signedJwt = TrustChainTestUtil
                .signedJwt(JWSAlgorithm.RS256, leafKey, "entity-statement+jwt", builder.build());

        // RSA-OAEP-256 key wrapping with A256GCM content encryption. The cty value JWT marks the
        // payload as a nested JWT.
        final var jwe = new JWEObject(
                new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM).contentType("JWT").build(),
                new Payload(signedJwt));
        try {
            // Encrypts to leafKey's RSA key. A JOSEException fails the test at once, since the
            // later lookup would be meaningless without a JWE.
            jwe.encrypt(new RSAEncrypter(leafKey.toRSAKey()));
        } catch (JOSEException e) {
            Assert.fail("Encryption failed", e);
        }

        // Compact JWE serialization has five dot-separated segments, where a signed statement has
        // three.
        final var subordinateStatement = jwe.serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * default_crit in crit makes the statement invalid. Together with the subordinate_crit test,
     * this checks that only recognised names may be marked critical.
     */
    @Test public void testWithUnrecognizedCriticalClaim()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("crit", List.of("default_crit"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * jwks is present and well formed, but naming it in crit, a standard claim, makes the
     * statement invalid.
     */
    @Test public void testWithStandardClaimAsCriticalClaim()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("crit", List.of("jwks"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Header and claims match the baseline. Only the signer changes: leafKey, the subject's own
     * key, instead of the issuer's key.
     */
    @Test public void testSignatureWithNonMathchingKey()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // signing with wrong key
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, leafKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * The statement is served at this subject's fetch URL but names a different subject in its
     * claims. The cache must not return it for the requested subject.
     */
    @Test public void testValidClaims_nonMatchingSubject()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        // payload contains another subject
        final var claimsEntityId = uniqueClientId();
        // sub is claimsEntityId; entityId is used only for the URL mapping and the query.
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(claimsEntityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Only the typ header changes from the baseline, which makes the statement invalid.
     */
    @Test public void testValidClaims_invalidTypeHeader()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // The third argument, "jwt", replaces the "entity-statement+jwt" string that the accepted
        // tests pass in this position.
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                        "jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * A trust_chain parameter in the JWS header makes an otherwise valid statement unacceptable.
     */
    @Test public void testValidClaims_forbiddenHeader_trustChain()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // Built by hand with RS256, the entity-statement+jwt type and the trust anchor's key id,
        // so the custom trust_chain parameter is the only thing added.
        final var header = new JWSHeader.Builder(JWSAlgorithm.RS256)
                .type(new JOSEObjectType("entity-statement+jwt"))
                .keyID(trustedAnchorKey.getKeyID())
                .customParam("trust_chain", "forbidden")
                .build();
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, header,
                builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Same as the trust_chain case, with peer_trust_chain as the forbidden header parameter.
     */
    @Test public void testValidClaims_forbiddenHeader_peerTrustChain()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        // Mirrors the trust_chain header; only the parameter name changes.
        final var header = new JWSHeader.Builder(JWSAlgorithm.RS256)
                .type(new JOSEObjectType("entity-statement+jwt"))
                .keyID(trustedAnchorKey.getKeyID())
                .customParam("peer_trust_chain", "forbidden")
                .build();
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey, header,
                builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * An iat 300 seconds in the future makes the statement invalid.
     */
    @Test public void testIssuedInFuture()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        // exp is computed the same way, so it falls at or just after iat and is not in the past.
        // The future iat is the point of this test.
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now().plusSeconds(300))) // issued inFuture
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * With no sub claim, the statement can't be tied to the requested subject and is rejected.
     */
    @Test public void testMissingSub()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                // missing sub
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * exp is 300 seconds before iat, so the statement is already expired when it is fetched.
     */
    @Test public void testExpired()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        // Example: with now = T, iat = T and exp = T - 300s.
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().minusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Leaving out the jwks claim makes the statement invalid, even with a good signature.
     */
    @Test public void testMissingJwks()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                // missing jwks
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * max_path_length given as the string "non_integer" instead of a number makes the constraints,
     * and so the statement, invalid.
     */
    @Test public void testInvalidConstraints_maxPathLength()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("constraints", Map.of("max_path_length", "non_integer"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * naming_constraints given as a plain string instead of an object is rejected.
     */
    @Test public void testInvalidConstraints_namingConstraint()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("constraints", Map.of("naming_constraints", "not_map"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * allowed_entity_types given as a string instead of a list is rejected.
     */
    @Test public void testInvalidConstraints_allowedEntityTypes()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("constraints", Map.of("allowed_entity_types", "not_list"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Correctly typed constraints are accepted: an integer path length of 5, a one-element entity
     * type list, and a naming_constraints object with a permitted list.
     */
    @Test public void testValidConstraints()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        // Declared as Map<String, Object> because the three values are an Integer, a List and a
        // Map.
        final Map<String, Object> constraints = new HashMap<>();
        constraints.put("max_path_length", 5);
        constraints.put("allowed_entity_types", List.of("openid_relying_party"));
        constraints.put("naming_constraints", Map.of("permitted", List.of(".example.com")));
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("constraints", constraints)
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        try {
            final var result = subordinateStatementCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion("https://trust-anchor.federation.local")));

            Assert.assertNotNull(result);
            Assert.assertEquals(result.size(), 1);
            final var statement = result.get(0).getStatement();

            Assert.assertNotNull(statement);
            assert statement != null;
            Assert.assertNull(statement.getParsedPayload().getCustomClaims().get("custom_so_claim"));

        } catch (MetadataCacheException e) {
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

    /**
     * trust_marks in a subordinate statement makes it invalid, even though the trust mark itself
     * is signed by the trust mark issuer key for this same subject.
     */
    @Test public void testForbiddenClaim_trustMark()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        // A trust mark for entityId from the trust mark issuer, with a type URI and an expiry 300
        // seconds ahead, serialized for the claim below.
        final var trustMark = TrustChainTestUtil.trustMark(JWSAlgorithm.RS256, trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local", entityId,
                "https://example.org/email-allowing-trust-mark", Instant.now().plusSeconds(300)).serialize();

        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("trust_marks", List.of(Map.of(
                        "trust_mark_type", "https://example.org/email-allowing-trust-mark",
                        "trust_mark", trustMark)))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * trust_mark_issuers in a subordinate statement makes it invalid.
     */
    @Test public void testForbiddenClaim_trustMarkIssuers()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("trust_mark_issuers", List.of("https://trust-mark-issuer.federation.local"))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * trust_mark_owners in a subordinate statement makes it invalid.
     */
    @Test public void testForbiddenClaim_trustMarkOwners()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        // Owner entry with a sub and a public key set, placed under the trust mark type key in the
        // claim below.
        final Map<String, Object> trustMarkOwner = new HashMap<>();
        trustMarkOwner.put("sub", "https://trust-mark-issuer.federation.local");
        trustMarkOwner.put("jwks", new JWKSet(leafKey).toJSONObject(true));

        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("trust_mark_owners", Map.of("https://example.org/email-allowing-trust-mark", trustMarkOwner))
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * jwks is an object, but not a JWK set (it has no keys member), so the statement is rejected.
     */
    @Test public void testInvalidJwksClaim()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();
        final var builder = new JWTClaimsSet.Builder()
                .issuer("https://trust-anchor.federation.local")
                .subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", Map.of("federation_entity", Collections.emptyMap())) // not a jwks
                .claim("metadata", Map.of("federation_entity", Collections.emptyMap()));
        final var subordinateStatement = TrustChainTestUtil.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                "entity-statement+jwt", builder.build()).serialize();
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        mapResponse(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", entityId), mockResponse(subordinateStatement));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Only the trust anchor configuration is mapped, so the subject's fetch URL has no response.
     * The lookup must still return a result instead of throwing.
     */
    @Test public void testNullResponse()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();

        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));

        assertNoSubordinateStatement(entityId);
    }

    /**
     * The HTTP client throws IOException on the subject's fetch. The cache must report no
     * statement rather than raise MetadataCacheException.
     */
    @Test public void testExceptionResponse()
            throws MetadataCacheException, UnsupportedOperationException, IOException, URISyntaxException {
        final var entityId = uniqueClientId();

        // Registered first so the issuer configuration is available. Any target and context match
        // the stub below, but the argThat matcher limits the throw to requests for this subject's
        // fetch URL.
        mapResponse(entityConfigurationUrl("https://trust-anchor.federation.local"), mockResponse(trustedAnchorConfiguration()));
        // simulate an exception from the http client
        Mockito.when(federationHttpClient.executeOpen(ArgumentMatchers.any(),
                ArgumentMatchers.argThat(new RequestUriMatcher(subordinateStatementUrl(
                "https://trust-anchor.federation.local/fetch", entityId))), ArgumentMatchers.any()))
                .thenThrow(IOException.class);

        assertNoSubordinateStatement(entityId);
    }

    /**
     * Shared check for the rejection tests: looks up the subject with the trust anchor as issuer
     * and accepts an empty list or a first container without a statement. Because the issuer is
     * fixed, it only fits tests that serve the statement from the trust anchor's fetch endpoint.
     */
    protected void assertNoSubordinateStatement(final String entityId) {

        try {
            final var result = subordinateStatementCache.get(new CriteriaSet(
                    new SubjectEntityIDCriterion(entityId),
                    new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300)),
                    new IssuerEntityIDCriterion("https://trust-anchor.federation.local")));

            Assert.assertNotNull(result);
            // The size check comes first, so get(0) is reached only on a non-empty list. Either an
            // empty list or a null statement counts as no statement.
            Assert.assertTrue(result.size() == 0 || result.get(0).getStatement() == null);
        } catch (MetadataCacheException e) {
            // Rejection must show up in the result; an exception from the lookup fails the test.
            Assert.fail("Could not resolve entity configuration", e);
        }
    }

}
