/*
 * Drives the explicit client registration web flow end to end. Each test posts either one signed
 * entity statement (application/entity-statement+jwt) or a JSON trust chain
 * (application/trust-chain+json), launches FLOW_ID through flowExecutor, and then checks for an
 * OAuth error code or a successful ExplicitClientRegistrationResponse. A success is confirmed in
 * two steps. First, assertResponseStatement inspects the signed response and the record written to
 * storageService. Then verifyAuthorizeEndpoint or verifyParEndpoint reuses the same client in the
 * authorize or pushed-authorization flow. The explicitRegistrationRequest overloads build the leaf
 * statements, while the mocked federation HTTP responses and the subordinate statements come from
 * the inherited helpers.
 */
package net.shibboleth.idp.plugin.oidc.op.profile.flow.oidfed;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.times;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.oauth2.sdk.ParseException;
import com.nimbusds.oauth2.sdk.PushedAuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.openid.connect.sdk.AuthenticationSuccessResponse;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientMetadata;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;
import net.shibboleth.oidfed.messaging.impl.ExplicitClientRegistrationResponse;
import net.shibboleth.oidfed.metadata.EntityConfiguration;
import net.shibboleth.oidfed.metadata.impl.EntityConfigurationImpl;
import net.shibboleth.oidfed.metadata.payload.EntityConfigurationPayload;
import net.shibboleth.oidfed.testing.FederationJwtSupport;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.collection.Pair;

import org.mockito.Mockito;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.storage.StorageRecord;
import org.opensaml.storage.StorageService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.webflow.executor.FlowExecutionResult;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Unit tests for the OpenID Federation explicit registration flow. */
public class RegistrationFlowTest extends AbstractFederationFlowTest {

    /**
     * Flow id passed to the base class and used for every registration launch; the success checks
     * launch the separate oidc/authorize and oauth2/pushed-authorization flows instead.
     */
    public static final String FLOW_ID = "oidfed/register";

    /**
     * Storage the registration flow writes to. assertResponseStatement reads the client back from
     * the context "oidcClientInformation", keyed by client id, so a success response with no
     * stored record fails the test.
     */
    @Autowired @Qualifier("shibboleth.StorageService") StorageService storageService;

    /**
     * Hands FLOW_ID to AbstractFederationFlowTest, whose inherited flowExecutor, request, response
     * and mocked federationHttpClient every test here uses.
     */
    public RegistrationFlowTest() {
        super(FLOW_ID);
    }

    /**
     * Posts an empty JSON object through setJsonRequest, which is neither an entity statement nor
     * a trust chain; the flow is expected to answer invalid_request.
     */
    @Test public void testInvalidContentType() throws Exception {
        super.setJsonRequest("POST", "{}");
        // launchExecution runs the flow with no input map, so everything the flow sees comes from
        // the request prepared just above.
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertErrorCode(result, "invalid_request");
    }

    /**
     * The media type is right but the body is empty, so there is no JWT to work from and
     * invalid_request is expected.
     */
    @Test public void testEmptyEntityConfiguration() throws Exception {
        super.setRequest("POST", "", "application/entity-statement+jwt");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertErrorCode(result, "invalid_request");
    }

