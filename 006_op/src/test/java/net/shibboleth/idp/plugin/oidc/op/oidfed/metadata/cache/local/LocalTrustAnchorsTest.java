package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.util.HashMap;
import java.util.Map;

import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests for {@link DefaultLocalTrustAnchorsValidator} and reading {@link LocalKeyContainer}s from JSON. */
public class LocalTrustAnchorsTest {

    /**
     * Read trust-anchor key sets from JSON.
     *
     * @param anchors the key sets by entity ID, as JSON
     * @return the containers
     * @throws Exception if the JSON cannot be read
     */
    private Map<String, LocalKeyContainer> read(final String anchors) throws Exception {
        return new ObjectMapper().readValue(anchors, new TypeReference<Map<String, LocalKeyContainer>>() {});
    }

    /** Public key sets read from JSON are accepted; one holding a private key is refused. */
    @Test public void testPublicKeysOnly() throws Exception {
        final RSAKey key = new RSAKeyGenerator(2048).keyID("ta").generate();
        final String publicSet = new JWKSet(key.toPublicJWK()).toString();
        final String privateSet = new JWKSet(key).toString(false);

        final Map<String, LocalKeyContainer> anchors = read("{\"https://ta.example.org\": " + publicSet + "}");
        Assert.assertEquals(anchors.get("https://ta.example.org").getJWKSet().getKeyByKeyId("ta"), key.toPublicJWK());
        Assert.assertTrue(new DefaultLocalTrustAnchorsValidator().test(anchors));

        Assert.assertFalse(new DefaultLocalTrustAnchorsValidator().test(
                read("{\"https://ta.example.org\": " + publicSet + ", \"https://ta2.example.org\": " + privateSet + "}")));
    }

    /** A null map is refused; an empty map, a null container and one without keys are accepted. */
    @Test public void testEmptyAndNull() {
        final Map<String, LocalKeyContainer> anchors = new HashMap<>();
        Assert.assertTrue(new DefaultLocalTrustAnchorsValidator().test(anchors));
        anchors.put("https://ta.example.org", null);
        anchors.put("https://ta2.example.org", new LocalKeyContainer());
        Assert.assertTrue(new DefaultLocalTrustAnchorsValidator().test(anchors));
        Assert.assertFalse(new DefaultLocalTrustAnchorsValidator().test(null));
    }

}
