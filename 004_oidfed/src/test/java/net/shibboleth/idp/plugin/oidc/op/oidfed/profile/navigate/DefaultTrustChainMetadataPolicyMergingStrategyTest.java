package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.shibboleth.idp.plugin.oidc.op.oidfed.TrustChainTestUtil;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy.FederationMetadataPolicyDeserializer;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy.impl.DefaultFederationMetadataPolicyMergingStrategy;
import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.ConstraintViolationException;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** Tests for {@link DefaultTrustChainMetadataPolicyMergingStrategy}. */
public class DefaultTrustChainMetadataPolicyMergingStrategyTest {

    /** The relying party entity type. */
    private static final String RP = "openid_relying_party";

    /** Mapper that reads metadata policies. */
    private ObjectMapper objectMapper;

    /** Signing key. */
    private RSAKey key;

    @BeforeClass public void setUp() throws JOSEException {
        final SimpleModule module = new SimpleModule();
        module.addDeserializer(MetadataPolicy.class, new FederationMetadataPolicyDeserializer());
        objectMapper = new ObjectMapper().registerModule(module);
        key = new RSAKeyGenerator(2048).keyID("key").generate();
    }

    /**
     * Build a leaf, intermediate, anchor chain whose two subordinate statements carry the given policies.
     *
     * @param intermediatePolicy the intermediate's policy about the leaf
     * @param anchorPolicy the anchor's policy about the intermediate
     * @return the chain, leaf first
     */
    private List<EntityStatement> chain(final Map<String, Object> intermediatePolicy,
            final Map<String, Object> anchorPolicy) {
        final String leaf = "https://rp.example.org";
        final String intermediate = "https://int.example.org";
        final String anchor = "https://ta.example.org";
        return List.of(TrustChainTestUtil.entityStatement(key, leaf, leaf, Map.of()),
                TrustChainTestUtil.entityStatement(key, intermediate, leaf,
                        Map.of("metadata_policy", Map.of(RP, intermediatePolicy))),
                TrustChainTestUtil.entityStatement(key, anchor, intermediate,
                        Map.of("metadata_policy", Map.of(RP, anchorPolicy))),
                TrustChainTestUtil.entityStatement(key, anchor, anchor, Map.of()));
    }

    /**
     * Build an initialized strategy with the real merger and the given local policy.
     *
     * @param localPolicy the local policy as JSON
     * @return the strategy
     * @throws Exception if the strategy cannot be built
     */
    private DefaultTrustChainMetadataPolicyMergingStrategy strategy(final String localPolicy) throws Exception {
        final Map<String, MetadataPolicy> local =
                objectMapper.readValue(localPolicy, new TypeReference<Map<String, MetadataPolicy>>() {});
        final DefaultFederationMetadataPolicyMergingStrategy merger = new DefaultFederationMetadataPolicyMergingStrategy();
        merger.setId("merger");
        merger.initialize();
        final DefaultTrustChainMetadataPolicyMergingStrategy strategy = new DefaultTrustChainMetadataPolicyMergingStrategy();
        strategy.setId("strategy");
        strategy.setMetadataPolicyMergingStrategy(merger);
        strategy.setLocalMetadataPolicyStrategy(trustChain -> local);
        strategy.setObjectMapper(objectMapper);
        strategy.initialize();
        return strategy;
    }

    /** The chain's policies are merged from the anchor down, then the local policy. */
    @Test public void testMergeFromAnchorDownThenLocal() throws Exception {
        final var chain = chain(
                Map.of("contacts", Map.of("add", List.of("int@example.org")),
                        "grant_types", Map.of("subset_of", List.of("authorization_code", "refresh_token"))),
                Map.of("contacts", Map.of("add", List.of("ta@example.org")),
                        "grant_types", Map.of("subset_of", List.of("authorization_code", "implicit"))));

        final var merged = strategy("{\"contacts\": {\"add\": [\"op@example.org\"]}}").apply(chain, RP);

        Assert.assertEquals(merged.get("contacts").getAdd(), List.of("ta@example.org", "int@example.org", "op@example.org"));
        Assert.assertEquals(merged.get("grant_types").getSubsetOfValues(), List.of("authorization_code"));
        Assert.assertTrue(strategy("{}").apply(List.of(), RP).isEmpty());
    }

    /** A blank entity type merges the local policy only. */
    @Test public void testBlankEntityTypeMergesLocalOnly() throws Exception {
        final var chain = chain(Map.of("contacts", Map.of("add", List.of("int@example.org"))), Map.of());

        final var merged = strategy("{\"contacts\": {\"add\": [\"op@example.org\"]}}").apply(chain, " ");

        Assert.assertEquals(merged.keySet(), Set.of("contacts"));
        Assert.assertEquals(merged.get("contacts").getAdd(), List.of("op@example.org"));
    }

    /** A refused merge, in the chain or with the local policy, or an unreadable chain policy, throws. */
    @Test public void testRefusedMergeThrows() throws Exception {
        final var conflicting = chain(Map.of("client_name", Map.of("value", "B")), Map.of("client_name", Map.of("value", "A")));
        Assert.assertThrows(ConstraintViolationException.class, () -> strategy("{}").apply(conflicting, RP));

        final var chain = chain(Map.of("client_name", Map.of("value", "A")), Map.of());
        Assert.assertThrows(ConstraintViolationException.class,
                () -> strategy("{\"client_name\": {\"value\": \"C\"}}").apply(chain, RP));

        final var unreadable = chain(Map.of("contacts", Map.of("add", List.of("int@example.org"))), Map.of());
        unreadable.get(2).getClaimsSet().setClaim("metadata_policy", Map.of(RP, List.of("contacts")));
        Assert.assertThrows(ConstraintViolationException.class, () -> strategy("{}").apply(unreadable, RP));
    }

    /** Use before initialization, or initialization without collaborators, fails. */
    @Test public void testUninitialized() {
        final DefaultTrustChainMetadataPolicyMergingStrategy strategy = new DefaultTrustChainMetadataPolicyMergingStrategy();
        strategy.setId("strategy");
        Assert.assertThrows(IllegalStateException.class, () -> strategy.apply(List.of(), RP));
        Assert.assertThrows(ComponentInitializationException.class, strategy::initialize);
    }

}
