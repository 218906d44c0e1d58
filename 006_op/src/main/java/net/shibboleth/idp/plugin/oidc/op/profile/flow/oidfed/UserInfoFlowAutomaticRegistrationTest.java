/*
 * Exercises the UserInfo web flow for clients that are not registered ahead of time and are
 * instead registered automatically from an OpenID Federation trust chain named in the access
 * token. Each test builds a sealed access token with buildToken, whose "oidfed_artc" claim lists
 * the chain's entity IDs from the leaf up. It mocks the federation HTTP responses the chain needs,
 * sends the token as a Bearer Authorization header, launches the flow and checks either the
 * UserInfo claims or the error. Trust marks of the email-allowing type decide whether the email
 * claim is released. Request headers switch between local chain resolution, a resolve API and a
 * fallback to local resolution.
 */
package net.shibboleth.idp.plugin.oidc.op.profile.flow.oidfed;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.BearerTokenError;
import com.nimbusds.openid.connect.sdk.UserInfoSuccessResponse;
import com.nimbusds.openid.connect.sdk.claims.UserInfo;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.shibboleth.idp.plugin.oidc.op.token.support.AccessTokenClaimsSet;
import net.shibboleth.idp.plugin.oidc.op.token.support.TokenClaimsSet;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.security.DataSealerException;

import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.opensaml.storage.StorageService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests for the UserInfo flow with automatic federation registration of the client.
 */
public class UserInfoFlowAutomaticRegistrationTest extends AbstractFederationFlowTest {

    @Autowired
    @Qualifier("shibboleth.StorageService")
    StorageService storageService;

    /**
     * Hands the UserInfo flow ID to the base test class; the same ID is passed to launchExecution
     * in every UserInfo test below.
     */
    public UserInfoFlowAutomaticRegistrationTest() {
        super("oidc/userinfo");
    }

    /**
     * Runs before every test so each one starts from a GET request with no Authorization header
     * and then adds exactly one token of its own; a leftover header would add a second Bearer
     * value to the request.
     */
    @BeforeMethod public void removeAuthorizationHeader() throws IOException {
        request.setMethod("GET");
        request.removeHeader("Authorization");
    }

    @Test
    public void testSuccess() throws URISyntaxException, NoSuchAlgorithmException, DataSealerException,
            ComponentInitializationException, IOException {
        // A fresh client ID per test keeps the mocked entity URLs, which are derived from the
        // client ID, separate from those of other tests.
        final String clientId = uniqueClientId();
        // The one-argument overload prepares the mocked federation HTTP client from the client ID
        // alone, with no trust marks in the client's entity configuration.
        rpConfigureMockHttpClient(clientId);

        // The chain is ordered leaf first, then trust anchor; buildToken stores this list
        // unchanged as the token's "oidfed_artc" claim.
        final var token = buildToken(clientId, List.of(clientId, "https://trust-anchor.federation.local"));

        // toAuthorizationHeader yields the "Bearer " scheme followed by the sealed token value.
        request.addHeader("Authorization", token.toAuthorizationHeader());
        final var result = flowExecutor.launchExecution("oidc/userinfo", null, externalContext);

        final var response = parseSuccessResponse(result, UserInfoSuccessResponse.class);
        Assert.assertNotNull(response, "Expected success response for " + clientId);
        Assert.assertEquals(response.getUserInfo().getSubject().getValue(), subject);
        final UserInfo userInfo = response.getUserInfo();
        Assert.assertNotNull(userInfo);
        // With no trust mark in the chain, only the subject is expected: email and nickname stay
        // absent. A null UserInfo JWT means the response body is plain JSON rather than a signed
        // JWT.
        Assert.assertNull(userInfo.getEmailAddress());
        Assert.assertNull(userInfo.getNickname());
        Assert.assertNull(response.getUserInfoJWT());
    }

