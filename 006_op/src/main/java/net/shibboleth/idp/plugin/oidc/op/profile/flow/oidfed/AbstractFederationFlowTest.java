/*
 * Builds signed OpenID Federation statements and stubs the federation HTTP client so that OIDC OP
 * flow tests can resolve trust chains without a network. Statement builders return compact JWT
 * strings, mockResponse wraps a string as a canned HTTP response, and mapResponse binds that
 * response to one exact request URL on the injected mock client. The *ConfigureMockHttpClient
 * helpers chain these three steps for a leaf → trust anchor topology, or leaf → intermediate →
 * anchor for test vectors. Keys are generated once per class load and shared by all tests, while
 * client and intermediate ids come from static counters so each test can claim fresh URLs.
 */
package net.shibboleth.idp.plugin.oidc.op.profile.flow.oidfed;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTClaimsSet.Builder;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ErrorResponse;
import com.nimbusds.oauth2.sdk.Response;
import com.nimbusds.oauth2.sdk.id.Issuer;
import com.nimbusds.openid.connect.sdk.SubjectType;
import com.nimbusds.openid.connect.sdk.op.OIDCProviderMetadata;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import net.minidev.json.JSONObject;
import net.shibboleth.idp.plugin.oidc.op.profile.flow.AbstractOidcFlowTest;
import net.shibboleth.oidfed.messaging.impl.ResolveEntityResponse;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.oidfed.testing.TestFederationCredentials;
import net.shibboleth.shared.logic.Constraint;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.core5.http.ClassicHttpRequest;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.HttpEntity;
import org.mockito.ArgumentMatcher;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;

/**
 * Subclasses pass their flow id to the parent and call the configure helpers before running the
 * flow, because each outgoing federation request is answered only by a stub whose URL matches
 * exactly.
 */
public class AbstractFederationFlowTest extends AbstractOidcFlowTest {

    /**
     * Used here only as a request header name, which removeHeaders clears before each test method.
     */
    public static final String USE_CUSTOM_RESOLVER_API_CONDITION = "useCustomResolverApi";

    /**
     * Also a request header name cleared before each test; the constant's name and its string
     * value are spelled differently, so match on the value when tracing it.
     */
    public static final String USE_CUSTOM_FAILBACK_TO_LOCAL_CONDITION = "useCustomFallbackToLocal";

    /**
     * Static, so one counter is shared by every instance of this class and its subclasses in the
     * JVM; uniqueClientId turns each increment into a distinct client id.
     */
    static final AtomicInteger clientIndex = new AtomicInteger();

    /**
     * Shared counter behind uniqueIntermediateId, kept apart from the client counter so both
     * sequences start at zero.
     */
    static final AtomicInteger intermediateIndex = new AtomicInteger();

    /**
     * Set as the redirect URI in every RP metadata these helpers build, and forced into
     * test-vector metadata as redirect_uris.
     */
    protected final String redirectUri = "https://rp.federation.local/cb";

    protected final String clientIdPattern = "https://testrp4op%s.federation.local";

    protected final String intermediateIdPattern = "https://intermediate-authority4op%s.federation.local";

    protected final String trustedIntermediateId = "https://local-trusted-intermediate-authority.federation.local";

    /**
     * Default authority hint of every leaf configuration built here and the iss of statements from
     * subordinateStatement and the resolve response.
     */
    protected final String anchorId = "https://trust-anchor.federation.local";

    /**
     * Advertised in the anchor configuration; subordinateStatementUrl builds the stubbed fetch
     * URLs from it, so the two must stay in step or the flow's fetch finds no stub.
     */
    protected final String anchorFetchEndpoint = anchorId + "/fetch";

    /**
     * Advertised as federation_resolve_endpoint and used by rpResolveEntityConfigureMockHttpClient
     * to build the stubbed resolve URL.
     */
    protected final String anchorResolveEndpoint = anchorId + "/resolve";

    protected final String trustMarkIssuerId = "https://trust-mark-issuer.federation.local";

    /**
     * Both trust mark URLs appear only in the federation_entity metadata of
     * trustMarkIssuerConfiguration.
     */
    protected final String trustMarkEndpoint = trustMarkIssuerId + "/issue";

    protected final String trustMarkStatusEndpoint = trustMarkIssuerId + "/status";

    protected final String issuer = "https://op.example.org";

    /**
     * Its public half is placed in the RP's openid_relying_party jwks and it is the default signer
     * for request objects; it is separate from leafKey, which signs federation statements.
     */
    protected static JWK rpKey;

    /**
     * Federation entity key: signs the RP and OP entity configurations and is the subject key the
     * anchor's subordinate statements list by default, so the leaf's jwks and the anchor's
     * statement agree.
     */
    protected static JWK leafKey;

    /**
     * Used only by rpEntityConfigurationUnmatchingKey, as a signer that the leaf's published jwks
     * does not contain.
     */
    protected static JWK anchorKey;

    /**
     * Taken from the shared test credentials rather than generated; signs the anchor
     * configuration, resolve responses and the subordinate statements from the overloads that take
     * no issuer key.
     */
    protected static JWK trustedAnchorKey = TestFederationCredentials.trustAnchorKey();

    /**
     * Published by and signing intermediate configurations, and the subject key the anchor lists
     * in test-vector chains.
     */
    protected static JWK intermediateKey;

