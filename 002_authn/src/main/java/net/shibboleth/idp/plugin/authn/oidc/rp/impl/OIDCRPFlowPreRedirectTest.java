/*
 * Drives the OIDC relying-party authentication web flow up to the redirect that would send the
 * authentication request. It then checks the outbound request it built. Each test points the proxy
 * issuer property at a local MockWebServer port and queues canned provider configuration JSON
 * there, plus a JWK set in the encryption case. It puts a fresh ProfileRequestContext into
 * conversation scope and starts the flow as a subflow. Once start returns, the server is shut down
 * and the request is read from the outbound message context of the nested ProfileRequestContext.
 * The server must be started and the context placed in scope before start is called.
 */
package net.shibboleth.idp.plugin.authn.oidc.rp.impl;

import com.nimbusds.oauth2.sdk.ResponseMode;

import java.net.URI;
import java.security.Principal;
import java.util.List;
import java.util.Map;

import net.shibboleth.idp.authn.context.AuthenticationContext;
import net.shibboleth.idp.authn.context.RequestedPrincipalContext;
import net.shibboleth.idp.saml.authn.principal.AuthnContextClassRefPrincipal;
import net.shibboleth.oidc.profile.core.OIDCAuthenticationRequest;
import net.shibboleth.oidc.security.jose.EncryptionParameters;
import net.shibboleth.oidc.security.jose.SignatureSigningParameters;
import net.shibboleth.oidc.security.jose.context.SecurityParametersContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.ProfileRequestContext;
import org.springframework.webflow.core.collection.LocalAttributeMap;
import org.springframework.webflow.execution.FlowExecution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Test pre-redirect states of OIDC RP flow. */
@SuppressWarnings("javadoc")
public class OIDCRPFlowPreRedirectTest extends OIDCRPFlowTest {
    
    /**
     * Baseline case using the plain provider configuration. The built request has no request
     * object, no claims set, no requested claims and no ACRs. It carries the fixed callback
     * redirect URI and uses the query response mode.
     */
    @Test public void testFlowToAuthorizationRedirect() throws Exception {     
        // Loads the relying-party flow definition from the classpath; flowResources and subflows
        // come from the base test class and must be set before the flow definition is built.
        setFlowPath("/META-INF/net/shibboleth/idp/flows/authn/OIDCRelyingParty/oidc-relying-party-authn-flow.xml");
        assert flowResources != null;
        setFlowModelResources(flowResources);
        setSubflows(subflows);
        
        // The issuer's port must match the port passed to start below, so that the flow's requests
        // reach this mock server and its queued responses.
        final Map<String,String> mockProperties = Map.of(
                "idp.service.clientinfo.failFast", "false",
                "idp.entityID", "http://idp.example.com/",
                "idp.authn.oidc.rp.provider.proxyIssuer", "https://localhost:9918"
                );
        
        assert mockProperties != null;
        setMockProperties(mockProperties);
        
        // MockWebServer answers requests with queued responses in first-in, first-out order, one
        // response per request. The queue therefore has to hold every response the flow will ask
        // for before it starts.
        final MockWebServer mockOPServer = createSimpleServer();
        mockOPServer.enqueue(
                new MockResponse()
                .setResponseCode(200)
                .setHeader("content-type", "application/json")
                .setBody(TestJsonHelper.readJsonFromFile(GOOD_PROVIDER_CONFIGURATION_INFO))
                );
        // Started before the flow runs, because the flow contacts the issuer while it executes
        // rather than later.
        mockOPServer.start(9918);
        
        final LocalAttributeMap<Object> inputMap = new LocalAttributeMap<>();
        // Signals to the flow that it is running as a subflow, which matches how the success
        // helper below expects the nested context to be laid out.
        inputMap.put("calledAsSubflow", true);
        
        final FlowExecution flowExecution = getFlowExecutionFactory().createFlowExecution(getFlowDefinition());
        
        //  Build fresh PRC and establish conversation scope prior to starting flow execution.
        final ProfileRequestContext prc = buildProfileRequestContext("authn/OIDCRelyingParty", false, true);
        // The flow looks up the ProfileRequestContext under this conversation-scope key, so it
        // must be stored before start; a missing entry would leave the flow without its context.
        flowExecution.getConversationScope().put("opensamlProfileRequestContext", prc);
        
        // Base-class hook applied to the execution before it is started.
        updateFlowExecution(flowExecution);
        // Runs synchronously until the flow pauses at the external redirect or ends; the
        // assertions below rely on this having returned.
        flowExecution.start(inputMap, externalContext);
        
        // The flow makes no further calls once it has paused, so the server can be stopped before
        // the assertions run.
        mockOPServer.shutdown();
        
        // Checks the standard redirect outcome and returns the nested ProfileRequestContext that
        // holds the outbound message.
        final ProfileRequestContext nestedPrc = assertStandardAuthenticationRedirectFlowSuccessConditions(prc);
        
        final MessageContext outboundMsgCtx = nestedPrc.getOutboundMessageContext();
        assert outboundMsgCtx != null;        
        
        // The outbound message is expected to be an OIDC authentication request; any other message
        // type would make this cast throw.
        final OIDCAuthenticationRequest request = (OIDCAuthenticationRequest) outboundMsgCtx.getMessage();
        assert request != null; 
        assertNull(request.getRequestObject());
        assertNull(request.getRequestObjectClaimsSet());
        assertNull(request.getRequestedClaims());
        assertTrue(request.getAcrs().isEmpty());
        
        final URI redirectUri = request.getRedirectURI();
        assert redirectUri != null;
        // The redirect URI is compared in ASCII form, so any non-ASCII characters would appear
        // percent-encoded.
        assertEquals(redirectUri.toASCIIString(), "https://localhost/callback");
        assertEquals(request.getResponseMode(), ResponseMode.QUERY);
        
    }
    