    /**
     * Builds a leaf statement whose jwks claim lists leafKey but whose signature comes from
     * anchorKey, so the statement's self-signature check must fail.
     */
    @Test public void testInvalidEntityConfiguration_wrongSignerKey() throws Exception {
        final String clientId = uniqueClientId();

        // The mocks are configured, so the rejection cannot come from missing federation
        // responses; it has to come from the bad signature.
        rpConfigureMockHttpClient(clientId);

        final OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));

        super.setRequest("POST", explicitRegistrationRequestUnmatchingKey(clientId, metadata),
                "application/entity-statement+jwt");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        // times(0) with RequestUriMatcher asserts that no executeOpen call targeted the RP's
        // entity-configuration URL. The posted statement is the material the flow must use, so a
        // fetch there would mean it was bypassed.
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        assertErrorCode(result, "invalid_request");
    }

    /**
     * The body is the same correctly signed statement as in the baseline test, but the
     * Content-Type is application/json, so the media type is the only difference and
     * invalid_request is expected.
     */
    @Test public void testValidEntityConfiguration_invalidType() throws Exception {
        final String clientId = uniqueClientId();
        rpConfigureMockHttpClient(clientId);
        super.setRequest("POST", explicitRegistrationRequest(clientId), "application/json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertErrorCode(result, "invalid_request");
    }

    /**
     * Baseline success: the posted statement plus the mocked federation responses must yield a
     * registration that assertResponseStatement accepts and that the authorize flow can then use.
     */
    @Test public void testValidEntityConfiguration() throws Exception {
        final String clientId = uniqueClientId();
        rpConfigureMockHttpClient(clientId);
        super.setRequest("POST", explicitRegistrationRequest(clientId), "application/entity-statement+jwt");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        // parseSuccessResponse turns the flow's HTTP response into an
        // ExplicitClientRegistrationResponse; assertResponseStatement then checks both the signed
        // response and the stored record.
        assertResponseStatement(parseSuccessResponse(result,
                ExplicitClientRegistrationResponse.class), clientId);
        verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");
    }

    /**
     * The request is identical to the baseline, but the mocked federation material is prepared
     * with an empty metadata-policy crit list, and the expected answer becomes invalid_client.
     */
    @Test public void testValidEntityConfiguration_emptyMetadataPolicyCrit() throws Exception {
        final String clientId = uniqueClientId();
        rpConfigureMockHttpClientWithMetadataCrit(clientId, CollectionSupport.emptyList());
        super.setRequest("POST", explicitRegistrationRequest(clientId), "application/entity-statement+jwt");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        assertErrorCode(result, "invalid_client");
    }

    /**
     * Here the leaf statement itself carries crit as an empty list, and the expected answer is
     * invalid_request rather than the invalid_client of the metadata-policy case.
     */
    @Test public void testValidEntityConfiguration_emptyCritical() throws Exception {
        final String clientId = uniqueClientId();

        OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        // The mock is given the same metadata object that goes into the posted statement, so the
        // two sources agree.
        rpConfigureMockHttpClient(clientId, metadata);

        super.setRequest("POST", explicitRegistrationRequest(clientId, metadata, CollectionSupport.emptyList(), rpKey),
                "application/entity-statement+jwt");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        assertErrorCode(result, "invalid_request");
    }

    /**
     * Same registration as the baseline, but success is then confirmed through the pushed
     * authorization flow, which authenticates with a client assertion signed by rpKey, the key
     * listed in the registered metadata.
     */
    @Test public void testValidEntityConfiguration_verifyPar() throws Exception {
        final String clientId = uniqueClientId();
        rpConfigureMockHttpClient(clientId);
        super.setRequest("POST", explicitRegistrationRequest(clientId), "application/entity-statement+jwt");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        assertResponseStatement(parseSuccessResponse(result,
                ExplicitClientRegistrationResponse.class), clientId);
        verifyParEndpoint(clientId, "https://rp.federation.local/cb");

    }

    /**
     * The useCustomResolverApi header is the request difference from the baseline, and
     * rpResolveEntityConfigureMockHttpClient replaces rpConfigureMockHttpClient to prepare the
     * mocked responses for that variant.
     */
    @Test public void testValidEntityConfiguration_resolveApi() throws Exception {
        final String clientId = uniqueClientId();
        request.addHeader("useCustomResolverApi", "true");
        rpResolveEntityConfigureMockHttpClient(clientId);
        super.setRequest("POST", explicitRegistrationRequest(clientId), "application/entity-statement+jwt");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        assertResponseStatement(parseSuccessResponse(result,
                ExplicitClientRegistrationResponse.class), clientId);
        verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");

    }

    /**
     * The resolver header is set, but only the plain mocks from rpConfigureMockHttpClient exist,
     * and invalid_client is expected. The fallback-success test differs from this one only by the
     * useCustomFallbackToLocal header.
     */
    @Test public void testValidEntityConfiguration_resolveApi_failsNoFailback() throws Exception {
        final String clientId = uniqueClientId();
        request.addHeader("useCustomResolverApi", "true");
        rpConfigureMockHttpClient(clientId);
        super.setRequest("POST", explicitRegistrationRequest(clientId), "application/entity-statement+jwt");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        assertErrorCode(result, "invalid_client");

    }

    /**
     * Both headers are set but no mocks are configured for this client at all, so neither route
     * can succeed and invalid_client is expected.
     */
    @Test public void testValidEntityConfiguration_resolveApi_failsAndFailbackFails() throws Exception {
        final String clientId = uniqueClientId();
        request.addHeader("useCustomResolverApi", "true");
        request.addHeader("useCustomFallbackToLocal", "true");
        super.setRequest("POST", explicitRegistrationRequest(clientId), "application/entity-statement+jwt");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        assertErrorCode(result, "invalid_client");

    }

    /**
     * Same plain mocks as the no-fallback case; adding useCustomFallbackToLocal turns the
     * invalid_client outcome into a full success.
     */
    @Test public void testValidEntityConfiguration_resolveApi_failsAndFailbackSuccess() throws Exception {
        final String clientId = uniqueClientId();
        request.addHeader("useCustomResolverApi", "true");
        request.addHeader("useCustomFallbackToLocal", "true");
        rpConfigureMockHttpClient(clientId);
        super.setRequest("POST", explicitRegistrationRequest(clientId), "application/entity-statement+jwt");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        assertResponseStatement(parseSuccessResponse(result,
                ExplicitClientRegistrationResponse.class), clientId);
        verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");
    }


    /**
     * Registers metadata asking for the scope "openid profile email custom". The check reads the
     * stored record, because assertResponseStatement returns the client information parsed from
     * storage rather than from the response.
     */
    @Test public void testValidEntityConfiguration_customScope() throws Exception {
        final String clientId = uniqueClientId();
        // The mocks are set up without the metadata object, which only goes into the posted
        // statement.
        rpConfigureMockHttpClient(clientId);
        final OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));

        // Scope.parse splits on spaces into four values; the later equality compares them as a
        // set.
        final Scope scope = Scope.parse("openid profile email custom");
        metadata.setScope(scope);
        super.setRequest("POST", explicitRegistrationRequest(clientId, metadata), "application/entity-statement+jwt");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        final OIDCClientInformation clientInfo = assertResponseStatement(parseSuccessResponse(result,
                ExplicitClientRegistrationResponse.class), clientId);
        final OIDCClientMetadata providedMetadata = clientInfo.getOIDCMetadata();
        Assert.assertEquals(providedMetadata.getScope(), scope);
        verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");
    }

    /**
     * Resolver variant of the custom-scope test. The metadata carrying the scope is also handed to
     * rpResolveEntityConfigureMockHttpClient, so the mocked responses and the posted statement
     * agree.
     */
    @Test public void testValidEntityConfiguration_customScope_resolveApi() throws Exception {
        final String clientId = uniqueClientId();
        request.addHeader("useCustomResolverApi", "true");
        final OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));

        final Scope scope = Scope.parse("openid profile email custom");
        metadata.setScope(scope);
        rpResolveEntityConfigureMockHttpClient(clientId, metadata);
        super.setRequest("POST", explicitRegistrationRequest(clientId, metadata), "application/entity-statement+jwt");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        final OIDCClientInformation clientInfo = assertResponseStatement(parseSuccessResponse(result,
                ExplicitClientRegistrationResponse.class), clientId);
        final OIDCClientMetadata providedMetadata = clientInfo.getOIDCMetadata();
        Assert.assertEquals(providedMetadata.getScope(), scope);
        verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");
    }

    /**
     * Registers the same client id twice. The second registration must also succeed and leave a
     * stored record matching its response, so a repeat registration must not end in an error.
     */
    @Test public void testValidEntityConfiguration_repeat() throws Exception {
        final String clientId = uniqueClientId();

        for (int i = 0; i < 2; i++) {
            // Mocks and request are rebuilt inside the loop because each pass ends in
            // verifyAuthorizeEndpoint, which calls initializeMocks and initializeThreadLocals and
            // turns the request into an authorize GET.
            rpConfigureMockHttpClient(clientId);
            super.setRequest("POST", explicitRegistrationRequest(clientId), "application/entity-statement+jwt");
            final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
            Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                    argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
            assertResponseStatement(parseSuccessResponse(result,
                    ExplicitClientRegistrationResponse.class), clientId);
            verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");
        }
    }

    @Test public void testValidEntityConfiguration_repeat_resolveApi() throws Exception {
        final String clientId = uniqueClientId();

        for (int i = 0; i < 2; i++) {
            // Header, mocks and request are all rebuilt on every pass, for the same reason as in
            // testValidEntityConfiguration_repeat.
            request.addHeader("useCustomResolverApi", "true");
            rpResolveEntityConfigureMockHttpClient(clientId);
            super.setRequest("POST", explicitRegistrationRequest(clientId), "application/entity-statement+jwt");
            final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
            Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                    argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
            assertResponseStatement(parseSuccessResponse(result,
                    ExplicitClientRegistrationResponse.class), clientId);
            verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");
        }
    }

    /**
     * The trust-chain body is a JSON array of compact JWS strings: the leaf, then the anchor's
     * subordinate statement about the leaf, then the anchor's own configuration. Compact JWS holds
     * only base64url characters and dots, so quoting each one gives valid JSON. Here the leaf is
     * the plain configuration from rpEntityConfiguration instead of a registration request whose
     * aud names the OP, and the chain must be rejected.
     */
    @Test public void testInvalidTrustChain_noAudienceInLeaf() throws Exception {
        final String clientId = uniqueClientId();

        final String trustChain = "[" +
                "\"" + rpEntityConfiguration(clientId) + "\", " +
                "\"" + subordinateStatement(clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject())) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";
        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertErrorCode(result, "invalid_request");
    }

    /**
     * The leaf of this chain is the registration request itself, so everything needed is in the
     * body.
     */
    @Test public void testValidTrustChain() throws Exception {
        final String clientId = uniqueClientId();

        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId) + "\", " +
                "\"" + subordinateStatement(clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject())) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";
        // The application/trust-chain+json media type is what distinguishes this body from the
        // single-statement posts in the tests above.
        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        // subordinateStatementUrl builds the anchor's fetch URL for this subject; zero calls means
        // the posted subordinate statement was used instead of a fetched one.
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(super.subordinateStatementUrl("https://trust-anchor.federation.local/fetch", clientId))),any());
        assertResponseStatement(parseSuccessResponse(result,
                ExplicitClientRegistrationResponse.class), clientId);
        verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");
    }

    /**
     * The resolver header is set but a full chain is posted. The extra verify shows that no call
     * reaches the anchor's resolve URL for this subject and anchor either.
     */
    @Test public void testValidTrustChain_resolveApi() throws Exception {
        final String clientId = uniqueClientId();

        request.addHeader("useCustomResolverApi", "true");
        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId) + "\", " +
                "\"" + subordinateStatement(clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject())) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";
        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(subordinateStatementUrl("https://trust-anchor.federation.local/fetch", clientId))),any());
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(resolveEntityUrl("https://trust-anchor.federation.local/resolve", clientId,
                        "https://trust-anchor.federation.local"))),any());
        assertResponseStatement(parseSuccessResponse(result,
                ExplicitClientRegistrationResponse.class), clientId);
        verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");
    }

    /**
     * The anchor's subordinate statement is issued directly about the leaf, signed with
     * trustedAnchorKey over leafKey, and its last map sets max_path_length 0. With no intermediate
     * in the chain, registration is expected to succeed.
     */
    @Test public void testValidTrustChain_validMaxLengthInAnchor() throws Exception {
        final String clientId = uniqueClientId();

        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId) + "\", " +
                "\"" + subordinateStatement("https://trust-anchor.federation.local", trustedAnchorKey, leafKey, clientId,
                Collections.emptyMap(), Map.of("max_path_length", 0)) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";
        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(super.subordinateStatementUrl("https://trust-anchor.federation.local/fetch", clientId))),any());

        assertResponseStatement(parseSuccessResponse(result,
                ExplicitClientRegistrationResponse.class), clientId);
        verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");

    }

    /**
     * Four-statement chain: the leaf, an intermediate's statement about the leaf, the anchor's
     * statement about the intermediate with max_path_length 0, and the anchor configuration. With
     * one intermediate between anchor and leaf, the test expects invalid_request, unlike the
     * direct chain above.
     */
    @Test public void testValidTrustChain_invalidMaxLengthInAnchor() throws Exception {
        final String clientId = uniqueClientId();
        final String intermediateId = uniqueIntermediateId();

        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId) + "\", " +
                "\"" + subordinateStatement(intermediateId, intermediateKey, leafKey, clientId,
                Collections.emptyMap(), Collections.emptyMap()) + "\", " +
                "\"" + subordinateStatement("https://trust-anchor.federation.local", trustedAnchorKey, intermediateKey, intermediateId,
                Collections.emptyMap(), Map.of("max_path_length", 0)) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";
        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertErrorCode(result, "invalid_request");

    }

    @Test public void testValidTrustChain_invalidMaxLengthInIntermediate() throws Exception {
        final String clientId = uniqueClientId();

        // Both intermediates get fresh identifiers but share intermediateKey, which both signs the
        // second intermediate's statement about the first and is the subject key in it.
        final String intermediateId1 = uniqueIntermediateId();
        final String intermediateId2 = uniqueIntermediateId();


        // The anchor allows a path length of 2 for the second intermediate, but that intermediate
        // sets 0 for the first. The test expects the tighter limit deeper in the chain to cause
        // invalid_request despite the anchor's 2.
        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId) + "\", " +
                "\"" + subordinateStatement(intermediateId1, intermediateKey, leafKey, clientId,
                Collections.emptyMap(), Collections.emptyMap()) + "\", " +
                "\"" + subordinateStatement(intermediateId2, intermediateKey, intermediateKey, intermediateId1,
                Collections.emptyMap(), Map.of("max_path_length", 0)) + "\", " +
                "\"" + subordinateStatement("https://trust-anchor.federation.local", trustedAnchorKey, intermediateKey, intermediateId2,
                Collections.emptyMap(), Map.of("max_path_length", 2)) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";

        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertErrorCode(result, "invalid_request");

    }

    /**
     * naming_constraints permits the suffix ".federation.local"; the test expects the leaf
     * identifier to fall under it and registration to succeed.
     */
    @Test public void testValidTrustChain_validNamingConstraintInAnchor() throws Exception {
        final String clientId = uniqueClientId();

        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId) + "\", " +
                "\"" + subordinateStatement("https://trust-anchor.federation.local", trustedAnchorKey, leafKey, clientId,
                Collections.emptyMap(), Map.of("naming_constraints", Map.of("permitted", List.of(".federation.local")))) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";

        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(super.subordinateStatementUrl("https://trust-anchor.federation.local/fetch", clientId))),any());

        assertResponseStatement(parseSuccessResponse(result,
                ExplicitClientRegistrationResponse.class), clientId);
        verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");

    }

    /**
     * Same chain, except the permitted suffix is ".wrongfederation.local", which the leaf
     * identifier is expected not to satisfy, so invalid_request.
     */
    @Test public void testValidTrustChain_invalidNamingConstraintInAnchor() throws Exception {
        final String clientId = uniqueClientId();

        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId) + "\", " +
                "\"" + subordinateStatement("https://trust-anchor.federation.local", trustedAnchorKey, leafKey, clientId,
                Collections.emptyMap(), Map.of("naming_constraints", Map.of("permitted", List.of(".wrongfederation.local")))) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";

        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertErrorCode(result, "invalid_request");

    }

    /**
     * allowed_entity_types lists openid_relying_party, the one metadata type the leaf statement
     * carries, so the chain is accepted.
     */
    @Test public void testValidTrustChain_validEntityTypeInAnchor() throws Exception {
        final String clientId = uniqueClientId();

        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId) + "\", " +
                "\"" + subordinateStatement("https://trust-anchor.federation.local", trustedAnchorKey, leafKey, clientId,
                Collections.emptyMap(), Map.of("allowed_entity_types", List.of("openid_relying_party"))) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";

        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(super.subordinateStatementUrl("https://trust-anchor.federation.local/fetch", clientId))),any());

        assertResponseStatement(parseSuccessResponse(result,
                ExplicitClientRegistrationResponse.class), clientId);
        verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");

    }

    /**
     * An empty allowed_entity_types list is expected to admit none of the leaf's types, so the
     * openid_relying_party registration is refused.
     */
    @Test public void testValidTrustChain_invalidEmptyEntityTypeInAnchor() throws Exception {
        final String clientId = uniqueClientId();

        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId) + "\", " +
                "\"" + subordinateStatement("https://trust-anchor.federation.local", trustedAnchorKey, leafKey, clientId,
                Collections.emptyMap(), Map.of("allowed_entity_types", Collections.emptyList())) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";

        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertErrorCode(result, "invalid_request");

    }

    /**
     * Only openid_provider is allowed while the leaf registers as openid_relying_party, so
     * invalid_request is expected.
     */
    @Test public void testValidTrustChain_invalidEntityTypeInAnchor() throws Exception {
        final String clientId = uniqueClientId();

        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId) + "\", " +
                "\"" + subordinateStatement("https://trust-anchor.federation.local", trustedAnchorKey, leafKey, clientId,
                Collections.emptyMap(), Map.of("allowed_entity_types", List.of("openid_provider"))) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";

        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

        assertErrorCode(result, "invalid_request");

    }

    /**
     * The leaf is signed with, and publishes, a freshly generated 2048-bit RSA key instead of
     * leafKey. The subordinate statement comes from the same helper as in the passing chains, so
     * the key the leaf uses differs from the one the chain vouches for.
     */
    @Test public void testInvalidTrustChain_subordinateKeyNotMatchingEntityConfiguration() throws Exception {
        final String clientId = uniqueClientId();

        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId, initializeNewJwk("RSA", 2048, "mockNewKey")) + "\", " +
                "\"" + subordinateStatement(clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject())) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";

        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        assertErrorCode(result, "invalid_request");
    }

    /**
     * The leaf comes from rpEntityConfigurationUnmatchingKey, built with full RP metadata, and the
     * flow must reject it with invalid_request without fetching anything.
     */
    @Test public void testInvalidTrustChain_wrongRpEntityConfigurationSignerKey() throws Exception {
        final String clientId = uniqueClientId();
        // The mocks are configured, so the rejection cannot be blamed on unreachable federation
        // endpoints.
        rpConfigureMockHttpClient(clientId);

        final OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        final String trustChain = "[" +
                "\"" + rpEntityConfigurationUnmatchingKey(clientId, metadata) + "\", " +
                "\"" + subordinateStatement(clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject())) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";

        super.setRequest("POST", trustChain, "application/trust-chain+json");
        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(super.subordinateStatementUrl("https://trust-anchor.federation.local/fetch", clientId))),any());

        assertErrorCode(result, "invalid_request");
    }

    /**
     * Custom scope delivered through a trust chain. The subordinate statement carries a freshly
     * constructed OIDCClientMetadata, so the scope can only come from the leaf, and it is checked
     * as stored.
     */
    @Test public void testValidTrustChain_customScope() throws Exception {
        final String clientId = uniqueClientId();

        final OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));

        final Scope scope = Scope.parse("openid profile email custom");
        metadata.setScope(scope);

        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId, metadata) + "\", " +
                "\"" + subordinateStatement(clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject())) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";
        super.setRequest("POST", trustChain, "application/trust-chain+json");

        final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);
        final OIDCClientInformation clientInfo = assertResponseStatement(parseSuccessResponse(result,
                ExplicitClientRegistrationResponse.class), clientId);
        final OIDCClientMetadata providedMetadata = clientInfo.getOIDCMetadata();
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(entityConfigurationUrl(clientId))),any());
        Mockito.verify(federationHttpClient, times(0)).executeOpen(any(),
                argThat( new RequestUriMatcher(super.subordinateStatementUrl("https://trust-anchor.federation.local/fetch", clientId))),any());

        Assert.assertEquals(providedMetadata.getScope(), scope);
        verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");
    }

    /**
     * The same chain string is posted twice. setRequest runs on each pass because
     * verifyAuthorizeEndpoint switches the request to an authorize GET; no mocks are needed since
     * the chain carries everything.
     */
    @Test public void testValidTrustChain_repeat() throws Exception {
        final String clientId = uniqueClientId();

        final String trustChain = "[" +
                "\"" + explicitRegistrationRequest(clientId) + "\", " +
                "\"" + subordinateStatement(clientId, Map.of("openid_relying_party", new OIDCClientMetadata().toJSONObject())) + "\", " +
                "\"" + trustedAnchorConfiguration() + "\"]";
        for (int i = 0; i < 2; i++) {
            super.setRequest("POST", trustChain, "application/trust-chain+json");
            final FlowExecutionResult result = flowExecutor.launchExecution(FLOW_ID, null, externalContext);

            assertResponseStatement(parseSuccessResponse(result,
                    ExplicitClientRegistrationResponse.class), clientId);
            verifyAuthorizeEndpoint(clientId, "https://rp.federation.local/cb");
        }
    }

    protected OIDCClientInformation assertResponseStatement(final ExplicitClientRegistrationResponse regResponse,
            final String expectedClientId) throws IOException, ParseException, net.minidev.json.parser.ParseException {
        // The header is compared with the string form of the declared response content type.
        Assert.assertEquals(response.getHeader("Content-Type"), ExplicitClientRegistrationResponse.HTTP_RESPONSE_CONTENT_TYPE.toString());
        final ObjectMapper objectMapper = payloadObjectMapper;
        // Java assert statements only run with assertions enabled; failures in this method are
        // reported through the TestNG Assert calls.
        assert objectMapper != null;

        final EntityConfiguration entityStatement = EntityConfigurationImpl.parse(regResponse.getJWT(), objectMapper);
        Assert.assertEquals(entityStatement.getIssuer(), "https://op.example.org");
        Assert.assertEquals(((EntityConfigurationPayload) entityStatement.getParsedPayload()).getAuthorityHints(),
                List.of("https://trust-anchor.federation.local"));
        // The cast forces comparison through assertEquals(Object, Object), whatever the declared
        // type of the claim value.
        Assert.assertEquals((Object) ((EntityConfigurationPayload) entityStatement.getParsedPayload()).getCustomClaims()
                .get("trust_anchor"), "https://trust-anchor.federation.local");
        // The openid_relying_party block of the response metadata is re-parsed as Nimbus client
        // information, which is where the assigned client id and secret are read from.
        final OIDCClientInformation clientInfo = OIDCClientInformation.parse(
                new JSONObject(((EntityConfigurationPayload) entityStatement.getParsedPayload()).getMetadata().getOpenidRelyingPartyMetadata()));
        final OIDCClientMetadata metadata = clientInfo.getOIDCMetadata();
        final String providedClientId = clientInfo.getID().getValue();
        assert providedClientId != null;
        Assert.assertEquals(providedClientId, expectedClientId);
        // sub must equal the expected client id and aud must be exactly that id, so the statement
        // is both about and addressed to the registering RP.
        Assert.assertEquals(entityStatement.getSubject(), expectedClientId);
        try {
            final JWTClaimsSet claimsSet = entityStatement.getJwt().getJWTClaimsSet();
            assert claimsSet != null;
            Assert.assertEquals(claimsSet.getAudience(), List.of(providedClientId));
        } catch (final java.text.ParseException e) {
            Assert.fail("Could not parse the JWT claims set", e);
        }

        assert storageService != null;
        // The read uses the context "oidcClientInformation" and the client id from the response; a
        // null record means the flow answered without persisting the client.
        final StorageRecord<String> storageRecord = storageService.read("oidcClientInformation", providedClientId);
        Assert.assertNotNull(storageRecord, "Record with clientId " + providedClientId + " was null");
        assert storageRecord != null;
        final String record = storageRecord.getValue();
        Assert.assertNotNull(record);

        // The stored value is JSON text; the permissive json-smart parser turns it back into a
        // JSONObject for OIDCClientInformation.parse.
        final JSONParser parser = new JSONParser(JSONParser.DEFAULT_PERMISSIVE_MODE);
        final OIDCClientInformation storedInfo = OIDCClientInformation.parse((JSONObject)parser.parse(record));
        Assert.assertEquals(storedInfo.getID(), clientInfo.getID());
        // If neither side carries a secret, both values are null and the comparison still passes.
        Assert.assertEquals(storedInfo.getSecret(), clientInfo.getSecret());
        Assert.assertEquals(storedInfo.getOIDCMetadata().getRedirectionURIStrings(), metadata.getRedirectionURIStrings());
        // The response metadata must keep the redirect URI that every request built in this class
        // registers.
        Assert.assertTrue(metadata.getRedirectionURIStrings().contains("https://rp.federation.local/cb"));
        // Returning the stored copy means the custom-scope tests verify the scope as persisted,
        // not as echoed in the response.
        return storedInfo;
    }

    /**
     * Replays the registered client in the authorization-code flow, asking for the scope openid
     * with the given redirect URI.
     */
    protected void verifyAuthorizeEndpoint(final String clientId, final String redirectUri) {
        // These calls reset the test state before the second flow, so callers that loop must
        // rebuild mocks, headers and the registration request afterwards.
        initializeMocks();
        initializeThreadLocals();
        // Supplies HTTP basic credentials for subject, so the authorize flow has a user to
        // authenticate.
        setBasicAuth( subject, "changeit");
        request.setMethod( "GET");

        final StringBuffer query = new StringBuffer();
        // Each pair goes into both the request parameters and the query string, because the mock
        // request keeps the two separately. For example, the redirect URI becomes
        // https%3A%2F%2Frp.federation.local%2Fcb, and the finished string ends with a trailing &.
        for (final Pair<String, String> pair : List.of(
                new Pair<>("client_id", clientId),
                new Pair<>("redirect_uri", redirectUri),
                new Pair<>("response_type", "code"),
                new Pair<>("scope", "openid")
        ) ) {
            final String first = pair.getFirst();
            assert first != null;
            request.addParameter(first, pair.getSecond());
            try {
                // Encoding by charset name declares UnsupportedEncodingException, but UTF-8 is a
                // standard charset on every Java platform, so the catch exists only for the
                // checked-exception rule.
                query.append(pair.getFirst() + "=" + URLEncoder.encode(pair.getSecond(), "UTF-8") + "&");
            } catch (final UnsupportedEncodingException e) {
                Assert.fail(e.getMessage());
            }
        }
        request.setQueryString(query.toString());
        final FlowExecutionResult result = flowExecutor.launchExecution("oidc/authorize", null, externalContext);
        // The outcome id alone is not enough; the outbound message in the ProfileRequestContext,
        // stored as the opensamlProfileRequestContext request attribute, must be an
        // AuthenticationSuccessResponse.
        Assert.assertEquals(result.getOutcome().getId(), "CommitResponse");
        final ProfileRequestContext prc = (ProfileRequestContext) request.getAttribute("opensamlProfileRequestContext");
        assert prc != null;
        final Object responseMessage = prc.ensureOutboundMessageContext().getMessage();
        Assert.assertTrue(responseMessage instanceof AuthenticationSuccessResponse, "Unexpected response message " + responseMessage);
    }

    /**
     * Sends a pushed authorization request as the registered client, authenticating with a
     * private-key JWT client assertion.
     */
    protected void verifyParEndpoint(final String clientId, final String redirectUri) throws JOSEException {
        initializeMocks();
        initializeThreadLocals();

        final SignedJWT jwt = createPrivateKeyJWT(
                validJwtAuthenticationClaimsSet(clientId, "https://op.example.org"),
                rpKey.toRSAKey().toRSAPrivateKey(),
                JWSAlgorithm.RS512);

        // Map.of is immutable, so a HashMap copy is made for populateClientAssertionParams to add
        // the assertion parameters to.
        final Map<String, String> requestParameters = new HashMap<>(Map.of(
           "client_id", clientId,
           "response_type", "code",
           "scope", "openid",
           "redirect_uri", redirectUri
        ));
        populateClientAssertionParams(requestParameters, jwt);

        setHttpFormRequest("POST", requestParameters);
        // The pushed-authorization flow must commit and leave a PushedAuthorizationSuccessResponse
        // as its outbound message.
        final FlowExecutionResult result = flowExecutor.launchExecution("oauth2/pushed-authorization", null, externalContext);
        Assert.assertEquals(result.getOutcome().getId(), "CommitResponse");
        final ProfileRequestContext prc = (ProfileRequestContext) request.getAttribute("opensamlProfileRequestContext");
        assert prc != null;
        final Object responseMessage = prc.ensureOutboundMessageContext().getMessage();
        Assert.assertTrue(responseMessage instanceof PushedAuthorizationSuccessResponse, "Unexpected response message " + responseMessage);
    }

    protected String explicitRegistrationRequest(final String clientId, final String... authorityHints) throws URISyntaxException {
        final OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        return explicitRegistrationRequest(clientId, leafKey, null, List.of("https://op.example.org"), metadata, authorityHints);
    }

    /**
     * Like the default, but jwk both signs the statement and is published in its jwks, so a test
     * can present a leaf key other than leafKey.
     */
    protected String explicitRegistrationRequest(final String clientId, final JWK jwk, final String... authorityHints) throws URISyntaxException {
        final OIDCClientMetadata metadata = new OIDCClientMetadata();
        metadata.setRedirectionURI(new URI("https://rp.federation.local/cb"));
        metadata.setJWKSet(new JWKSet(rpKey.toPublicJWK()));
        return explicitRegistrationRequest(clientId, jwk, null, List.of("https://op.example.org"), metadata, authorityHints);
    }

    /**
     * Uses caller-supplied metadata, such as a custom scope, with the default leafKey signer and
     * OP audience.
     */
    protected String explicitRegistrationRequest(final String clientId, final OIDCClientMetadata metadata, final String... authorityHints) throws URISyntaxException {
        return explicitRegistrationRequest(clientId, leafKey, null, List.of("https://op.example.org"), metadata, authorityHints);
    }

    /**
     * Lets a test set the crit claim and the signing key; the leafKey parameter shadows the field
     * of the same name.
     */
    protected String explicitRegistrationRequest(final String clientId, final OIDCClientMetadata metadata, final List<String> critical, final JWK leafKey, final String... authorityHints) throws URISyntaxException {
        return explicitRegistrationRequest(clientId, leafKey, critical, List.of("https://op.example.org"), metadata, authorityHints);
    }

    /**
     * iss and sub are both clientId, so the statement is self-issued, and it is valid for 300
     * seconds from now. The jwks claim carries only the public parts of leafKey, since
     * toJSONObject(true) drops private members. authority_hints falls back to the single trust
     * anchor when the varargs are null or empty.
     */
    protected String explicitRegistrationRequest(final String clientId, final JWK leafKey, final List<String> critical, final List<String> audience, final OIDCClientMetadata metadata, final String... authorityHints) throws URISyntaxException {

        final JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder()
                .issuer(clientId)
                .subject(clientId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .audience(audience)
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", metadata.toJSONObject()))
                .claim("authority_hints", authorityHints == null || authorityHints.length == 0? new String[] { "https://trust-anchor.federation.local"} : authorityHints );

        if (audience != null) {
            builder.audience(audience);
        }
        // A null list omits crit entirely, while an empty list writes an empty crit array, which
        // testValidEntityConfiguration_emptyCritical relies on.
        if (critical != null) {
            builder.claim("crit", critical);
        }
        // serialize yields the compact dot-separated JWS that the tests post directly or embed in
        // a trust-chain array.
        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, leafKey, builder.build()).serialize();

    }

    /**
     * Produces a statement whose jwks publishes leafKey's public part but whose signature comes
     * from a different key, for the signer-mismatch test. The audience is fixed to the OP and no
     * crit claim is written.
     */
    protected String explicitRegistrationRequestUnmatchingKey(final String clientId, final OIDCClientMetadata metadata, final String... authorityHints) throws URISyntaxException {
        final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
                .issuer(clientId)
                .subject(clientId)
                .issueTime(Date.from(Instant.now()))
                .expirationTime(Date.from(Instant.now().plusSeconds(300)))
                .claim("jwks", new JWKSet(leafKey).toJSONObject(true))
                .claim("metadata", Map.of("openid_relying_party", metadata.toJSONObject()))
                .claim("authority_hints", authorityHints == null || authorityHints.length == 0? new String[] { "https://trust-anchor.federation.local"} : authorityHints )
                .audience("https://op.example.org").build();
        // Signed with the anchor key rather than the key published in the statement's own jwks.
        return FederationJwtSupport.entityStatement(JWSAlgorithm.RS256, anchorKey, claimsSet).serialize();
    }
    
    
}
