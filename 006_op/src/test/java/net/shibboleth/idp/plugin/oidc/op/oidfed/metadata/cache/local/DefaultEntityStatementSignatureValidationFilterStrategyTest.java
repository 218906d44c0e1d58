/*
 * Checks the signature filter strategy backed by an EntityStatementKeysTrustEngine. It should keep
 * an entity configuration only when the signature verifies against the key its own jwks lists
 * under the header's kid, and it should refuse use before initialization.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import static net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.SignedJwtTestSupport.sign;
import static net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.SignedJwtTestSupport.statementClaims;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.EntityStatementKeysTrustEngine;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl.EntityConfigurationImpl;
import net.shibboleth.oidc.metadata.filter.MetadataFilterContext;
import net.shibboleth.shared.component.ComponentInitializationException;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** Tests for {@link DefaultEntityStatementSignatureValidationFilterStrategy}. */
public class DefaultEntityStatementSignatureValidationFilterStrategyTest {

    /** The entity's key. */
    private RSAKey key;

    /** Another key with the same key ID. */
    private RSAKey otherKey;

    /** The strategy under test. */
    private DefaultEntityStatementSignatureValidationFilterStrategy strategy;

    @BeforeClass public void setUp() throws Exception {
        // Both keys share the kid "key", so the forged statement finds a key by ID and can only
        // fail on the signature itself.
        key = new RSAKeyGenerator(2048).keyID("key").generate();
        otherKey = new RSAKeyGenerator(2048).keyID("key").generate();
        strategy = new DefaultEntityStatementSignatureValidationFilterStrategy();
        // The ID and the trust engine are set before initialize, because initializing without a
        // trust engine throws, as testUninitialized shows.
        strategy.setId("filter");
        strategy.setTrustEngine(new EntityStatementKeysTrustEngine());
        strategy.initialize();
    }

    /** A statement signed by its own key passes; one signed by another or an unknown key is dropped; null gives null. */
    @Test public void testSignatureChecked() throws Exception {
        final String entityId = "https://rp.example.org";
        final var valid = EntityConfigurationImpl.parse(sign(key, statementClaims(entityId, entityId, key).build()),
                new ObjectMapper());
        // The claims carry key's public part while otherKey signs under the same kid, so only the
        // signature check tells the two statements apart.
        final var forged = EntityConfigurationImpl.parse(sign(otherKey, statementClaims(entityId, entityId, key).build()),
                new ObjectMapper());

        // Same key material but with kid "other", which the jwks claim does not list, so no key
        // can be selected.
        final var unknownKey = EntityConfigurationImpl.parse(sign(new RSAKey.Builder(key).keyID("other").build(),
                statementClaims(entityId, entityId, key).build()), new ObjectMapper());

        // The strategy returns the very instance it accepted.
        Assert.assertSame(strategy.apply(valid, new MetadataFilterContext()), valid);
        Assert.assertNull(strategy.apply(forged, new MetadataFilterContext()));
        Assert.assertNull(strategy.apply(unknownKey, new MetadataFilterContext()));
        // A null statement gives null rather than an exception.
        Assert.assertNull(strategy.apply(null, new MetadataFilterContext()));
    }

    /** Use before initialization, or initialization without a trust engine, fails. */
    @Test public void testUninitialized() {
        final DefaultEntityStatementSignatureValidationFilterStrategy uninitialized =
                new DefaultEntityStatementSignatureValidationFilterStrategy();
        uninitialized.setId("filter");
        // Calling apply before initialize throws IllegalStateException, even with null arguments.
        Assert.assertThrows(IllegalStateException.class, () -> uninitialized.apply(null, null));
        // No trust engine was set, so initialize fails.
        Assert.assertThrows(ComponentInitializationException.class, uninitialized::initialize);
    }

}
