/*
 * Exercises the passwordless authn/WebAuthn flow with the reject-policy beans and a policy
 * initializer. The tests vary the registration's user handle, the submitted username, and the
 * boolean passed when building the assertion. Every test follows the same path: it launches the
 * flow with a profile request context in conversation scope, posts a username at
 * CollectUsernameView, reads the challenge stored in the WebAuthn authentication context, and
 * posts an assertion for it at DisplayWebAuthnView. Three tests expect the execution to stay on
 * DisplayWebAuthnView after the assertion. Only the test whose registration has no user handle
 * expects the proceed outcome and the success conditions.
 */
package net.shibboleth.idp.plugin.authn.webauthn.flow;

import java.util.Map;

import javax.annotation.Nonnull;

import net.shibboleth.shared.codec.Base64Support;

import org.springframework.test.context.ContextConfiguration;
import org.springframework.webflow.context.ExternalContextHolder;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * The bean files match the filter-policy test; only the second initializer differs. That
 * difference is why a handle-bearing registration behaves differently in the two classes.
 */
@ContextConfiguration(locations = {
        "classpath*:/META-INF/net.shibboleth.idp/postconfig.xml",
        "classpath*:/net/shibboleth/idp/plugin/authn/webauthn/test-beans-authentication-reject-policy.xml",
        "classpath*:/net/shibboleth/idp/plugin/authn/webauthn/test-beans.xml" },
        initializers = {
                TestWebAuthnEnvironmentApplicationContextInitializer.class,
                TestWebAuthnPasswordlessWithPolicyApplicationContextInitializer.class })
public class TestPasswordlessFlowWithPolicy extends AbstractWebAuthnFlowTest {

    @Nonnull
    public static final String FLOW_ID = "authn/WebAuthn";

    // Passes the flow id up to the base class, which uses it to set up the flow under test.
    protected TestPasswordlessFlowWithPolicy() {
        super(FLOW_ID);
    }

    @Test
    public void testPasswordlessFlow_WithPolicy_Filtered() throws Exception {
        // URL-safe Base64 decoding yields the raw user-handle bytes. The same encoded string marks
        // every filtered registration in this class.
        final var userHandle = Base64Support.decodeURLSafe("ZmlsdGVyZWQtY3JlZGVudGlhbA==");
        final var registration = createCredentialRegistration("test-user", "test user", "dGbpl4qlSFEhLSmmAG4hPF==", userHandle);
        credentialRepo.addRegistrationByUsername("test-user", registration);

        final var prc = buildProfileRequestContext(false, false, "test-user");

        // The launch returns a pair whose second element is the live flow execution. Every later
        // assertion and resume works on that element.
        final var result = launchExecution(
                FLOW_ID,
                null,
                externalContext,
                addToConversationScopeMap(Map.of("opensamlProfileRequestContext", prc)));
        assertFlowExecutionActive(result.getSecond());

        // In the passwordless flow we will land on the username view CollectUsernameView
        assertCurrentStateEquals("CollectUsernameView", result.getSecond());

        // Web Flow keeps the external context per thread, so it is bound again before each
        // simulated form post.
        ExternalContextHolder.setExternalContext(externalContext);
        setHttpFormRequest("POST", Map.of("j_username", "test-user"));
        externalContext.setEventId("proceed");

        // Setting the state explicitly makes resume() treat proceed as the submit from the
        // username view.
        result.getSecond().setCurrentState("CollectUsernameView");
        result.getSecond().resume(externalContext);

        assertFlowExecutionActive(result.getSecond());
        // The filter-policy class ends the same single handle-bearing setup with NoCredentials,
        // but under this initializer the flow still reaches DisplayWebAuthnView.
        assertCurrentStateEquals("DisplayWebAuthnView", result.getSecond());

        assertPublicKeyCredentialRequestOptions(prc, true, true);

        final var authnContext = getWebAuthnAuthenticationContext(prc);
        final var challenge = authnContext.getPublicKeyCredentialRequestOptions().getChallenge();
        // Unlike the success cases, the last argument is false here, so the assertion is built
        // differently from the one in the no-user-handle test.
        final var assertionResponse = createAssertionReponseFrom(registration.getCredential().getCredentialId().getBytes(), challenge.getBytes(), false);
        final var assertionResponseJson = jsonMapper.writeValueAsString(assertionResponse);

        ExternalContextHolder.setExternalContext(externalContext);
        setHttpFormRequest("POST", Map.of("publicKeyCredential", assertionResponseJson));
        externalContext.setEventId("proceed");

        result.getSecond().setCurrentState("DisplayWebAuthnView");
        result.getSecond().resume(externalContext);

        // Should return to the WebAuthn view again.
        assertCurrentStateEquals("DisplayWebAuthnView", result.getSecond());
    }

