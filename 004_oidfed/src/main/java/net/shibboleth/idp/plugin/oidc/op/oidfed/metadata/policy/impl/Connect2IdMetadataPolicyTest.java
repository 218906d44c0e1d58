/*
 * Checks a merging strategy and an enforcer against metadata policy test vectors read from a JSON
 * classpath resource; both components share one list of seven initialized operators. For each
 * vector the trust anchor and intermediate policies for a single parameter are merged. When the
 * vector has a merged policy, merging must succeed and match it, and the merged policy is then
 * enforced on the vector's metadata and checked against the expected resolved value or error. When
 * it has none, merging must fail with "invalid_policy". Lists are compared as multisets, so
 * element order never matters.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy.FederationMetadataPolicyDeserializer;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy.FederationMetadataPolicyOperator;
import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.collection.Pair;
import net.shibboleth.shared.component.ComponentInitializationException;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class Connect2IdMetadataPolicyTest {

    DefaultFederationMetadataPolicyMergingStrategy mergingStrategy;

    DefaultFederationMetadataPolicyEnforcer enforcer;

    @BeforeMethod
    public void init() throws ComponentInitializationException {
        // The same operator instances are handed to both the enforcer and the merging strategy,
        // and each one is initialized before either component sees it.
        List<FederationMetadataPolicyOperator> operators = CollectionSupport.listOf(
                initializeOperator(new DefaultFederationMetadataPolicyValueOperator()),
                initializeOperator(new DefaultFederationMetadataPolicyAddOperator()),
                initializeOperator(new DefaultFederationMetadataPolicyDefaultOperator()),
                initializeOperator(new DefaultFederationMetadataPolicyOneOfOperator()),
                initializeOperator(new DefaultFederationMetadataPolicySubsetOfOperator()),
                initializeOperator(new DefaultFederationMetadataPolicySupersetOfOperator()),
                initializeOperator(new DefaultFederationMetadataPolicyEssentialOperator())
        );
        enforcer = new DefaultFederationMetadataPolicyEnforcer();
        enforcer.setId("mockEnforcerId");
        enforcer.setMetadataPolicyOperators(operators);
        enforcer.initialize();

        mergingStrategy = new DefaultFederationMetadataPolicyMergingStrategy();
        mergingStrategy.setId("mockMergingStrategyId");
        mergingStrategy.setMetadataPolicyOperators(operators);
        mergingStrategy.initialize();
    }

    @Test
    public void testPolicyTestVectors() throws IOException {
        final List<Connect2IdMetadataPolicyTestVector> policies = loadPolicyTestVectors();

        for (final Connect2IdMetadataPolicyTestVector test : policies) {
            final String ERROR_MESSAGE = "Unexpected result for test " + test.getTestVectorNumber();

            // verify the merging step: TA + INT -> merged
            Assert.assertNotNull(test.getTrustAnchor());
            // Only the first key of the trust anchor map is used, so each vector is expected to
            // describe one parameter; Map.of throws NullPointerException if the intermediate has
            // no policy under that same key.
            final String paramName = test.getTrustAnchor().keySet().iterator().next();
            Assert.assertNotNull(paramName);
            final Pair<Map<String,MetadataPolicy>, Boolean> mergingResult = mergingStrategy.apply(
                    Map.of(paramName, test.getTrustAnchor().get(paramName)),
                    Map.of(paramName, test.getIntermediate().get(paramName)));
            Assert.assertNotNull(mergingResult, ERROR_MESSAGE);
            assert mergingResult != null;

            // Whether the vector carries a merged policy decides the case: present means merging
            // must succeed, absent means merging must fail.
            if (test.getMerged() != null) {
                Assert.assertTrue(mergingResult.getSecond(), ERROR_MESSAGE);
                Assert.assertFalse(test.getMerged().isEmpty(), ERROR_MESSAGE);

                // Merged should be the same
                final MetadataPolicy merged = mergingResult.getFirst().get(paramName);
                assertEqualsDeep(merged, test.getMerged().get(paramName), ERROR_MESSAGE);

                // verify the enforcing step: merged + metadata -> resolved
                final var key = test.getMerged().keySet().iterator().next();
                final Pair<Object, Boolean> result = enforcer.apply(test.getMetadata().get(key), merged);

                // A vector with an error here expects enforcement to fail, and its error must be
                // "invalid_metadata" rather than a policy error.
                if (test.getError() != null) {
                    Assert.assertFalse(result.getSecond(), ERROR_MESSAGE);
                    Assert.assertEquals(test.getError(), "invalid_metadata", ERROR_MESSAGE);
                }
                else {
                    Assert.assertTrue(result.getSecond(), ERROR_MESSAGE);
                    // A key missing from resolved means the policy must remove the parameter, so
                    // the enforcer has to return null for it.
                    if (test.getResolved().containsKey(key)) {
                        // Lists are compared ignoring the order of their values.
                        if (result.getFirst() instanceof List<?> list) {
                            // For example, a resolved value of ["a","b"] matches an expected
                            // ["b","a"].
                            Assert.assertTrue(equalIgnoreOrder(list, (List<?>)test.getResolved().get(key)), ERROR_MESSAGE);
                        }
                        else {
                            Assert.assertEquals(result.getFirst(), test.getResolved().get(key), ERROR_MESSAGE);
                        }
                    }
                    else {
                        Assert.assertTrue(result.getFirst() == null, ERROR_MESSAGE);
                    }
                }
            } else {
                // No merged policy means the trust anchor and intermediate policies conflict, so
                // the merge result must report failure.
                Assert.assertFalse(mergingResult.getSecond(), ERROR_MESSAGE);
                Assert.assertEquals(test.getError(), "invalid_policy", ERROR_MESSAGE);
            }
        }
    }

    /**
     * Registers FederationMetadataPolicyDeserializer so that every MetadataPolicy value in the TA,
     * INT and merged maps is built by it; a JSON parse error is rethrown as IOException.
     */
    protected List<Connect2IdMetadataPolicyTestVector> loadPolicyTestVectors() throws IOException {
        final ObjectMapper objectMapper = new ObjectMapper();
        final SimpleModule module = new SimpleModule();
        module.addDeserializer(MetadataPolicy.class, new FederationMetadataPolicyDeserializer());
        objectMapper.registerModule(module);

        final Resource file = new ClassPathResource("/net/shibboleth/idp/oidc/metadata/impl/metadata-policy-test-vectors-2025-02-13.json");
        final Charset utf8 = Charset.forName(StandardCharsets.UTF_8.name());
        assert utf8 != null;
        try {
            final List<Connect2IdMetadataPolicyTestVector> policies = objectMapper.readValue(file.getContentAsString(utf8),
                    new TypeReference<List<Connect2IdMetadataPolicyTestVector>>() {
                    });
            Assert.assertNotNull(policies);
            assert policies != null;
            return policies;
        }
        catch (final JsonProcessingException e) {
            throw new IOException("Could not parse JSON from the input", e);
        }
    }

    /**
     * The id comes from Class.toString, e.g. "mockclass
     * net.shibboleth...DefaultFederationMetadataPolicyValueOperator"; initialize() runs after the
     * id is set.
     */
    private <T extends AbstractFederationMetadataPolicyOperator> FederationMetadataPolicyOperator initializeOperator(final T operator) throws ComponentInitializationException {
        operator.setId("mock" + operator.getClass().toString());
        operator.initialize();
        return operator;
    }

    /**
     * Both policies must be non-null; the subset_of, one_of and superset_of lists are compared
     * ignoring order, and every other member goes through compareListOrValue.
     */
    protected void assertEqualsDeep(final MetadataPolicy actual, final MetadataPolicy expected, final String message) {
        Assert.assertNotNull(actual, message);
        Assert.assertNotNull(expected, message);

        Assert.assertTrue(equalIgnoreOrder(actual.getSubsetOfValues(), expected.getSubsetOfValues()), message);
        compareListOrValue(actual.getAdd(), expected.getAdd(), message);
        compareListOrValue(actual.getDefaultValue(), expected.getDefaultValue(), message);
        compareListOrValue(actual.getValue(), expected.getValue(), message);
        Assert.assertTrue(equalIgnoreOrder(actual.getOneOfValues(), expected.getOneOfValues()), message);
        Assert.assertTrue(equalIgnoreOrder(actual.getSupersetOfValues(), expected.getSupersetOfValues()), message);
        compareListOrValue(actual.getRegexp(), expected.getRegexp(), message);
        compareListOrValue(actual.isEssential(), expected.isEssential(), message);
        compareListOrValue(actual.getCustomOperators(), expected.getCustomOperators(), message);
    }

    /**
     * A list on the actual side needs a list on the expected side and is compared ignoring order;
     * any other actual value, null included, must be equal to expected.
     */
    private void compareListOrValue(final Object actual, final Object expected, final String message) {
        if (actual instanceof List<?> actualAsList) {
            if (expected instanceof List<?> expectedAsList) {
                Assert.assertTrue(equalIgnoreOrder(actualAsList, expectedAsList), message);
            }
            else {
                Assert.fail(message);
            }
        }
        else {
            Assert.assertEquals(actual, expected, message);
        }
    }

    /**
     * Two nulls count as equal, and one null does not. With equal sizes, every element of list1
     * having the same count in list2 makes the lists equal multisets: [a,a,b] against [a,b,b]
     * fails because a occurs 2 times versus 1. The cost is quadratic in the list size.
     */
    private boolean equalIgnoreOrder(final List<?> list1, final List<?> list2) {
        if (list1 == null) {
            return list2 == null;
        }
        else if (list2 == null) {
            return false;
        }
        if (list1.size() != list2.size()) {
            return false;
        }
        for(Object item : list1) {
            if (Collections.frequency(list1, item) != Collections.frequency(list2, item)) {
                return false;
            }
        }
        return true;
    }

}