    protected static JWK trustedIntermediateKey = TestFederationCredentials.intermediateKey();

    /**
     * Signs and is published by trustMarkIssuerConfiguration; trust mark status responses take
     * their signer as an argument instead.
     */
    protected static JWK trustMarkIssuerKey;

    protected String subject = "jdoe";

    /**
     * Must be a Mockito mock in the test context, since mapResponse stubs it through Mockito.when;
     * federation fetches made by the flow are answered from these stubs.
     */
    @Autowired
    @Qualifier("shibboleth.oidfed.HttpClient")
    protected HttpClient federationHttpClient;

    /**
     * Stubbed separately through mapVanillaOidcResponse; a stub placed on one client does not
     * answer requests sent through the other.
     */
    @Autowired
    @Qualifier("shibboleth.oidc.NonBrowser.HttpClient")
    protected HttpClient vanillaOidcHttpClient;

    @Autowired
    @Qualifier("shibboleth.oidfed.JWTPayloadJSONObjectMapper")
    protected ObjectMapper payloadObjectMapper;

    static {
        // All keys are created once when the class loads, so every test shares the same key
        // material; Assert.fail throws, so a missing RSA provider aborts class initialization
        // instead of leaving keys null.
        try {
            rpKey = initializeNewJwk("RSA", 2048, "mockRpKey");
            leafKey = initializeNewJwk("RSA", 2048, "mockLeafKey");
            anchorKey = initializeNewJwk("RSA", 2048, "mockAnchorKey");
            intermediateKey = initializeNewJwk("RSA", 2048, "mockIntermediateKey");
            trustMarkIssuerKey = initializeNewJwk("RSA", 2048, "mockTrustMarkIssuerKey");
        } catch (NoSuchAlgorithmException e) {
            Assert.fail("Could not initialize keys for the tests", e);
        }
    }

    protected AbstractFederationFlowTest(final String flowId) {
        super(flowId);
    }

    /**
     * Runs before each test method so a condition header left on the shared request by an earlier
     * test does not carry into the next.
     */
    @BeforeMethod
    public void removeHeaders() {
        request.removeHeader(USE_CUSTOM_RESOLVER_API_CONDITION);
        request.removeHeader(USE_CUSTOM_FAILBACK_TO_LOCAL_CONDITION);
    }