    @Test
    public void testPasswordlessFlow_WithPolicy_NoCredentials() throws Exception {
        // The registration is built only so that its credential id can go into the assertion. It
        // is never added to the repository.
        final var userHandle = Base64Support.decodeURLSafe("ZmlsdGVyZWQtY3JlZGVudGlhbA==");
        final var registration = createCredentialRegistration("test-user", "test user", "dGbpl4qlSFEhLSmmAG4hPF==", userHandle);

        // The context is built for test-user, but the form below posts a different username. The
        // flow therefore looks up a user with nothing stored.
        final var prc = buildProfileRequestContext(false, false, "test-user");

        final var result = launchExecution(
                FLOW_ID,
                null,
                externalContext,
                addToConversationScopeMap(Map.of("opensamlProfileRequestContext", prc)));
        assertFlowExecutionActive(result.getSecond());

        // In the passwordless flow we will land on the username view CollectUsernameView
        assertCurrentStateEquals("CollectUsernameView", result.getSecond());

        ExternalContextHolder.setExternalContext(externalContext);
        // The repository holds nothing for no-credentials-user, yet the flow still moves on to
        // DisplayWebAuthnView instead of ending with NoCredentials.
        setHttpFormRequest("POST", Map.of("j_username", "no-credentials-user"));
        externalContext.setEventId("proceed");

        result.getSecond().setCurrentState("CollectUsernameView");
        result.getSecond().resume(externalContext);

        assertFlowExecutionActive(result.getSecond());
        assertCurrentStateEquals("DisplayWebAuthnView", result.getSecond());

        // The first flag is false only here, where the submitted user has no registrations; every
        // test with a stored registration for test-user passes true.
        assertPublicKeyCredentialRequestOptions(prc, false, true);

        final var authnContext = getWebAuthnAuthenticationContext(prc);
        final var challenge = authnContext.getPublicKeyCredentialRequestOptions().getChallenge();
        // The credential id belongs to a registration the repository never saw, so the assertion
        // cannot match a stored credential for this user.
        final var assertionResponse = createAssertionReponseFrom(registration.getCredential().getCredentialId().getBytes(), challenge.getBytes(), false);
        final var assertionResponseJson = jsonMapper.writeValueAsString(assertionResponse);

        ExternalContextHolder.setExternalContext(externalContext);
        setHttpFormRequest("POST", Map.of("publicKeyCredential", assertionResponseJson));
        externalContext.setEventId("proceed");

        result.getSecond().setCurrentState("DisplayWebAuthnView");
        // The unmatched assertion does not end the flow. Execution returns to the same view so
        // another attempt can be made.
        result.getSecond().resume(externalContext);

        // Should return to the WebAuthn view again.
        assertCurrentStateEquals("DisplayWebAuthnView", result.getSecond());
    }