    /**
     * Uses a provider configuration that turns on request objects. The claims set is populated,
     * while the serialized request object itself is still null at this point in the flow.
     */
    @Test
    public void testUsingRequestObject() throws Exception {        
        setFlowPath("/META-INF/net/shibboleth/idp/flows/authn/OIDCRelyingParty/oidc-relying-party-authn-flow.xml");
        assert flowResources != null;
        setFlowModelResources(flowResources);
        setSubflows(subflows);
        
        // Each test uses its own port, 9919 here, so one test's queued responses cannot answer
        // another test's flow.
        final Map<String,String> mockProperties = Map.of(
                "idp.service.clientinfo.failFast", "false",
                "idp.entityID", "http://idp.example.com/",
                "idp.authn.oidc.rp.provider.proxyIssuer", "https://localhost:9919"
                );
        
        assert mockProperties != null;
        setMockProperties(mockProperties);
        
        final MockWebServer mockOPServer = createSimpleServer();
        mockOPServer.enqueue(
                new MockResponse()
                .setResponseCode(200)
                .setHeader("content-type", "application/json")
                .setBody(TestJsonHelper.readJsonFromFile(GOOD_PROVIDER_CONFIGURATION_INFO_USE_REQUEST_OBJECT))
                );
        mockOPServer.start(9919);
        
        final LocalAttributeMap<Object> inputMap = new LocalAttributeMap<>();
        inputMap.put("calledAsSubflow", true);
        
        // Unlike the baseline test, the context is built before the execution is created; both
        // only need to exist before the scope entry is written.
        final ProfileRequestContext prc = buildProfileRequestContext("authn/OIDCRelyingParty", false, true);
        final FlowExecution flowExecution = getFlowExecutionFactory().createFlowExecution(getFlowDefinition());
        
        //  Build fresh PRC and establish conversation scope prior to starting flow execution.
        flowExecution.getConversationScope().put("opensamlProfileRequestContext", prc);
        
        updateFlowExecution(flowExecution);
        flowExecution.start(inputMap, externalContext);
        
        mockOPServer.shutdown();
        
        final ProfileRequestContext nestedPrc = assertStandardAuthenticationRedirectFlowSuccessConditions(prc);
        // The assert statements serve as null checks for the static analysis and only fire when
        // JVM assertions are enabled; the JUnit assertions do the real testing.
        assert nestedPrc != null;
        
        final MessageContext outboundMsgCtx = nestedPrc.getOutboundMessageContext();
        assert outboundMsgCtx != null;        
        
        final OIDCAuthenticationRequest request = (OIDCAuthenticationRequest) outboundMsgCtx.getMessage();
        assert request != null;  
        assertNull(request.getRequestObject());
        // The claims set is expected here, unlike the baseline, because the provider configuration
        // asks for a request object.
        assertNotNull(request.getRequestObjectClaimsSet());
        assertNull(request.getRequestedClaims());
        assertTrue(request.getAcrs().isEmpty());
        
        // Checks the request object claims against the issuer URL whose port matches the mock
        // server started above.
        assertStandardRequestObjectSuccessConditions(request.getRequestObjectClaimsSet(), "https://localhost:9919");
    }

