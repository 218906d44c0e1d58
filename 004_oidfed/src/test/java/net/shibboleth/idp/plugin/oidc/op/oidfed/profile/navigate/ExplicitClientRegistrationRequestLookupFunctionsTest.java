/*
 * Checks the two lookups that take a client ID and a JWK set from an explicit registration request
 * carried as the inbound message. Each test builds its request context through request(), which
 * places the message in a fresh inbound message context. The client ID lookup is applied to that
 * message context, while the JWK set lookup is applied to the whole request context. The cases
 * cover the entity configuration being preferred over the trust chain, the fallback to the chain's
 * first statement, and null results for an empty chain, another message type, or a missing
 * context.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;

import java.util.List;
import java.util.Map;

import net.shibboleth.idp.plugin.oidc.op.oidfed.TrustChainTestUtil;
import net.shibboleth.idp.plugin.oidc.op.oidfed.messaging.impl.ExplicitClientRegistrationRequest;

import org.opensaml.messaging.context.MessageContext;
import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** Tests for the client ID and JWK set lookups of an explicit registration request. */
public class ExplicitClientRegistrationRequestLookupFunctionsTest {

    /** The client's key. */
    private RSAKey clientKey;

    /** The client's entity configuration. */
    private EntityStatement clientConfiguration;

    /** An anchor's entity configuration. */
    private EntityStatement anchorConfiguration;

    /**
     * Runs once for the class, so the keys and statements are shared by every test and only read
     * by them.
     */
    @BeforeClass public void setUp() throws JOSEException {
        clientKey = new RSAKeyGenerator(2048).keyID("rp").generate();
        // Issuer and subject are the same, which makes this a self-issued entity configuration;
        // its entity ID is the client ID every positive assertion expects.
        clientConfiguration = TrustChainTestUtil.entityStatement(clientKey, "https://rp.example.org",
                "https://rp.example.org", Map.of());
        // The anchor gets its own key, so the expected JWK set, the client's public key alone,
        // tells the two statements apart.
        final RSAKey anchorKey = new RSAKeyGenerator(2048).keyID("ta").generate();
        anchorConfiguration = TrustChainTestUtil.entityStatement(anchorKey, "https://ta.example.org",
                "https://ta.example.org", Map.of());
    }

    /**
     * Build a request context whose inbound message is the given one.
     *
     * @param message the inbound message
     * @return the request context
     */
    private ProfileRequestContext request(final Object message) {
        final ProfileRequestContext prc = new ProfileRequestContext();
        // The inbound message context has to exist before a message can be set on it; the next
        // line reads back the context just attached.
        prc.setInboundMessageContext(new MessageContext());
        prc.getInboundMessageContext().setMessage(message);
        return prc;
    }

    /** The entity configuration wins over the trust chain. */
    @Test public void testEntityConfigurationWins() {
        // The chain holds only the anchor's statement, so a client ID or key taken from the chain
        // would not match the client's values the assertions expect.
        final ProfileRequestContext prc = request(
                new ExplicitClientRegistrationRequest(clientConfiguration, List.of(anchorConfiguration)));

        // This lookup takes the inbound message context, not the profile request context.
        Assert.assertEquals(new ExplicitClientRegistrationRequestClientIDLookupFunction()
                .apply(prc.getInboundMessageContext()), new ClientID("https://rp.example.org"));
        // Only the public form of the client's key is expected, so private key parts must not
        // reach the returned set.
        Assert.assertEquals(new ExplicitClientRegistrationRequestJWKSetLookupFunction().apply(prc).getKeys(),
                List.of(clientKey.toPublicJWK()));
    }

    /** Otherwise the chain's first statement gives them. */
    @Test public void testTrustChainFirstStatement() {
        // With no entity configuration, the lookups must fall back to index 0 of the chain, which
        // here is the client's own statement.
        final ProfileRequestContext prc = request(
                new ExplicitClientRegistrationRequest(null, List.of(clientConfiguration, anchorConfiguration)));

        Assert.assertEquals(new ExplicitClientRegistrationRequestClientIDLookupFunction()
                .apply(prc.getInboundMessageContext()), new ClientID("https://rp.example.org"));
        Assert.assertEquals(new ExplicitClientRegistrationRequestJWKSetLookupFunction().apply(prc).getKeys(),
                List.of(clientKey.toPublicJWK()));
    }

    /** An empty chain, another message type or no message context gives null. */
    @Test public void testNothingToLookUp() {
        // An empty chain leaves no first statement, and a plain string is not a registration
        // request; both must give null from each lookup.
        for (final ProfileRequestContext prc : List.of(request(new ExplicitClientRegistrationRequest(null, List.of())),
                request("not a registration request"))) {
            Assert.assertNull(new ExplicitClientRegistrationRequestClientIDLookupFunction()
                    .apply(prc.getInboundMessageContext()));
            Assert.assertNull(new ExplicitClientRegistrationRequestJWKSetLookupFunction().apply(prc));
        }
        // A bare request context has no inbound message context at all.
        Assert.assertNull(new ExplicitClientRegistrationRequestJWKSetLookupFunction().apply(new ProfileRequestContext()));
        // A null message context gives null instead of throwing.
        Assert.assertNull(new ExplicitClientRegistrationRequestClientIDLookupFunction().apply(null));
    }

}