    // Same handle-bearing registration as the filtered test. The difference is the true flag,
    // which is the value the test name ties to an assertion without a user handle.
    @Test
    public void testPasswordlessFlow_WithPolicy_NoUserHandleInAssertion() throws Exception {
        final var userHandle = Base64Support.decodeURLSafe("ZmlsdGVyZWQtY3JlZGVudGlhbA==");
        final var registration = createCredentialRegistration("test-user", "test user", "dGbpl4qlSFEhLSmmAG4hPF==", userHandle);
        credentialRepo.addRegistrationByUsername("test-user", registration);

        final var prc = buildProfileRequestContext(false, false, "test-user");

        final var result = launchExecution(
                FLOW_ID,
                null,
                externalContext,
                addToConversationScopeMap(Map.of("opensamlProfileRequestContext", prc)));
        assertFlowExecutionActive(result.getSecond());

        // In the passwordless flow we will land on the username view CollectUsernameView
        assertCurrentStateEquals("CollectUsernameView", result.getSecond());

        ExternalContextHolder.setExternalContext(externalContext);
        setHttpFormRequest("POST", Map.of("j_username", "test-user"));
        externalContext.setEventId("proceed");

        result.getSecond().setCurrentState("CollectUsernameView");
        result.getSecond().resume(externalContext);

        assertFlowExecutionActive(result.getSecond());
        assertCurrentStateEquals("DisplayWebAuthnView", result.getSecond());

        assertPublicKeyCredentialRequestOptions(prc, true, true);

        final var authnContext = getWebAuthnAuthenticationContext(prc);
        final var challenge = authnContext.getPublicKeyCredentialRequestOptions().getChallenge();
        // Reads the challenge back from the authentication context, so the assertion answers the
        // one the flow issued for this execution.
        final var assertionResponse = createAssertionReponseFrom(registration.getCredential().getCredentialId().getBytes(), challenge.getBytes(), true);
        final var assertionResponseJson = jsonMapper.writeValueAsString(assertionResponse);

        ExternalContextHolder.setExternalContext(externalContext);
        setHttpFormRequest("POST", Map.of("publicKeyCredential", assertionResponseJson));
        externalContext.setEventId("proceed");

        result.getSecond().setCurrentState("DisplayWebAuthnView");
        result.getSecond().resume(externalContext);

        // Even with the flag changed, the handle-bearing registration does not complete
        // authentication, and the flow shows the WebAuthn view again.
        assertCurrentStateEquals("DisplayWebAuthnView", result.getSecond());
    }

    @Test
    public void testPasswordlessFlow_WithPolicy_NotFiltered() throws Exception {
        // A null user handle is what separates this, the only passing case in the class, from the
        // handle-bearing registrations in the other tests.
        final var registration = createCredentialRegistration("test-user", "test user", "dGbpl4qlSFEhLSmmAG4hPF==", null);
        credentialRepo.addRegistrationByUsername("test-user", registration);

        final var prc = buildProfileRequestContext(false, false, "test-user");

        final var result = launchExecution(
                FLOW_ID,
                null,
                externalContext,
                addToConversationScopeMap(Map.of("opensamlProfileRequestContext", prc)));
        assertFlowExecutionActive(result.getSecond());

        // In the passwordless flow we will land on the username view CollectUsernameView
        assertCurrentStateEquals("CollectUsernameView", result.getSecond());

        ExternalContextHolder.setExternalContext(externalContext);
        setHttpFormRequest("POST", Map.of("j_username", "test-user"));
        externalContext.setEventId("proceed");

        result.getSecond().setCurrentState("CollectUsernameView");
        result.getSecond().resume(externalContext);

        assertFlowExecutionActive(result.getSecond());
        assertCurrentStateEquals("DisplayWebAuthnView", result.getSecond());

        assertPublicKeyCredentialRequestOptions(prc, true, true);

        final var authnContext = getWebAuthnAuthenticationContext(prc);
        final var challenge = authnContext.getPublicKeyCredentialRequestOptions().getChallenge();
        // The true flag together with a handle-less registration matches the setup of the passing
        // no-user-handle test in the sibling class.
        final var assertionResponse = createAssertionReponseFrom(registration.getCredential().getCredentialId().getBytes(), challenge.getBytes(), true);
        final var assertionResponseJson = jsonMapper.writeValueAsString(assertionResponse);

        ExternalContextHolder.setExternalContext(externalContext);
        setHttpFormRequest("POST", Map.of("publicKeyCredential", assertionResponseJson));
        externalContext.setEventId("proceed");

        result.getSecond().setCurrentState("DisplayWebAuthnView");
        // Resuming from the WebAuthn view with a valid assertion lets the flow run to its end, so
        // an outcome is now available.
        result.getSecond().resume(externalContext);

        // The proceed outcome and the success checks confirm that the policy leaves a registration
        // without a user handle usable.
        Assert.assertEquals(result.getSecond().getOutcome().getId(), "proceed");
        assertAuthenticationSuccessConditions(prc, true);
    }
}