    /**
     * Request object with both signing and encryption. The configuration needs a remote JWK set,
     * so the flow makes two calls to the mock server.
     */
    @Test
    public void testUsingRequestObject_WithEncryption() throws Exception {
        setFlowPath("/META-INF/net/shibboleth/idp/flows/authn/OIDCRelyingParty/oidc-relying-party-authn-flow.xml");
        assert flowResources != null;
        setFlowModelResources(flowResources);
        setSubflows(subflows);

        final Map<String, String> mockProperties = Map.of(
                "idp.service.clientinfo.failFast", "false",
                "idp.entityID", "http://idp.example.com/",
                "idp.authn.oidc.rp.provider.proxyIssuer", "https://localhost:9921"
                );

        assert mockProperties != null;
        setMockProperties(mockProperties);

        final MockWebServer mockOPServer = createSimpleServer();
        // The provider configuration is queued first and the JWK set second. Because responses are
        // served in FIFO order, swapping them would hand the configuration request the JWK set.
        mockOPServer.enqueue(
                new MockResponse()
                .setResponseCode(200)
                .setHeader("content-type", "application/json")
                .setBody(TestJsonHelper.readJsonFromFile(GOOD_PROVIDER_CONFIGURATION_INFO_USE_REQUEST_OBJECT_ENCRYPT))
                );

        //  Must enqueue a static JWK Set (since using remote JWKSetURI)
        mockOPServer.enqueue(
                new MockResponse()
                .setResponseCode(200)
                .setHeader("content-type", "application/json")
                .setBody(TestJsonHelper.readJsonFromFile(REMOTE_JWKSET_RESPONSE))
                );
        mockOPServer.start(9921);

        final LocalAttributeMap<Object> inputMap = new LocalAttributeMap<>();
        inputMap.put("calledAsSubflow", true);

        final ProfileRequestContext prc = buildProfileRequestContext("authn/OIDCRelyingParty", false, true);
        final FlowExecution flowExecution = getFlowExecutionFactory().createFlowExecution(getFlowDefinition());

        //  Build fresh PRC and establish conversation scope prior to starting flow execution.
        flowExecution.getConversationScope().put("opensamlProfileRequestContext", prc);

        updateFlowExecution(flowExecution);
        flowExecution.start(inputMap, externalContext);

        mockOPServer.shutdown();

        // The success helper is used here too, so encryption must not change the redirect outcome
        // or where the nested context sits.
        final ProfileRequestContext nestedPrc = assertStandardAuthenticationRedirectFlowSuccessConditions(prc);

        final MessageContext outboundMsgCtx = nestedPrc.getOutboundMessageContext();
        assert outboundMsgCtx != null;        

        final OIDCAuthenticationRequest request = (OIDCAuthenticationRequest) outboundMsgCtx.getMessage();
        assert request != null;  
        assertNull(request.getRequestObject());
        assertNotNull(request.getRequestObjectClaimsSet());
        assertNull(request.getRequestedClaims());
        assertTrue(request.getAcrs().isEmpty());

        assertStandardRequestObjectSuccessConditions(request.getRequestObjectClaimsSet(), "https://localhost:9921");

        // Signing and encryption parameters are chosen during the flow and stored on the outbound
        // message context, not on the request itself.
        assertNotNull(outboundMsgCtx.getSubcontext(SecurityParametersContext.class));
        final SecurityParametersContext secContext = outboundMsgCtx.getSubcontext(SecurityParametersContext.class);
        assert secContext != null;

        final SignatureSigningParameters sigSigningParams = secContext.getSignatureSigningParameters();
        final EncryptionParameters encParams = secContext.getEncryptionParameters();

        assert sigSigningParams != null && encParams != null;
        assertNotNull(sigSigningParams);
        // The provider configuration in this case yields HS256 signing, and a signing credential
        // still has to be resolved.
        assertEquals("HS256", sigSigningParams.getSignatureAlgorithm());
        assertNotNull(sigSigningParams.getSigningCredential());
        assertNotNull(secContext.getEncryptionParameters());
        // Content is encrypted with A128CBC-HS256 under a key transported with RSA-OAEP. Only the
        // key-transport credential is resolved, presumably from the queued JWK set, while the
        // data-encryption credential stays null.
        assertEquals("A128CBC-HS256", encParams.getDataEncryptionAlgorithm());
        assertEquals("RSA-OAEP", encParams.getKeyTransportEncryptionAlgorithm());
        assertNull(encParams.getDataEncryptionCredential());
        assertNotNull(encParams.getKeyTransportEncryptionCredential());
    }

