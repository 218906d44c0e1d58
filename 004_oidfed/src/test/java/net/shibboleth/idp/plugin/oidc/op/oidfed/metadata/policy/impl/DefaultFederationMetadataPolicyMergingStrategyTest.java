package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.List;
import java.util.Map;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy.FederationMetadataPolicyDeserializer;
import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.shared.collection.Pair;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** Tests for {@link DefaultFederationMetadataPolicyMergingStrategy} and the policies it reads. */
public class DefaultFederationMetadataPolicyMergingStrategyTest {

    /** Mapper that reads metadata policies. */
    private ObjectMapper objectMapper;

    /** The strategy under test. */
    private DefaultFederationMetadataPolicyMergingStrategy strategy;

    @BeforeClass public void setUp() throws Exception {
        final SimpleModule module = new SimpleModule();
        module.addDeserializer(MetadataPolicy.class, new FederationMetadataPolicyDeserializer());
        objectMapper = new ObjectMapper().registerModule(module);
        strategy = new DefaultFederationMetadataPolicyMergingStrategy();
        strategy.setId("merger");
        strategy.initialize();
    }

    /**
     * Merge the superior's and the subordinate's operators for parameter "p".
     *
     * @param superior the superior's operators as JSON
     * @param subordinate the subordinate's operators as JSON
     * @return the merged policy of "p", or null if the merge was refused
     * @throws Exception if the JSON cannot be read
     */
    private MetadataPolicy merge(final String superior, final String subordinate) throws Exception {
        final Pair<Map<String, MetadataPolicy>, Boolean> result = strategy.apply(
                Map.of("p", objectMapper.readValue(superior, MetadataPolicy.class)),
                Map.of("p", objectMapper.readValue(subordinate, MetadataPolicy.class)));
        Assert.assertEquals(result.getFirst() != null, result.getSecond().booleanValue());
        return result.getSecond() ? result.getFirst().get("p") : null;
    }

    /** value and default: the one that is set, equal ones pass, different ones are refused. */
    @Test public void testValueAndDefault() throws Exception {
        Assert.assertEquals(merge("{\"value\": \"a\"}", "{\"default\": \"b\"}").getValue(), "a");
        Assert.assertEquals(merge("{\"value\": \"a\"}", "{\"default\": \"b\"}").getDefaultValue(), "b");
        Assert.assertEquals(merge("{\"value\": [\"a\"]}", "{\"value\": [\"a\"]}").getValue(), List.of("a"));
        Assert.assertNull(merge("{\"value\": \"a\"}", "{\"value\": \"b\"}"));
        Assert.assertNull(merge("{\"default\": \"a\"}", "{\"default\": \"b\"}"));
    }

    /** add and superset_of: union; subset_of: intersection, may be empty; one_of: intersection, refused if empty. */
    @Test public void testListOperators() throws Exception {
        Assert.assertEquals(merge("{\"add\": [\"a\", \"b\"]}", "{\"add\": [\"b\", \"c\"]}").getAdd(), List.of("a", "b", "c"));
        Assert.assertEquals(merge("{\"superset_of\": [\"a\"]}", "{\"superset_of\": [\"b\"]}").getSupersetOfValues(),
                List.of("a", "b"));
        Assert.assertEquals(merge("{\"subset_of\": [\"a\", \"b\"]}", "{\"subset_of\": [\"b\", \"c\"]}").getSubsetOfValues(),
                List.of("b"));
        Assert.assertEquals(merge("{\"subset_of\": [\"a\"]}", "{\"subset_of\": [\"c\"]}").getSubsetOfValues(), List.of());
        Assert.assertEquals(merge("{\"one_of\": [\"a\", \"b\"]}", "{\"one_of\": [\"b\", \"c\"]}").getOneOfValues(), List.of("b"));
        Assert.assertNull(merge("{\"one_of\": [\"a\"]}", "{\"one_of\": [\"c\"]}"));
        Assert.assertEquals(merge("{\"add\": [\"a\"]}", "{\"essential\": true}").getAdd(), List.of("a"));
    }

    /** essential: true if either is, else false if either is, else unset; unknown operators are ignored. */
    @Test public void testEssential() throws Exception {
        Assert.assertEquals(merge("{\"essential\": false}", "{\"essential\": true}").isEssential(), Boolean.TRUE);
        Assert.assertEquals(merge("{\"essential\": false}", "{\"value\": \"a\"}").isEssential(), Boolean.FALSE);
        Assert.assertNull(merge("{\"value\": \"a\"}", "{\"regexp\": \"^a$\"}").isEssential());
    }

    /** Merged operators that cannot stand together are refused. */
    @Test public void testInconsistentMergeRefused() throws Exception {
        Assert.assertNull(merge("{\"one_of\": [\"a\"]}", "{\"add\": [\"a\"]}"));
        Assert.assertNull(merge("{\"one_of\": [\"a\"]}", "{\"subset_of\": [\"a\"]}"));
        Assert.assertNull(merge("{\"one_of\": [\"a\"]}", "{\"superset_of\": [\"a\"]}"));
        Assert.assertNull(merge("{\"one_of\": [\"a\", \"b\"]}", "{\"value\": \"c\"}"));
        Assert.assertNull(merge("{\"subset_of\": [\"a\"]}", "{\"value\": [\"a\", \"b\"]}"));
        Assert.assertNull(merge("{\"superset_of\": [\"a\", \"b\"]}", "{\"value\": [\"a\"]}"));
        Assert.assertNull(merge("{\"add\": [\"b\"]}", "{\"value\": [\"a\"]}"));
        Assert.assertNull(merge("{\"subset_of\": [\"a\"]}", "{\"add\": [\"b\"]}"));
        Assert.assertNull(merge("{\"subset_of\": [\"a\"]}", "{\"superset_of\": [\"b\"]}"));
        Assert.assertEquals(merge("{\"one_of\": [\"a\", \"b\"]}", "{\"value\": \"a\"}").getValue(), "a");
        Assert.assertEquals(merge("{\"subset_of\": [\"a\", \"b\"]}", "{\"value\": [\"a\"], \"add\": [\"a\"], "
                + "\"superset_of\": [\"a\"]}").getValue(), List.of("a"));
    }

    /** A parameter in one map only is taken as it is; null maps are empty. */
    @Test public void testParameterInOneMapOnly() throws Exception {
        final MetadataPolicy superior = objectMapper.readValue("{\"one_of\": [\"a\"], \"add\": [\"b\"]}", MetadataPolicy.class);
        final MetadataPolicy subordinate = objectMapper.readValue("{\"value\": \"c\"}", MetadataPolicy.class);

        final var result = strategy.apply(Map.of("p", superior), Map.of("q", subordinate)).getFirst();

        Assert.assertSame(result.get("p"), superior);
        Assert.assertSame(result.get("q"), subordinate);
        Assert.assertSame(strategy.apply(null, Map.of("q", subordinate)).getFirst().get("q"), subordinate);
        Assert.assertTrue(strategy.apply(null, null).getFirst().isEmpty());
    }

}