    /**
     * Only "RSA" is accepted; any other name throws NoSuchAlgorithmException carrying that name.
     * The returned JWK also holds the private key, so callers publish it via toPublicJWK or
     * JWKSet.toJSONObject(true), which keep public parts only.
     */
    protected static JWK initializeNewJwk(final String algorithm, final int size, final String kid)
            throws NoSuchAlgorithmException {
        if ("RSA".equals(algorithm)) {
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm);
            keyGen.initialize(size);
            KeyPair keyPair = keyGen.generateKeyPair();
            return new RSAKey.Builder((RSAPublicKey) keyPair.getPublic()).privateKey(keyPair.getPrivate()).keyID(kid)
                    .build();
        } else {
            throw new NoSuchAlgorithmException(algorithm);
        }
    }

    /**
     * Copies every map entry into the claim set in the map's iteration order and wraps it in an
     * unsigned JWT with no signature part.
     */
    protected JWT plainRequestObject(final Map<String, Object> claims) {
        final Builder builder = new Builder();
        for (final String claim : claims.keySet()) {
            builder.claim(claim, claims.get(claim));
        }
        return new PlainJWT(builder.build());
    }

    /**
     * Signs with rpKey, the key published in the RP metadata these helpers build, so the result
     * verifies against that metadata.
     */
    protected JWT signedRequestObject(final Map<String, Object> claims) {
        return signedRequestObject(claims, rpKey);
    }

    /**
     * Builds an RS256 header whose kid is the signing key's id, so a verifier can pick the
     * matching key from a jwks by kid.
     */
    protected JWT signedRequestObject(final Map<String, Object> claims, final JWK jwk) {
        return signedRequestObject(claims, new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(jwk.getKeyID()).build(),
                jwk);
    }

    /**
     * Header and key are independent arguments, so a test can pass a header whose algorithm or kid
     * disagrees with the key actually used.
     */
    protected JWT signedRequestObject(final Map<String, Object> claims, final JWSHeader header, final JWK jwk) {
        final Builder builder = new Builder();
        for (final String claim : claims.keySet()) {
            builder.claim(claim, claims.get(claim));
        }
        // toRSAKey expects an RSA JWK, and it must include the private part for RSASSASigner to
        // sign.
        try {
            final SignedJWT jwt = new SignedJWT(header, builder.build());
            final RSASSASigner signer = new RSASSASigner(jwk.toRSAKey());
            jwt.sign(signer);
            return jwt;
        } catch (final JOSEException e) {
            // Assert.fail throws, so the null return is never reached and only satisfies the
            // compiler.
            Assert.fail(e.getMessage(), e);
            return null;
        }
    }

    protected String entityConfigurationUrl(final String entityId) {
        return entityId + "/.well-known/openid-federation";
    }

    /**
     * URLEncoder escapes the subject, so a client id becomes
     * sub=https%3A%2F%2Ftestrp4op0.federation.local; RequestUriMatcher compares whole strings, so
     * this encoding must equal what the flow's client sends.
     */
    protected String subordinateStatementUrl(final String fetchEndpoint, final String subject) {
        return fetchEndpoint + "?sub=" + URLEncoder.encode(subject, Charset.forName("UTF-8"));
    }

    protected String resolveEntityUrl(final String resolveEndpoint, final String subject,
            final String... trustAnchors) {
        StringBuilder builder = new StringBuilder(resolveEndpoint + "?sub="
                + URLEncoder.encode(subject, Charset.forName("UTF-8")));
        for (String trustAnchor : trustAnchors) {
            builder.append("&trust_anchor=" + URLEncoder.encode(trustAnchor, Charset.forName("UTF-8")));
        }
        // entity_type is always openid_relying_party, so URLs from this builder only stand for RP
        // resolve requests.
        builder.append("&entity_type=openid_relying_party");
        return builder.toString();
    }

    /**
     * Stubs executeOpen for any target and context whose request URI string equals requestUri.
     * Stubs accumulate across calls; when several match, Mockito answers with the most recently
     * registered one, so stubbing the same URL again replaces the earlier answer. The same
     * response object is returned on every matching call.
     */
    @SuppressWarnings("resource")
    protected void mapResponse(final String requestUri, final ClassicHttpResponse classicResponse)
            throws IOException {
        Mockito.when(federationHttpClient.executeOpen(ArgumentMatchers.any(),
                ArgumentMatchers.argThat(new RequestUriMatcher(requestUri)),
                ArgumentMatchers.any())).thenReturn(classicResponse);
    }

    /**
     * Same stubbing as mapResponse but on the non-browser OIDC client, for requests the flow sends
     * outside the federation client.
     */
    @SuppressWarnings("resource")
    protected void mapVanillaOidcResponse(final String requestUri, final ClassicHttpResponse classicResponse)
            throws IOException {
        Mockito.when(vanillaOidcHttpClient.executeOpen(ArgumentMatchers.any(),
                ArgumentMatchers.argThat(new RequestUriMatcher(requestUri)),
                ArgumentMatchers.any())).thenReturn(classicResponse);
    }

    /**
     * Defaults to HTTP 200 with the entity-statement JWT media type, the form every statement
     * served by the configure helpers takes.
     */
    protected ClassicHttpResponse mockResponse(final String contents)
            throws UnsupportedOperationException, IOException {
        return mockResponse(200, "application/entity-statement+jwt", contents);
    }

    /**
     * Response and entity are both mocks, and only getCode, getEntity, getContentType and
     * getContent are stubbed, so other accessors give Mockito defaults. The body stream is created
     * once at stubbing time and the same instance is returned on every getContent call, so its
     * bytes can be read through only once; getBytes uses the platform default charset.
     */
    protected ClassicHttpResponse mockResponse(final int code, final String contentType, final String contents)
            throws UnsupportedOperationException, IOException {
        final ClassicHttpResponse classicResponse = Mockito.mock(ClassicHttpResponse.class);
        Mockito.when(classicResponse.getCode()).thenReturn(code);
        final HttpEntity responseEntity = Mockito.mock(HttpEntity.class);
        Mockito.when(responseEntity.getContentType()).thenReturn(contentType);
        Mockito.when(responseEntity.getContent()).thenReturn(new ByteArrayInputStream(contents.getBytes()));
        Mockito.when(classicResponse.getEntity()).thenReturn(responseEntity);
        return classicResponse;
    }

    /**
     * Default RP metadata (redirectUri plus rpKey's public key) in a configuration signed by
     * leafKey.
     */
    protected String rpEntityConfiguration(final String clientId, final String... authorityHints)
            throws URISyntaxException {
        OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI(redirectUri));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        return rpEntityConfiguration(clientId, metadata, authorityHints);
    }

    /**
     * The leafKey parameter shadows the static field: it both signs the configuration and is its
     * published jwks, while the RP metadata still carries rpKey.
     */
    protected String rpEntityConfiguration(final String clientId, final JWK leafKey, final String... authorityHints)
            throws URISyntaxException {
        OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI(redirectUri));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        return rpEntityConfiguration(clientId, metadata, null, leafKey, authorityHints);
    }

    /**
     * Routes through the trust-mark overload with no trust marks and the static leafKey.
     */
    protected String rpEntityConfiguration(final String clientId, final OIDCClientMetadata metadata,
            final String... authorityHints) throws URISyntaxException {
        return rpEntityConfiguration(clientId, metadata, null, leafKey, authorityHints);
    }

    /**
     * Leaves crit out by passing null.
     */
    protected String rpEntityConfiguration(final String clientId, final OIDCClientMetadata metadata,
            final List<Map<String, String>> trustMarks, final JWK leafKey, final String... authorityHints)
            throws URISyntaxException {
        return rpEntityConfiguration(clientId, metadata, trustMarks, null, leafKey, authorityHints);
    }

    /**
     * Self-signed: iss and sub are both clientId, valid from now for 300 seconds. jwks holds only
     * the public half of leafKey, which then signs the statement, so it verifies against its own
     * jwks. With no hints, authority_hints becomes [anchorId], making the anchor the RP's direct
     * superior.
     */
    protected String rpEntityConfiguration(final String clientId, final OIDCClientMetadata metadata,
            final List<Map<String, String>> trustMarks, final List<String> crit, final JWK leafKey,
            final String... authorityHints) throws URISyntaxException {

        final Builder builder = new Builder().issuer(clientId).subject(clientId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", metadata.toJSONObject()))
                .claim("authority_hints", authorityHints == null ||
                        authorityHints.length == 0 ? new String[] { anchorId } : authorityHints);
        // trust_marks and crit are left out entirely when null rather than emitted as empty.
        if (trustMarks != null) {
            builder.claim("trust_marks", trustMarks);
        }
        if (crit != null) {
            builder.claim("crit", crit);
        }

        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, leafKey, builder.build()).serialize();
    }

    /**
     * Same shape as the metadata-object overload but takes raw metadata as a map, wrapped in a
     * JSONObject under openid_relying_party, so test vectors can place arbitrary members there.
     */
    protected String rpEntityConfiguration(final String clientId, final Map<String, Object> metadata,
            final List<Map<String, String>> trustMarks, final List<String> crit, final JWK leafKey,
            final String... authorityHints) throws URISyntaxException {

        final Builder builder = new Builder().issuer(clientId).subject(clientId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", new JSONObject(metadata)))
                .claim("authority_hints", authorityHints == null ||
                        authorityHints.length == 0 ? new String[] { anchorId } : authorityHints);
        if (trustMarks != null) {
            builder.claim("trust_marks", trustMarks);
        }
        if (crit != null) {
            builder.claim("crit", crit);
        }

        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, leafKey, builder.build()).serialize();
    }

    /**
     * Publishes leafKey in jwks but signs with anchorKey, so the signature cannot be verified with
     * any key in the statement's own jwks.
     */
    protected String rpEntityConfigurationUnmatchingKey(final String clientId, final OIDCClientMetadata metadata,
            final String... authorityHints) throws URISyntaxException {

        final JWTClaimsSet claimsSet = new Builder().issuer(clientId).subject(clientId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", metadata.toJSONObject()))
                .claim("authority_hints", authorityHints == null ||
                        authorityHints.length == 0 ? new String[] { anchorId } : authorityHints)
                .build();

        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, anchorKey, claimsSet).serialize();
    }

    /**
     * Self-signed with trustMarkIssuerKey, advertising the trust mark issue and status endpoints
     * under federation_entity; authority hints default to the anchor as for leaves.
     */
    protected String trustMarkIssuerConfiguration(final String entityId, final String... authorityHints) {

        final JWTClaimsSet claimsSet = new Builder().issuer(entityId).subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(trustMarkIssuerKey).toJSONObject(true))
                .claim("authority_hints", authorityHints == null ||
                        authorityHints.length == 0 ? new String[] { anchorId } : authorityHints)
                .claim("metadata", Map.of("federation_entity",
                        Map.of("federation_trust_mark_endpoint", trustMarkEndpoint,
                                "federation_trust_mark_status_endpoint", trustMarkStatusEndpoint)))
                .build();

        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, trustMarkIssuerKey, claimsSet).serialize();
    }

    /**
     * Uses emptyOpMetadata, the same metadata opConfigureMockHttpClient puts in the anchor's
     * statement, so both links describe the OP alike.
     */
    protected String opEntityConfiguration(final String issuer, final String... authorityHints)
            throws URISyntaxException {
        return opEntityConfiguration(issuer, emptyOpMetadata(issuer), authorityHints);
    }

    /**
     * Self-signed by leafKey with the metadata under openid_provider, valid for 300 seconds.
     */
    protected String opEntityConfiguration(final String issuer, final OIDCProviderMetadata metadata,
            final String... authorityHints) throws URISyntaxException {

        final JWTClaimsSet claimsSet = new Builder().issuer(issuer).subject(issuer)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_provider", metadata.toJSONObject()))
                .claim("authority_hints", authorityHints == null ||
                        authorityHints.length == 0 ? new String[] { anchorId } : authorityHints)
                .build();

        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, leafKey, claimsSet).serialize();
    }

    /**
     * Metadata is placed as given, so the caller supplies the entity-type keys such as
     * openid_relying_party.
     */
    protected String entityConfiguration(final String entityId, final Map<String, Object> metadata,
            final String... authorityHints) {

        final JWTClaimsSet claimsSet = new Builder().issuer(entityId).subject(entityId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", metadata)
                .claim("authority_hints", authorityHints == null ||
                        authorityHints.length == 0 ? new String[] { anchorId } : authorityHints)
                .build();

        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, leafKey, claimsSet).serialize();
    }

    /**
     * No constraints, and the default trust mark issuer mapping.
     */
    protected String trustedAnchorConfiguration() {
        return trustedAnchorConfiguration(null);
    }

    protected String trustedAnchorConfiguration(final Map<String, Object> constraints) {
        return trustedAnchorConfiguration(constraints, Map.of("https://example.org/email-allowing-trust-mark",
                List.of(trustMarkIssuerId)));
    }

    /**
     * Signs with trustedAnchorKey and publishes exactly that key as the anchor's jwks.
     */
    protected String trustedAnchorConfiguration(final Map<String, Object> constraints,
            final Map<String, List<String>> trustMarkIssuers) {

        return trustedAnchorConfiguration(constraints, trustMarkIssuers, trustedAnchorKey,
                new JWKSet(trustedAnchorKey));
    }

    /**
     * Signer and jwks are separate arguments, so a test can make the anchor publish one key set
     * and sign with a key outside it. There are no authority_hints, marking the anchor as the top
     * of every chain, and the advertised fetch and resolve endpoints are the ones the stubbed URLs
     * are built from.
     */
    protected String trustedAnchorConfiguration(final Map<String, Object> constraints,
            final Map<String, List<String>> trustMarkIssuers, final JWK signerKey, final JWKSet jwks) {
        final Builder builder = new Builder().issuer(anchorId).subject(anchorId).issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", jwks.toJSONObject(true))
                .claim("metadata",
                        Map.of("federation_entity",
                                Map.of("federation_fetch_endpoint", anchorFetchEndpoint,
                                        "federation_resolve_endpoint", anchorResolveEndpoint)));
        // Each optional claim is omitted when null, so a null trustMarkIssuers gives an anchor
        // with no trust_mark_issuers entry.
        if (constraints != null) {
            builder.claim("constraints", constraints);
        }
        if (trustMarkIssuers != null) {
            builder.claim("trust_mark_issuers", trustMarkIssuers);
        }
        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, signerKey, builder.build()).serialize();
    }

    /**
     * Default intermediate publishes and signs with intermediateKey.
     */
    protected String intermediateConfiguration(final String intermediateId) {
        return intermediateConfiguration(intermediateId, new JWKSet(intermediateKey), intermediateKey);
    }

    /**
     * Advertises intermediateId + "/fetch" as its fetch endpoint, the URL the test-vector helper
     * stubs, and names the anchor as its only authority hint.
     */
    protected String intermediateConfiguration(final String intermediateId, final JWKSet jwks, final JWK signerKey) {

        final JWTClaimsSet claimsSet = new Builder().issuer(intermediateId).subject(intermediateId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", jwks.toJSONObject(true))
                .claim("metadata", Map.of("federation_entity",
                        Map.of("federation_fetch_endpoint", intermediateId + "/fetch")))
                .claim("authority_hints", new String[] { anchorId })
                .build();

        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, signerKey, claimsSet).serialize();
    }

    /**
     * The first argument becomes the statement's sub; iss is always anchorId and the listed
     * subject key defaults to leafKey.
     */
    protected String subordinateStatement(final String issuer, final Map<String, Object> metadata) {
        return subordinateStatement(issuer, metadata, leafKey);
    }

    protected String subordinateStatement(final String issuer, final Map<String, Object> metadata,
            final List<String> metadataPolicyCrit, final List<String> crit) {
        return subordinateStatement(issuer, metadata, metadataPolicyCrit, crit, leafKey);
    }

    protected String subordinateStatement(final String issuer, final Map<String, Object> metadata,
            final JWK subjectKey) {
        return subordinateStatement(issuer, metadata, null, null, subjectKey);
    }

    /**
     * Anchor-issued subordinate statement: iss is anchorId, sub is the value passed as issuer,
     * signed by trustedAnchorKey, with jwks carrying the subject's public key.
     * metadata_policy_crit and crit are passed through as given; the shorter overloads pass null
     * for both.
     */
    protected String subordinateStatement(final String issuer, final Map<String, Object> metadata,
            final List<String> metadataPolicyCrit, final List<String> crit, final JWK subjectKey) {

        final JWTClaimsSet claimsSet = new Builder().issuer(anchorId).subject(issuer).issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(subjectKey).toJSONObject(true))
                .claim("metadata", metadata)
                .claim("metadata_policy_crit", metadataPolicyCrit)
                .claim("crit", crit)
                .build();

        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, trustedAnchorKey, claimsSet).serialize();
    }

    /**
     * Statement with a chosen issuer and signer, used for both links of the test-vector chain: iss
     * is issuer, sub is subjectId, jwks lists subjetKey's public part, and metadata_policy is
     * rpPolicy, keyed by entity type by the caller.
     */
    protected String rpSubordinateStatement(final String issuer, final JWK issuerKey, final JWK subjetKey,
            final String subjectId, final Map<String, Object> rpPolicy, final String... authorityHints) {

        final JWTClaimsSet claimsSet = new Builder().issuer(issuer).subject(subjectId).issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(subjetKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))
                .claim("metadata_policy", rpPolicy)
                .build();

        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, issuerKey, claimsSet)
                .serialize();
    }

    /**
     * Like rpSubordinateStatement plus a constraints claim; the anchor-constraints helpers call it
     * with anchorId and trustedAnchorKey as issuer and signer.
     */
    protected String subordinateStatement(final String issuer, final JWK issuerKey, final JWK subjetKey,
            final String subjectId, final Map<String, Object> rpPolicy, final Map<String, Object> constraints) {

        final JWTClaimsSet claimsSet = new Builder().issuer(issuer).subject(subjectId).issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(subjetKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))
                .claim("metadata_policy", rpPolicy)
                .claim("constraints", constraints)
                .build();

        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, issuerKey, claimsSet)
                .serialize();
    }

    /**
     * Resolve response with no trust marks.
     */
    protected String rpResolveEntityResponse(final String clientId, final Map<String, Object> metadata) {
        return rpResolveEntityResponse(clientId, metadata, null);
    }

    /**
     * Builds what the anchor's resolve endpoint returns for the RP: a trust chain ordered leaf
     * first (RP configuration signed by leafKey), then the anchor's statement about the RP, then
     * the anchor's own configuration. The outer JWT is issued by the anchor about clientId,
     * carries the caller's metadata and trust marks, and is signed by trustedAnchorKey with the
     * resolve-response typ header.
     */
    protected String rpResolveEntityResponse(final String clientId, final Map<String, Object> metadata,
            final List<Map<String, String>> trustMarks) {
        OIDCClientMetadata rpMetadata = new OIDCClientMetadata();
        try {
            rpMetadata.setRedirectionURI(new URI(redirectUri));
        } catch (URISyntaxException e) {
            // Assert.fail throws here, so a malformed redirectUri stops the test before rpMetadata
            // is used.
            Assert.fail("Could not initialize an URI", e);
        }
        rpMetadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        final List<String> trustChain;
        try {
            trustChain = List.of(rpEntityConfiguration(clientId, rpMetadata, trustMarks, leafKey),
                    subordinateStatement(clientId,
                            Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject())),
                    trustedAnchorConfiguration());
        } catch (URISyntaxException e) {
            // Unreachable after Assert.fail, but required so the final trustChain is definitely
            // assigned on every path the compiler sees.
            Assert.fail("Could not build URI", e);
            return null;
        }
        final JWTClaimsSet claimsSet = new Builder().issuer(anchorId).subject(clientId).issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("trust_chain", trustChain)
                .claim("metadata", metadata)
                .claim("trust_marks", trustMarks)
                .build();

        return FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, trustedAnchorKey,
                ResolveEntityResponse.JWT_TYPE_HEADER.toString(), claimsSet)
                .serialize();
    }

    protected String uniqueClientId() {
        return String.format(clientIdPattern, clientIndex.getAndIncrement());
    }

    protected String uniqueIntermediateId() {
        return String.format(intermediateIdPattern, intermediateIndex.getAndIncrement());
    }

    /**
     * Stubs the two-link chain walked for a leaf directly under the anchor: the RP configuration,
     * the anchor configuration and the anchor's fetch answer about the RP, all from defaults; any
     * checked exception becomes a test failure.
     */
    protected void rpConfigureMockHttpClient(final String clientId) {
        try {
            // RP EC
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId)));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch RP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * The RP metadata carries a jwks_uri in place of inline jwks; only the three federation URLs
     * are stubbed here, not jwksUri itself.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final URI jwksUri) {
        OIDCClientMetadata metadata = new OIDCClientMetadata();
        try {
            metadata.setRedirectionURI(new URI(redirectUri));
            metadata.setJWKSetURI(jwksUri);
            // RP EC
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId, metadata)));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch RP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * The given leafKey signs and is published by the RP configuration, while the anchor's
     * statement still lists the static leafKey, so passing a different key makes the two links
     * name different keys.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final JWK leafKey) {
        try {
            // RP EC
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId, leafKey)));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch RP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Custom RP metadata goes into the RP's own configuration; the anchor's statement carries
     * empty RP metadata.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final OIDCClientMetadata metadata) {
        try {
            // RP EC
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId, metadata)));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch RP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Here the custom metadata goes into the anchor's statement about the RP, while the RP's own
     * configuration uses defaults.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final JSONObject metadata) {
        try {
            // RP EC
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId)));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch RP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId),
                    mockResponse(
                            subordinateStatement(clientId, Map.of("openid_relying_party", metadata))
                    ));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Serves a prebuilt RP configuration alongside the default anchor configuration.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final String rpEntityConfiguration) {
        rpConfigureMockHttpClient(clientId, rpEntityConfiguration, trustedAnchorConfiguration());
    }

    /**
     * Both configurations arrive prebuilt, so no URISyntaxException can arise and only the
     * I/O-related exceptions are caught.
     */
    protected void rpConfigureMockHttpClient(final String clientId, final String rpEntityConfiguration,
            final String trustedAnchorConfiguration) {
        try {
            // RP EC
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration));

            // TA fetch RP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()))));
        } catch (UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * The anchor's statement about the RP comes from the constraints overload: iss anchorId,
     * signed by trustedAnchorKey, listing leafKey, with empty RP metadata and the given
     * constraints.
     */
    protected void rpConfigureMockHttpClientWithAnchorConstraints(final String clientId,
            final Map<String, Object> constraints) {
        try {
            // RP EC
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId)));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch RP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    anchorId, trustedAnchorKey, leafKey, clientId,
                    Map.of("openid_relying_party", Collections.emptyMap()), constraints)));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Sets metadata_policy_crit on the anchor's statement about the RP while crit stays null.
     */
    protected void rpConfigureMockHttpClientWithMetadataCrit(final String clientId, final List<String> crit) {
        try {
            // RP EC
            mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId)));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch RP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId), mockResponse(subordinateStatement(
                    clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()),
                    crit, null)));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * configCrit goes into the RP's own configuration and subordinateCrit into the anchor's
     * statement, so crit handling can be tested on either link alone.
     */
    protected void rpConfigureMockHttpClientWithCrit(final String clientId, final List<String> configCrit,
            final List<String> subordinateCrit) {
        try {
            final OIDCClientMetadata metadata = new OIDCClientMetadata();
            metadata.setRedirectionURI(new URI(redirectUri));
            metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
            // RP EC
            mapResponse(entityConfigurationUrl(clientId),
                    mockResponse(rpEntityConfiguration(clientId, metadata, null, configCrit, leafKey)));
            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            // TA fetch RP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, clientId),
                    mockResponse(subordinateStatement(clientId,
                            Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject()),
                            null, subordinateCrit)));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * URI.create throws unchecked on a bad URI, so this setup needs no try block.
     */
    protected void rpResolveEntityConfigureMockHttpClient(final String clientId) {
        final OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(URI.create(redirectUri));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        rpResolveEntityConfigureMockHttpClient(clientId, metadata);
    }

    protected void rpResolveEntityConfigureMockHttpClient(final String clientId,
            final OIDCClientMetadata metadata) {
        rpResolveEntityConfigureMockHttpClient(clientId, metadata, null);
    }

    /**
     * Stubs only the anchor configuration and a resolve request naming the anchor as sole trust
     * anchor; the RP configuration and fetch URLs get no stub here. The resolve body uses
     * ResolveEntityResponse.HTTP_RESPONSE_CONTENT_TYPE and carries the metadata under
     * openid_relying_party plus any trust marks.
     */
    protected void rpResolveEntityConfigureMockHttpClient(final String clientId,
            final OIDCClientMetadata metadata, final List<Map<String, String>> trustMarks) {
        try {
            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));
            // TA resolve RP
            mapResponse(resolveEntityUrl(anchorResolveEndpoint, clientId, anchorId),
                    mockResponse(200, ResolveEntityResponse.HTTP_RESPONSE_CONTENT_TYPE.toString(),
                            rpResolveEntityResponse(clientId, Map.of("openid_relying_party",
                                    metadata.toJSONObject()), trustMarks)));
        } catch (UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    @SuppressWarnings("unchecked")
    protected void rpConfigureMockHttpClient(final String clientId, final Map<String, Object> testVector) {
        final String intermediateId = uniqueIntermediateId();
        try {
            // RP EC
            Map<String, Object> vectorMetadata = (Map<String, Object>) testVector.get("metadata");
            if (vectorMetadata.isEmpty()) {
                // Empty vector metadata falls back to the default RP metadata, with the
                // intermediate as the only authority hint so the chain runs through it.
                mapResponse(entityConfigurationUrl(clientId), mockResponse(rpEntityConfiguration(clientId, intermediateId)));
            } else {
                // Copies the vector map before changing it; redirect_uris and jwks are forced to
                // redirectUri and rpKey's public key, overwriting any vector values for those
                // keys.
                Map<String, Object> metadata = new HashMap<>(vectorMetadata);
                metadata.put("redirect_uris", List.of(redirectUri));
                metadata.put("jwks", new JWKSet(rpKey.toPublicJWK()).toJSONObject());
                // Passing a JSONObject selects the raw-map overload, since JSONObject is a Map;
                // the two nulls leave out trust_marks and crit.
                mapResponse(entityConfigurationUrl(clientId),
                        mockResponse(rpEntityConfiguration(clientId, new JSONObject(metadata), null, null, leafKey,
                                intermediateId)));
            }

            // Int EC
            mapResponse(entityConfigurationUrl(intermediateId), mockResponse(intermediateConfiguration(intermediateId)));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch int
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, intermediateId),
                    mockResponse(
                            rpSubordinateStatement(
                                    anchorId, trustedAnchorKey, intermediateKey, intermediateId,
                                    Map.of("openid_relying_party", testVector.get("TA")),
                                    anchorId
                            )
                    ));

            // int fetch RP
            mapResponse(subordinateStatementUrl(intermediateId + "/fetch", clientId),
                    mockResponse(
                            rpSubordinateStatement(
                                    intermediateId, intermediateKey, leafKey, clientId,
                                    Map.of("openid_relying_party", testVector.get("INT")),
                                    intermediateId
                            )
                    ));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Minimal OP metadata: issuer, the public subject type and a fixed jwks_uri that none of these
     * helpers stubs.
     */
    protected OIDCProviderMetadata emptyOpMetadata(final String issuer) {
        return new OIDCProviderMetadata(new Issuer(issuer), List.of(SubjectType.PUBLIC),
                URI.create("https://mock.example.org/jwks"));
    }

    /**
     * OP counterpart of the default RP setup: the OP configuration and the anchor's statement both
     * carry emptyOpMetadata(issuer), so the two links agree.
     */
    protected void opConfigureMockHttpClient(final String issuer) {
        try {
            // OP EC
            mapResponse(entityConfigurationUrl(issuer), mockResponse(opEntityConfiguration(issuer)));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch OP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, issuer), mockResponse(subordinateStatement(
                    issuer, Map.of("openid_provider", emptyOpMetadata(issuer).toJSONObject()))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * The given metadata goes into both the OP configuration and the anchor's statement about the
     * OP.
     */
    protected void opConfigureMockHttpClient(final String issuer, final OIDCProviderMetadata metadata) {
        try {
            // OP EC that matches incoming data
            mapResponse(entityConfigurationUrl(issuer), mockResponse(opEntityConfiguration(issuer, metadata)));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch OP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, issuer), mockResponse(
                    subordinateStatement(issuer, Map.of("openid_provider", metadata.toJSONObject()))));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Custom metadata appears only in the anchor's statement; the OP configuration itself uses
     * emptyOpMetadata.
     */
    protected void opConfigureMockHttpClient(final String issuer, final JSONObject metadata) {
        try {
            // OP EC
            mapResponse(entityConfigurationUrl(issuer), mockResponse(opEntityConfiguration(issuer)));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch OP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, issuer), mockResponse(
                    subordinateStatement(issuer, Map.of("openid_provider", metadata))
            ));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Serves a prebuilt OP configuration, while the anchor's statement still describes
     * emptyOpMetadata(issuer).
     */
    protected void opConfigureMockHttpClient(final String issuer, final String opEntityConfiguration) {
        try {
            // OP EC
            mapResponse(entityConfigurationUrl(issuer), mockResponse(opEntityConfiguration));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch OP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, issuer), mockResponse(
                    subordinateStatement(issuer, Map.of("openid_provider", emptyOpMetadata(issuer).toJSONObject()))));
        } catch (UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * Anchor statement from the constraints overload with empty openid_provider metadata, listing
     * leafKey as the OP's key.
     */
    protected void opConfigureMockHttpClientWithAnchorConstraints(final String issuer,
            final Map<String, Object> constraints) {
        try {
            // OP EC
            mapResponse(entityConfigurationUrl(issuer), mockResponse(opEntityConfiguration(issuer)));

            // TA EC
            mapResponse(entityConfigurationUrl(anchorId), mockResponse(trustedAnchorConfiguration()));

            // TA fetch OP
            mapResponse(subordinateStatementUrl(anchorFetchEndpoint, issuer), mockResponse(subordinateStatement(
                    anchorId, trustedAnchorKey, leafKey, issuer,
                    Map.of("openid_provider", Collections.emptyMap()), constraints)));
        } catch (UnsupportedOperationException | IOException | URISyntaxException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }
    }

    /**
     * parseResponse comes from the parent; both assertions fail with message before the cast, so a
     * success or a non-error response ends the test instead of raising ClassCastException.
     */
    protected ErrorResponse parseErrorResponse(final FlowExecutionResult result, final String message) {
        final Response response = parseResponse(result);
        Assert.assertFalse(response.indicatesSuccess(), message);
        Assert.assertTrue(response instanceof ErrorResponse, message);
        return (ErrorResponse) response;
    }

    /**
     * Compares the OAuth error code exactly.
     */
    protected void assertErrorCode(final FlowExecutionResult result, final String errorCode, final String message) {
        final ErrorResponse errorResponse = parseErrorResponse(result, message);
        Assert.assertEquals(errorResponse.getErrorObject().getCode(), errorCode, message);
    }

    /**
     * Checks the description is present first, so a missing one fails with message rather than a
     * NullPointerException from contains; the match is a plain substring test.
     */
    protected void assertErrorDescriptionContains(final FlowExecutionResult result, final String errorDescription,
            final String message) {
        final ErrorResponse errorResponse = parseErrorResponse(result, message);
        Assert.assertNotNull(errorResponse.getErrorObject().getDescription(), message);
        Assert.assertTrue(errorResponse.getErrorObject().getDescription().contains(errorDescription), message);
    }

    /**
     * Adds the JWT-bearer client assertion pair to the caller's map in place, replacing any values
     * already under those keys.
     */
    protected void populateClientAssertionParams(final Map<String, String> requestParameters, final JWT jwt) {
        requestParameters.put("client_assertion", jwt.serialize());
        requestParameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
    }

    /**
     * iss and sub both clientId, aud the given audience, expiry ten minutes ahead, and a fresh jti
     * from the parent's idGenerator so repeated assertions differ; no iat is set and the set is
     * returned unsigned.
     */
    protected JWTClaimsSet validJwtAuthenticationClaimsSet(final String clientId, final String audience) {
        return new Builder().subject(clientId).issuer(clientId).audience(audience)
                .expirationTime(Date.from(Instant.now().plusSeconds(600)))
                .jwtID(idGenerator.generateIdentifier()).build();
    }

    /**
     * Status response JWT typed trust-mark-status-response+jwt, carrying iss, iat, trust_mark and
     * status but no sub or exp; signerKey is an argument, so tests can sign with a key other than
     * the trust mark issuer's.
     */
    protected String trustMarkStatusResponse(final String issuer, final String trustMark, final String status,
            final JWK signerKey) {
        final JWTClaimsSet claimsSet = new Builder().issuer(issuer).issueTime(Date.from(Instant.now()))
                .claim("trust_mark", trustMark)
                .claim("status", status)
                .build();
        return FederationJwtSupport.signedJwt(JWSAlgorithm.RS256, signerKey,
                "trust-mark-status-response+jwt", claimsSet).serialize();
    }

    /**
     * Matches on the full request URI string only; method, headers and target host play no part.
     */
    protected class RequestUriMatcher implements ArgumentMatcher<ClassicHttpRequest> {

        @Nonnull
        private final String uri;

        public RequestUriMatcher(final String value) {
            // The URL is checked with Constraint.isNotEmpty when the matcher is built, that is
            // when the stub is registered rather than when the flow runs.
            uri = Constraint.isNotEmpty(value, "URI value cannot be null");
        }

        /**
         * A null request or a URI that cannot be parsed counts as no match, so Mockito moves on to
         * other stubs or its default answer.
         */
        @Override public boolean matches(final ClassicHttpRequest match) {
            try {
                return match != null && uri.equals(match.getUri().toString());
            } catch (URISyntaxException e) {
                return false;
            }
        }
    }
}