    /**
     * Same request object path as above, but the provider configuration selects RS256, so an RSA
     * signing credential has to be found.
     */
    @Test
    public void testUsingRequestObject_RSA256Signature() throws Exception {
        setFlowPath("/META-INF/net/shibboleth/idp/flows/authn/OIDCRelyingParty/oidc-relying-party-authn-flow.xml");
        assert flowResources != null;
        setFlowModelResources(flowResources);
        setSubflows(subflows);

        final Map<String, String> mockProperties = Map.of(
                "idp.service.clientinfo.failFast", "false",
                "idp.entityID", "http://idp.example.com/",
                "idp.authn.oidc.rp.provider.proxyIssuer", "https://localhost:9920"
                );

        assert mockProperties != null;
        setMockProperties(mockProperties);

        final MockWebServer mockOPServer = createSimpleServer();
        mockOPServer.enqueue(
                new MockResponse()
                .setResponseCode(200)
                .setHeader("content-type", "application/json")
                .setBody(TestJsonHelper.readJsonFromFile(GOOD_PROVIDER_CONFIGURATION_INFO_USE_REQUEST_OBJECT_RSA256_SIG))
                );
        // Only the provider configuration is queued, so this case makes a single call to the
        // server.
        mockOPServer.start(9920);

        final LocalAttributeMap<Object> inputMap = new LocalAttributeMap<>();
        inputMap.put("calledAsSubflow", true);

        final ProfileRequestContext prc = buildProfileRequestContext("authn/OIDCRelyingParty", false, true);
        final FlowExecution flowExecution = getFlowExecutionFactory().createFlowExecution(getFlowDefinition());

        //  Build fresh PRC and establish conversation scope prior to starting flow execution.
        flowExecution.getConversationScope().put("opensamlProfileRequestContext", prc);

        updateFlowExecution(flowExecution);
        flowExecution.start(inputMap, externalContext);

        mockOPServer.shutdown();

        final ProfileRequestContext nestedPrc = assertStandardAuthenticationRedirectFlowSuccessConditions(prc);

        final MessageContext outboundMsgCtx = nestedPrc.getOutboundMessageContext();
        assert outboundMsgCtx != null;        

        final OIDCAuthenticationRequest request = (OIDCAuthenticationRequest) outboundMsgCtx.getMessage();
        assert request != null;  
        assertNull(request.getRequestObject());
        assertNotNull(request.getRequestObjectClaimsSet());
        assertNull(request.getRequestedClaims());
        assertTrue(request.getAcrs().isEmpty());

        assertStandardRequestObjectSuccessConditions(request.getRequestObjectClaimsSet(), "https://localhost:9920");

        assert outboundMsgCtx != null;
        assertNotNull(outboundMsgCtx.getSubcontext(SecurityParametersContext.class));
        final SecurityParametersContext secContext = outboundMsgCtx.getSubcontext(SecurityParametersContext.class);
        assert secContext != null;

        final SignatureSigningParameters sigSigningParams = secContext.getSignatureSigningParameters();
        assert sigSigningParams != null;
        assertNotNull(secContext.getSignatureSigningParameters());
        // The algorithm is taken from the provider configuration; HS256 in the encryption test and
        // RS256 here show that the value varies with it.
        assertEquals("RS256", sigSigningParams.getSignatureAlgorithm());
        assertNotNull(sigSigningParams.getSigningCredential());
    }