    @Test
    public void testSuccess_extraClaimViaTrustMark() throws URISyntaxException, NoSuchAlgorithmException,
            DataSealerException, ComponentInitializationException, IOException {
        final String clientId = uniqueClientId();
        // Trust mark signed with RS256 by the trust mark issuer's key, with the client ID as its
        // subject and the email-allowing type, valid for 300 seconds from now.
        final String trustMark = FederationJwtSupport.trustMark(
                JWSAlgorithm.RS256,
                trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                clientId,
                "https://example.org/email-allowing-trust-mark",
                Instant.now().plusSeconds(300)
        ).serialize();
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        // The client's own entity configuration, signed with leafKey, carries the trust mark under
        // "trust_marks" as a type and JWT pair, so the flow finds it while building the chain.
        final String rpEntityConfiguration = rpEntityConfiguration(
                clientId, metadata, List.of(Map.of(
                        "trust_mark_type",
                        "https://example.org/email-allowing-trust-mark",
                        "trust_mark",
                        trustMark)), leafKey);
        final String trustAnchorConfiguration = trustedAnchorConfiguration();
        // The three-argument overload uses the given client and trust anchor configurations
        // instead of the defaults, which is how the trust mark reaches the flow.
        rpConfigureMockHttpClient(clientId, rpEntityConfiguration, trustAnchorConfiguration);
        // To accept the trust mark, the flow must trust its issuer. These mappings serve the
        // issuer's entity configuration, a subordinate statement about the issuer from the trust
        // anchor's fetch endpoint, and an "active" status from the issuer's status endpoint. Any
        // failure while mapping them fails the test at once.
        try {
            mapResponse(
                    entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")));
            // The subordinate statement, signed with trustMarkIssuerKey, gives the issuer an empty
            // federation_entity metadata entry and links it under the trust anchor.
            mapResponse(subordinateStatementUrl(
                            "https://trust-anchor.federation.local/fetch",
                            "https://trust-mark-issuer.federation.local"),
                        mockResponse(subordinateStatement(
                                "https://trust-mark-issuer.federation.local",
                                Map.of("federation_entity", CollectionSupport.emptyMap()),
                                trustMarkIssuerKey)));
            // The status endpoint answers 200 with the trust mark status JWT media type and
            // reports this exact trust mark as active.
            mapResponse("https://trust-mark-issuer.federation.local/status",
                        mockResponse(
                                200,
                                "application/trust-mark-status-response+jwt",
                                trustMarkStatusResponse(
                                        "https://trust-mark-issuer.federation.local",
                                        trustMark,
                                        "active",
                                        trustMarkIssuerKey
                                )));
        } catch (final UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }

        final var token = buildToken(clientId, List.of(clientId, "https://trust-anchor.federation.local"));

        request.addHeader("Authorization", token.toAuthorizationHeader());
        final var result = flowExecutor.launchExecution("oidc/userinfo", null, externalContext);

        final var response = parseSuccessResponse(result, UserInfoSuccessResponse.class);
        Assert.assertEquals(response.getUserInfo().getSubject().getValue(), subject);
        final UserInfo userInfo = response.getUserInfo();
        Assert.assertNotNull(userInfo);
        // The email claim appears only because the trust mark validated, in contrast to
        // testSuccess, where it stays null.
        Assert.assertEquals(userInfo.getEmailAddress(), "jdoe@example.org");
        Assert.assertNull(userInfo.getNickname());
        Assert.assertNull(response.getUserInfoJWT());
    }

    @Test
    public void testSuccess_explicit_extraClaimViaTrustMark() throws URISyntaxException, NoSuchAlgorithmException,
            DataSealerException, ComponentInitializationException, IOException {
        final String clientId = uniqueClientId();
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        final String trustMark = FederationJwtSupport.trustMark(
                JWSAlgorithm.RS256,
                trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                clientId,
                "https://example.org/email-allowing-trust-mark",
                Instant.now().plusSeconds(300)
        ).serialize();
        // Claims for an explicit registration request: a self-issued entity statement (issuer and
        // subject both the client ID) addressed to the OP, holding the public part of leafKey as
        // jwks and the RP metadata. It also names the trust anchor in authority_hints and carries
        // the same trust mark pair used in the automatic case.
        final var builder = new JWTClaimsSet.Builder()
                .issuer(clientId)
                .subject(clientId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .audience("https://op.example.org")
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", metadata.toJSONObject()))
                .claim("authority_hints", new String[] { "https://trust-anchor.federation.local" })
                .claim(
                        "trust_marks",
                        List.of(Map.of(
                                "trust_mark_type",
                                "https://example.org/email-allowing-trust-mark",
                                "trust_mark",
                                trustMark)));
        // Signed with leafKey, whose public key sits in the statement's own jwks claim, so the
        // statement can be verified against its own contents.
        final var explicitRegistrationRequest = FederationJwtSupport.entityStatement(
                JWSAlgorithm.RS256,
                leafKey,
                builder.build()
        ).serialize();


        // Default mocks for the client; the trust mark is delivered in the registration request
        // body rather than in the mocked client entity configuration.
        rpConfigureMockHttpClient(clientId);
        try {
            mapResponse(
                    entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")));
            mapResponse(subordinateStatementUrl(
                    "https://trust-anchor.federation.local/fetch",
                    "https://trust-mark-issuer.federation.local"),
                    mockResponse(subordinateStatement(
                            "https://trust-mark-issuer.federation.local",
                            Map.of("federation_entity", CollectionSupport.emptyMap()),
                            trustMarkIssuerKey)));
            mapResponse("https://trust-mark-issuer.federation.local/status",
                    mockResponse(
                            200,
                            "application/trust-mark-status-response+jwt",
                            trustMarkStatusResponse(
                                    "https://trust-mark-issuer.federation.local",
                                    trustMark,
                                    "active",
                                    trustMarkIssuerKey
                            )));
        } catch (final UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }


        // The registration request is POSTed as an entity statement JWT to the separate
        // "oidfed/register" flow before any UserInfo call.
        setRequest("POST", explicitRegistrationRequest, "application/entity-statement+jwt");
        flowExecutor.launchExecution(
                "oidfed/register",
                null,
                externalContext);

        // Checks that registration never fetched the client's entity configuration over HTTP,
        // because the statement in the request body is used instead of a remote lookup.
        Mockito.verify(federationHttpClient, Mockito.times(0)).executeOpen(
                ArgumentMatchers.any(),
                ArgumentMatchers.argThat(new RequestUriMatcher(entityConfigurationUrl(clientId))),
                ArgumentMatchers.any()
        );


        // Now we can setup the request for UserInfo
        initializeMocks();
        initializeThreadLocals();
        // The registration step left the request as POST; UserInfo is requested with GET, as in
        // the other tests.
        request.setMethod("GET");

        // The token names the same client and chain, so the UserInfo call relies on the
        // registration made above.
        final var token = buildToken(clientId, List.of(clientId, "https://trust-anchor.federation.local"));

        request.addHeader("Authorization", token.toAuthorizationHeader());

        final var result = flowExecutor.launchExecution("oidc/userinfo", null, externalContext);

        final var response = parseSuccessResponse(result, UserInfoSuccessResponse.class);
        Assert.assertEquals(response.getUserInfo().getSubject().getValue(), subject);
        final UserInfo userInfo = response.getUserInfo();
        Assert.assertNotNull(userInfo);
        // The email is released through the trust mark that arrived with the explicit registration
        // request.
        Assert.assertEquals(userInfo.getEmailAddress(), "jdoe@example.org");
        Assert.assertNull(userInfo.getNickname());
        Assert.assertNull(response.getUserInfoJWT());
    }

    @Test
    public void testSuccess_resolveApi() throws Exception {
        final String clientId = uniqueClientId();
        // Mocks the resolve-API responses for this client instead of the local chain-building
        // responses.
        rpResolveEntityConfigureMockHttpClient(clientId);

        // This header switches the test setup to the resolve-API path;
        // testFails_resolveApiFails_noFallback shows that, with it set and nothing mocked, the
        // flow fails with NoTrustChainsResolved.
        request.addHeader("useCustomResolverApi", "true");
        final var token = buildToken(clientId, List.of(clientId, "https://trust-anchor.federation.local"));

        request.addHeader("Authorization", token.toAuthorizationHeader());
        final var result = flowExecutor.launchExecution("oidc/userinfo", null, externalContext);

        final var response = parseSuccessResponse(result, UserInfoSuccessResponse.class);
        Assert.assertEquals(response.getUserInfo().getSubject().getValue(), subject);
        final UserInfo userInfo = response.getUserInfo();
        Assert.assertNotNull(userInfo);
        Assert.assertNull(userInfo.getEmailAddress());
        Assert.assertNull(userInfo.getNickname());
        Assert.assertNull(response.getUserInfoJWT());
    }

    @Test
    public void testSuccess_resolveApi_extraClaimViaTrustMark() throws Exception {
        final String clientId = uniqueClientId();
        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(URI.create("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        final String trustMark = FederationJwtSupport.trustMark(
                JWSAlgorithm.RS256,
                trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                clientId,
                "https://example.org/email-allowing-trust-mark",
                Instant.now().plusSeconds(300)
        ).serialize();

        // The resolved entity gets this metadata and the trust mark pair, so the resolver's answer
        // carries the trust mark to the flow.
        rpResolveEntityConfigureMockHttpClient(clientId, metadata, List.of(Map.of(
                "trust_mark_type",
                "https://example.org/email-allowing-trust-mark",
                "trust_mark",
                trustMark)));
        // Even on the resolve-API path, the issuer's configuration, its subordinate statement and
        // an active status are still mocked, because the trust mark is checked against its issuer.
        try {
            mapResponse(
                    entityConfigurationUrl("https://trust-mark-issuer.federation.local"),
                    mockResponse(trustMarkIssuerConfiguration("https://trust-mark-issuer.federation.local")));
            mapResponse(subordinateStatementUrl(
                    "https://trust-anchor.federation.local/fetch",
                    "https://trust-mark-issuer.federation.local"),
                    mockResponse(subordinateStatement(
                            "https://trust-mark-issuer.federation.local",
                            Map.of("federation_entity", CollectionSupport.emptyMap()),
                            trustMarkIssuerKey)));
            mapResponse("https://trust-mark-issuer.federation.local/status",
                    mockResponse(
                            200,
                            "application/trust-mark-status-response+jwt",
                            trustMarkStatusResponse(
                                    "https://trust-mark-issuer.federation.local",
                                    trustMark,
                                    "active",
                                    trustMarkIssuerKey
                            )));
        } catch (final UnsupportedOperationException | IOException e) {
            Assert.fail("Could not initialize mock HTTP client", e);
        }



        request.addHeader("useCustomResolverApi", "true");
        final var token = buildToken(clientId, List.of(clientId, "https://trust-anchor.federation.local"));

        request.addHeader("Authorization", token.toAuthorizationHeader());

        final var result = flowExecutor.launchExecution("oidc/userinfo", null, externalContext);

        final var response = parseSuccessResponse(result, UserInfoSuccessResponse.class);
        Assert.assertEquals(response.getUserInfo().getSubject().getValue(), subject);
        final UserInfo userInfo = response.getUserInfo();
        Assert.assertNotNull(userInfo);
        // The resolver's trust mark, once checked, releases the email just as in the locally
        // resolved case.
        Assert.assertEquals(userInfo.getEmailAddress(), "jdoe@example.org");
    }

    @Test
    public void testSuccess_resolveApi_noExtraClaimViaAuthorityTrustMark() throws Exception {
        final String clientId = uniqueClientId();

        final var metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(URI.create("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        // This trust mark's subject is the trust anchor, not the client, although it is placed
        // among the client's trust marks.
        final String trustMark = FederationJwtSupport.trustMark(
                JWSAlgorithm.RS256,
                trustMarkIssuerKey,
                "https://trust-mark-issuer.federation.local",
                "https://trust-anchor.federation.local",
                "https://example.org/email-allowing-trust-mark",
                Instant.now().plusSeconds(300)
        ).serialize();

        rpResolveEntityConfigureMockHttpClient(clientId, metadata, List.of(Map.of(
                "trust_mark_type",
                "https://example.org/email-allowing-trust-mark",
                "trust_mark",
                trustMark)));

        // No issuer or status mappings are added; the test expects the trust mark to be ignored
        // because its subject does not match the client.
        request.addHeader("useCustomResolverApi", "true");

        final var token = buildToken(clientId, List.of(clientId, "https://trust-anchor.federation.local"));

        request.addHeader("Authorization", token.toAuthorizationHeader());

        final var result = flowExecutor.launchExecution("oidc/userinfo", null, externalContext);

        final var response = parseSuccessResponse(result, UserInfoSuccessResponse.class);
        Assert.assertEquals(response.getUserInfo().getSubject().getValue(), subject);
        final UserInfo userInfo = response.getUserInfo();
        Assert.assertNotNull(userInfo);
        // No email is released, since the trust mark does not belong to the client's entity.
        Assert.assertNull(userInfo.getEmailAddress());
    }

    @Test
    public void testFails_resolveApiFails_noFallback() throws Exception {
        // No mocks are configured for this client, so neither the resolve API nor any other lookup
        // can produce a chain.
        final String clientId = uniqueClientId();

        request.addHeader("useCustomResolverApi", "true");

        final var token = buildToken(clientId, List.of(clientId, "https://trust-anchor.federation.local"));

        request.addHeader("Authorization", token.toAuthorizationHeader());

        final var result = flowExecutor.launchExecution("oidc/userinfo", null, externalContext);

        // A failed chain resolution surfaces as invalid_request, with the cause name in the error
        // description.
        assertErrorCode(result, "invalid_request");
        assertErrorDescriptionContains(result, "NoTrustChainsResolved");
    }

    @Test
    public void testFails_resolveApiFails_fallbackFails() throws Exception {
        final String clientId = uniqueClientId();

        request.addHeader("useCustomResolverApi", "true");
        // Enables falling back to local resolution after the resolve API fails; with no local
        // mocks either, the fallback fails as well.
        request.addHeader("useCustomFallbackToLocal", "true");

        final var token = buildToken(clientId, List.of(clientId, "https://trust-anchor.federation.local"));

        request.addHeader("Authorization", token.toAuthorizationHeader());

        final var result = flowExecutor.launchExecution("oidc/userinfo", null, externalContext);

        assertErrorCode(result, "invalid_request");
        // The fallback failure reports the same code and cause as the case without a fallback.
        assertErrorDescriptionContains(result, "NoTrustChainsResolved");
    }

    @Test
    public void testSuccess_resolveApiFails_fallbackSuccess() throws Exception {
        final var clientId = uniqueClientId();

        request.addHeader("useCustomResolverApi", "true");
        request.addHeader("useCustomFallbackToLocal", "true");
        // Local mocks exist but resolve-API mocks do not, so only the fallback can succeed;
        // success here shows the fallback was taken.
        rpConfigureMockHttpClient(clientId);

        final var token = buildToken(clientId, List.of(clientId, "https://trust-anchor.federation.local"));

        request.addHeader("Authorization", token.toAuthorizationHeader());
        final var result = flowExecutor.launchExecution("oidc/userinfo", null, externalContext);

        final var response = parseSuccessResponse(result, UserInfoSuccessResponse.class);
        Assert.assertEquals(response.getUserInfo().getSubject().getValue(), subject);
        final UserInfo userInfo = response.getUserInfo();
        Assert.assertNotNull(userInfo);
        Assert.assertNull(userInfo.getEmailAddress());
        Assert.assertNull(userInfo.getNickname());
        Assert.assertNull(response.getUserInfoJWT());
    }

    @Test
    public void testFails_nonMatchingTrustChain() throws Exception {
        final String clientId = uniqueClientId();
        rpConfigureMockHttpClient(clientId);

        // The token's chain names a fresh intermediate instead of the mocked trust anchor, so no
        // chain matching the token can be resolved even though the client's own mocks exist.
        final var token = buildToken(clientId, List.of(clientId, uniqueIntermediateId()));

        request.addHeader("Authorization", token.toAuthorizationHeader());
        final var result = flowExecutor.launchExecution("oidc/userinfo", null, externalContext);

        // BearerTokenError.INVALID_REQUEST carries the code "invalid_request", the same code
        // asserted as a string in the resolve-API failure tests.
        assertErrorCode(result, BearerTokenError.INVALID_REQUEST.getCode());
        assertErrorDescriptionContains(result, "NoTrustChainsResolved");
    }

    /**
     * Builds a UserInfo access token for the client: issued by the OP for the shared test subject,
     * valid for 30 seconds, with scope "openid profile" and random JWT and root token IDs.
     * trustChain is typed Object and stored unchanged as the "oidfed_artc" custom claim, so
     * callers pass a list of entity IDs.
     */
    protected BearerAccessToken buildToken(final String clientId, final Object trustChain) throws URISyntaxException, NoSuchAlgorithmException, DataSealerException,
            ComponentInitializationException {
        final TokenClaimsSet claims = (new AccessTokenClaimsSet.Builder())
                .setJWTID(idGenerator.generateIdentifier())
                .setClientID(new ClientID(clientId))
                .setIssuer("https://op.example.org")
                .setPrincipal(subject)
                .setSubject(subject)
                .setIssuedAt(Instant.now())
                .setExpiresAt(Instant.now().plusSeconds(30))
                .setAuthenticationTime(Instant.now())
                .setRedirectURI(new URI("https://example.org/cb"))
                .setScope(Scope.parse("openid profile"))
                .setRootTokenIdentifier(idGenerator.generateIdentifier())
                .addCustomClaim("oidfed_artc", trustChain)
                .build();
        // The claims are serialized with the test's data sealer, and the sealed string becomes the
        // Bearer token value that the flow must unseal.
        return new BearerAccessToken(claims.serialize(getDataSealer()));
    }
}