    /**
     * Failure case with an HS512 request object signature configuration. The flow is expected to
     * end rather than pause at a redirect, and no signing parameters are set.
     */
    @Test
    public void testFail_UsingRequestObject_UnsupportedSignatureAlgorithm() throws Exception {
        setFlowPath("/META-INF/net/shibboleth/idp/flows/authn/OIDCRelyingParty/oidc-relying-party-authn-flow.xml");
        assert flowResources != null;
        setFlowModelResources(flowResources);
        setSubflows(subflows);
        
        final Map<String,String> mockProperties = Map.of(
                "idp.service.clientinfo.failFast", "false",
                "idp.entityID", "http://idp.example.com/",
                "idp.authn.oidc.rp.provider.proxyIssuer", "https://localhost:9923"
                );
        
        assert mockProperties != null;
        setMockProperties(mockProperties);
        
        final MockWebServer mockOPServer = createSimpleServer();
        mockOPServer.enqueue(
                new MockResponse()
                .setResponseCode(200)
                .setHeader("content-type", "application/json")
                .setBody(TestJsonHelper.readJsonFromFile(GOOD_PROVIDER_CONFIGURATION_INFO_USE_REQUEST_OBJECT_HS512_SIG))
                );
        mockOPServer.start(9923);
        
        final LocalAttributeMap<Object> inputMap = new LocalAttributeMap<>();
        inputMap.put("calledAsSubflow", true);
        
        final ProfileRequestContext prc = buildProfileRequestContext("authn/OIDCRelyingParty", false, true);
        final FlowExecution flowExecution = getFlowExecutionFactory().createFlowExecution(getFlowDefinition());
        
        //  Build fresh PRC and establish conversation scope prior to starting flow execution.
        flowExecution.getConversationScope().put("opensamlProfileRequestContext", prc);
        
        updateFlowExecution(flowExecution);
        
        // The flow reaches its end state during this call instead of pausing, which the assertion
        // below checks.
        flowExecution.start(inputMap, externalContext);
        
        mockOPServer.shutdown();
        
        //  Flow execution should END in event of failure...
        assertFlowExecutionEnded();
        
        // Verify AuthenticationContext contains updated PRC containing MessageContext.
        final AuthenticationContext ac = prc.getSubcontext(AuthenticationContext.class);
        assert ac != null;
        assertNotNull(ac);
        assertNotNull(ac.getSubcontext(ProfileRequestContext.class));
        
        final ProfileRequestContext nestedPrc = ac.getSubcontext(ProfileRequestContext.class);
        assert nestedPrc != null;
        
        final MessageContext outboundMsgCtx = nestedPrc.getOutboundMessageContext();
        assert outboundMsgCtx != null;        
        
        final OIDCAuthenticationRequest request = (OIDCAuthenticationRequest) outboundMsgCtx.getMessage();
        assert request != null;    
        assertNotNull(request);
        assertNull(request.getRequestObject());
        // The claims set is null here, unlike in the passing request object tests, so the failure
        // happens before the request object claims are filled in.
        assertNull(request.getRequestObjectClaimsSet());
        assertNull(request.getRequestedClaims());
        assertTrue(request.getAcrs().isEmpty());

        // The security parameters context exists even on failure, but it holds no signing
        // parameters because no usable signing configuration was found.
        assertNotNull(outboundMsgCtx.getSubcontext(SecurityParametersContext.class));
        final SecurityParametersContext secContext = outboundMsgCtx.getSubcontext(SecurityParametersContext.class);
        assert secContext != null;

        assertNull(secContext.getSignatureSigningParameters());
    }
    
    /**
     * Checks that a requested authentication context class is carried into the request as an ACR.
     * The port 9918 is reused from the baseline test, whose server has already been shut down.
     */
    @Test
    public void testWithACRs() throws Exception {
        setFlowPath("/META-INF/net/shibboleth/idp/flows/authn/OIDCRelyingParty/oidc-relying-party-authn-flow.xml");
        assert flowResources != null;
        setFlowModelResources(flowResources);
        setSubflows(subflows);
        
        final Map<String,String> mockProperties = Map.of(
                "idp.service.clientinfo.failFast", "false",
                "idp.entityID", "http://idp.example.com/",
                "idp.authn.oidc.rp.provider.proxyIssuer", "https://localhost:9918"
                );
        
        assert mockProperties != null;
        setMockProperties(mockProperties);
        
        final MockWebServer mockOPServer = createSimpleServer();
        mockOPServer.enqueue(
                new MockResponse()
                .setResponseCode(200)
                .setHeader("content-type", "application/json")
                .setBody(TestJsonHelper.readJsonFromFile(GOOD_PROVIDER_CONFIGURATION_INFO))
                );
        mockOPServer.start(9918);
        
        final LocalAttributeMap<Object> inputMap = new LocalAttributeMap<>();
        inputMap.put("calledAsSubflow", true);
        
        final FlowExecution flowExecution = getFlowExecutionFactory().createFlowExecution(getFlowDefinition());
        
        //  Build fresh PRC and establish conversation scope prior to starting flow execution.
        final ProfileRequestContext prc = buildProfileRequestContext("authn/OIDCRelyingParty", false, true);
        //  Inject RequestedPrincipalContext
        final RequestedPrincipalContext rpc = new RequestedPrincipalContext();
        // One class reference principal is requested, so exactly one ACR is expected in the
        // outgoing request.
        final List<Principal> requestedPrincipals = List.of(new AuthnContextClassRefPrincipal("http://example.org/ac/classes/mfa"));
        assert requestedPrincipals != null;
        rpc.setRequestedPrincipals(requestedPrincipals);
        // Sets the matching operator on the requested principals to exact.
        rpc.setOperator("exact");
        final AuthenticationContext ac = prc.getSubcontext(AuthenticationContext.class);
        assert ac != null;
        // The RequestedPrincipalContext must be attached before the flow starts, since the flow
        // reads it while building the request.
        ac.addSubcontext(rpc);
        
        flowExecution.getConversationScope().put("opensamlProfileRequestContext", prc);
        
        updateFlowExecution(flowExecution);
        flowExecution.start(inputMap, externalContext);
                
        mockOPServer.shutdown();
        
        final ProfileRequestContext nestedPrc = assertStandardAuthenticationRedirectFlowSuccessConditions(prc);
        
        final MessageContext outboundMsgCtx = nestedPrc.getOutboundMessageContext();
        assert outboundMsgCtx != null;        
        
        final OIDCAuthenticationRequest request = (OIDCAuthenticationRequest) outboundMsgCtx.getMessage();
        assert request != null;      
        assertNull(request.getRequestObject());
        assertNull(request.getRequestObjectClaimsSet());
        assertNull(request.getRequestedClaims());
        // The count matches the single requested principal above; with no
        // RequestedPrincipalContext, the earlier tests expect an empty ACR list.
        assertEquals(request.getAcrs().size(), 1);
        
    }

}
