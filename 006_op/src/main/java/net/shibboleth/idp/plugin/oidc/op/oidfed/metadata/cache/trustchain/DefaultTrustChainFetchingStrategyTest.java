/*
 * Unit tests for DefaultTrustChainFetchingStrategy that run its apply(CriteriaSet) against mocked
 * caches and mocked lifetime functions. Each test stubs the two lifetime functions first. It then
 * queues answers on the entity configuration cache, the subordinate statement cache and sometimes
 * the local trust anchors cache. Mockito hands these answers out in call order and repeats the
 * last one for any further call, so the queue order must match the order of lookups the strategy
 * makes. Results are checked by the number of chains and by the ordered entity IDs of each chain.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.trustchain;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.EntityConfiguration;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.SubordinateStatement;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.PreSelectedTrustChainCriterion;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.configuration.EntityConfigurationContainer;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local.LocalKeyContainer;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.subordinate.SubordinateStatementCacheIdentifier;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.subordinate.SubordinateStatementContainer;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.EntityConfigurationPayload;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.util.EntityStatementHelper;
import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidc.metadata.cache.MetadataCacheException;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.resolver.CriteriaSet;
import net.shibboleth.shared.resolver.Criterion;

import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Every test gets a freshly built and initialized strategy from setup, so stubbing done in one
 * test cannot leak into another.
 */
public class DefaultTrustChainFetchingStrategyTest {

    // the function under test
    DefaultTrustChainFetchingStrategy fetchingStrategy;
    /**
     * This function is mocked but never stubbed, so its apply returns null for any criteria.
     */
    Function<CriteriaSet, String> criteriaToSubjectEntityIdStrategy;

    // dependencies of the function under test
    MetadataCache<EntityConfigurationContainer> entityConfigurationCache;
    /**
     * Queued answers are container lists keyed by subject and issuer, one statement per link
     * between two entities.
     */
    MetadataCache<SubordinateStatementContainer> subordinateStatementCache;
    /**
     * Each answer is a map from entity ID to LocalKeyContainer. An entity ID present in the map
     * lets a chain end at that entity, as the local-authority tests show.
     */
    MetadataCache<Map<String, LocalKeyContainer>> localTrustAnchorsCache;
    /**
     * Both lifetime functions must return a non-null Duration before the strategy looks anything
     * up; the tests for null lifetimes expect a null result.
     */
    Function<CriteriaSet, Duration> criteriaToValidContainerLifetimeStrategy;
    Function<CriteriaSet, Duration> criteriaToInvalidContainerLifetimeStrategy;

    /**
     * Replaces every dependency with a new mock, so setup must call this before wiring the
     * strategy.
     */
    public void initMocks() {
        criteriaToSubjectEntityIdStrategy = Mockito.mock(Function.class);
        entityConfigurationCache = Mockito.mock(MetadataCache.class);
        subordinateStatementCache = Mockito.mock(MetadataCache.class);
        localTrustAnchorsCache = Mockito.mock(MetadataCache.class);
        criteriaToValidContainerLifetimeStrategy = Mockito.mock(Function.class);
        criteriaToInvalidContainerLifetimeStrategy = Mockito.mock(Function.class);
    }

    /**
     * All setters run before initialize(). An initialization failure fails the test at once rather
     * than leaving a half-built strategy for the test body.
     */
    @BeforeMethod public void setup() {
        initMocks();

        fetchingStrategy = new DefaultTrustChainFetchingStrategy();
        fetchingStrategy.setCriteriaToSubjectEntityIdStrategy(criteriaToSubjectEntityIdStrategy);
        fetchingStrategy.setEntityConfigurationCache(entityConfigurationCache);
        fetchingStrategy.setSubordinateStatementCache(subordinateStatementCache);
        fetchingStrategy.setLocalTrustAnchorsCache(localTrustAnchorsCache);
        fetchingStrategy.setCriteriaToValidContainerLifetimeStrategy(criteriaToValidContainerLifetimeStrategy);
        fetchingStrategy.setCriteriaToInvalidContainerLifetimeStrategy(criteriaToInvalidContainerLifetimeStrategy);
        fetchingStrategy.setId("mockFunction");
        try {
            fetchingStrategy.initialize();
        } catch (ComponentInitializationException e) {
            Assert.fail("Could not initialize the function", e);
        }
    }

    /**
     * No stubbing is needed here, because null criteria give a null result before any dependency
     * is consulted.
     */
    @Test public void nullCriteria_returnsNull() {
        Assert.assertEquals(fetchingStrategy.apply(null), null);
    }

    /**
     * Only the valid lifetime is missing. This shows that one null lifetime is enough to make the
     * result null.
     */
    @Test public void noValidLifetimeCriteria_returnsNull() {
        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(null);
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));

        Assert.assertEquals(fetchingStrategy.apply(new CriteriaSet()), null);
    }

    /**
     * This is the mirror of the previous case: a valid lifetime with no invalid lifetime also
     * gives null.
     */
    @Test public void noInvalidLifetimeCriteria_returnsNull() {
        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(null);

        Assert.assertEquals(fetchingStrategy.apply(new CriteriaSet()), null);
    }

    /**
     * When the entity configuration cache finds no container for the subject, the result is null
     * rather than an empty container.
     */
    @Test public void noEntityConfigurationResolved_returnsNull() throws MetadataCacheException {
        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(CollectionSupport.emptyList());

        Assert.assertEquals(fetchingStrategy.apply(new CriteriaSet()), null);
    }

    /**
     * A MetadataCacheException from the cache does not propagate out of apply; the test expects
     * the caller to get null instead.
     */
    @Test public void entityConfigurationException_returnsNull() throws MetadataCacheException {
        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenThrow(MetadataCacheException.class);

        Assert.assertEquals(fetchingStrategy.apply(new CriteriaSet()), null);
    }

    /**
     * A subject configuration with no authority hints gives null, not an empty container, because
     * no chain can even be started.
     */
    @Test public void entityConfigurationNoHints_returnsNull() throws MetadataCacheException {
        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        // Builds the leaf's container with an empty authority hint list.
        EntityConfigurationContainer ecContainer =ecContainer("mockEntityId", CollectionSupport.emptyList());
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(CollectionSupport.listOf(ecContainer));

        Assert.assertEquals(fetchingStrategy.apply(new CriteriaSet()), null);
    }

    /**
     * Only one answer is queued, so every entity configuration lookup returns the leaf's own
     * container, including the lookup for the hint. The subordinate statement cache is left
     * unstubbed. Because a hint existed, the expected result is a container with no chains rather
     * than null.
     */
    @Test public void entityConfigurationOneUnresolvableHint_returnsEmptyContainer() throws MetadataCacheException {
        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        // The single hint names an entity whose own configuration is never queued.
        EntityConfigurationContainer ecContainer =
                ecContainer("mockEntityId", CollectionSupport.listOf("https://federation.local/immediate"));
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(CollectionSupport.listOf(ecContainer));

        assertEmptyResult(fetchingStrategy.apply(new CriteriaSet()));
    }

    /**
     * The first configuration lookup yields the leaf, the second yields the hinted authority, and
     * every later one, such as the one for the second hint, yields an empty list. That one link
     * gives exactly one chain.
     */
    @Test public void entityConfigurationOneResolvableHint_returnsContainerWithOneChain() throws MetadataCacheException {
        String leaf = "https://federation.local/leaf";
        String anchor = "https://federation.local/immediate";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));

        // The second hint is there to be unresolvable. It checks that one failed hint does not
        // discard the chain built from the other hint.
        EntityConfigurationContainer ecContainer =
                ecContainer(leaf, CollectionSupport.listOf(anchor, "https://federation.local/other"));
        EntityConfigurationContainer authorityContainer = ecContainer(anchor, CollectionSupport.emptyList());
        // The queue order assumes the strategy looks up the leaf first, then its first hint.
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer), CollectionSupport.listOf(authorityContainer),
                CollectionSupport.emptyList());

        // A statement with subject leaf and issuer anchor links the leaf upward to the anchor.
        SubordinateStatementContainer ssContainer = ssContainer(leaf, anchor);
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer), CollectionSupport.emptyList());

        TrustChainsContainer result = fetchingStrategy.apply(new CriteriaSet());
        Assert.assertNotNull(result);
        // A Java assert only runs with assertions enabled; the TestNG check above already fails
        // the test on null.
        assert result != null;
        Assert.assertEquals(result.getTrustChains().size(), 1);
        // The entity IDs run from the leaf up to the top of the chain.
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)), List.of(leaf, anchor));
    }

    /**
     * The immediate authority is listed as a local trust anchor, but its own hint to the anchor
     * cannot be resolved, because the third and later configuration lookups return empty lists.
     * The chain is still accepted and ends at the immediate authority.
     */
    @Test public void entityConfigurationOneResolvableLocalAuthorityWithBrokenHint_returnsContainerWithOneChain() throws MetadataCacheException {
        String leaf = "https://federation.local/leaf";
        String immediate = "https://federation.local/immediate";
        String anchor = "https://federation.local/anchor";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));

        EntityConfigurationContainer ecContainer =
                ecContainer(leaf, CollectionSupport.listOf(immediate, "https://federation.local/other"));
        EntityConfigurationContainer immediateContainer =
                ecContainer(immediate, CollectionSupport.listOf(anchor));
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer), CollectionSupport.listOf(immediateContainer),
                CollectionSupport.emptyList());

        SubordinateStatementContainer ssContainer = ssContainer(leaf, immediate);
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer), CollectionSupport.emptyList());

        // A single answer is queued, so every call sees the same map, with the immediate authority
        // as its only key.
        Mockito.when(localTrustAnchorsCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(CollectionSupport.singletonMap(immediate, Mockito.mock(LocalKeyContainer.class))));

        // The expected chain is two entities long: leaf and immediate. The broken upward hint does
        // not cancel the chain that already reaches a local trust anchor.
        TrustChainsContainer result = fetchingStrategy.apply(new CriteriaSet());
        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertEquals(result.getTrustChains().size(), 1);
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)),
                List.of(leaf, immediate));
    }

    /**
     * Every hop resolves here: leaf to immediate, and immediate to anchor. Because the immediate
     * is also a local trust anchor, two chains are expected: one stopping at the immediate and one
     * going on to the anchor.
     */
    @Test public void entityConfigurationOneResolvableLocalAuthorityWithWorkingHint_returnsContainerWithTwoChains() throws MetadataCacheException {
        String leaf = "https://federation.local/leaf";
        String immediate = "https://federation.local/immediate";
        String anchor = "https://federation.local/anchor";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));

        EntityConfigurationContainer ecContainer =
                ecContainer(leaf, CollectionSupport.listOf(immediate));
        EntityConfigurationContainer immediateContainer =
                ecContainer(immediate, CollectionSupport.listOf(anchor));
        EntityConfigurationContainer authorityContainer =
                ecContainer(anchor, CollectionSupport.emptyList());
        // Three configurations are queued in the order leaf, immediate, anchor, followed by empty
        // lists, which matches a walk upward from the leaf.
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer), CollectionSupport.listOf(immediateContainer),
                CollectionSupport.listOf(authorityContainer), CollectionSupport.emptyList());

        // The two statements are consumed in the same upward order: first leaf under immediate,
        // then immediate under anchor.
        SubordinateStatementContainer ssContainer1 = ssContainer(leaf, immediate);
        SubordinateStatementContainer ssContainer2 = ssContainer(immediate, anchor);
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer1), CollectionSupport.listOf(ssContainer2), CollectionSupport.emptyList());

        // The local anchor map is given once; later calls get an empty list, so only the first
        // query sees the immediate as a local trust anchor.
        Mockito.when(localTrustAnchorsCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(CollectionSupport.singletonMap(immediate, Mockito.mock(LocalKeyContainer.class))),
                    CollectionSupport.emptyList());

        TrustChainsContainer result = fetchingStrategy.apply(new CriteriaSet());
        Assert.assertNotNull(result);
        assert result != null;
        // The order is asserted too. The shorter chain, ending at the local anchor, comes first
        // and the longer one comes second.
        Assert.assertEquals(result.getTrustChains().size(), 2);
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)),
                List.of(leaf, immediate));
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(1)),
                List.of(leaf, immediate, anchor));

    }

    /**
     * This uses the same setup as the one-hint case, plus a pre-selected criterion. Its entity ID
     * list equals the built chain, so the chain survives the filter.
     */
    @Test public void entityConfigurationOneResolvableHint_matchPreSelected_returnsContainerWithOneChain() throws MetadataCacheException {
        String leaf = "https://federation.local/leaf";
        String anchor = "https://federation.local/immediate";
        // The pre-selected list is ordered from leaf to top, in the same order that getEntityIds
        // returns.
        PreSelectedTrustChainCriterion preSelectedCriterion =
                new PreSelectedTrustChainCriterion(CollectionSupport.listOf(leaf, anchor));

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));

        EntityConfigurationContainer ecContainer =
                ecContainer(leaf, CollectionSupport.listOf(anchor, "https://federation.local/other"));
        EntityConfigurationContainer authorityContainer = ecContainer(anchor, CollectionSupport.emptyList());
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer), CollectionSupport.listOf(authorityContainer),
                CollectionSupport.emptyList());

        SubordinateStatementContainer ssContainer = ssContainer(leaf, anchor);
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer), CollectionSupport.emptyList());

        // The pre-selected criterion is the only entry in the criteria set; the lifetime functions
        // ignore their argument because they are stubbed with any().
        TrustChainsContainer result =
                fetchingStrategy.apply(new CriteriaSet(preSelectedCriterion));
        Assert.assertNotNull(result);
        assert result != null;
        Assert.assertEquals(result.getTrustChains().size(), 1);
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)), List.of(leaf, anchor));
    }

    /**
     * A chain is built here, but it does not equal the pre-selected list, so it is filtered out.
     * The result is an empty container, not null, since resolution itself succeeded.
     */
    @Test public void entityConfigurationOneResolvableHint_notMatchingPreSelected_returnsEmptyContainer() throws MetadataCacheException {
        String leaf = "https://federation.local/leaf";
        String anchor = "https://federation.local/immediate";
        // note that the second entity differs from the one returned by the strategy
        PreSelectedTrustChainCriterion preSelectedCriterion =
                new PreSelectedTrustChainCriterion(CollectionSupport.listOf(leaf, "https://federation.local/not"));

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));

        EntityConfigurationContainer ecContainer =
                ecContainer(leaf, CollectionSupport.listOf(anchor, "https://federation.local/other"));
        EntityConfigurationContainer authorityContainer = ecContainer(anchor, CollectionSupport.emptyList());
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer), CollectionSupport.listOf(authorityContainer),
                CollectionSupport.emptyList());

        SubordinateStatementContainer ssContainer = ssContainer(leaf, anchor);
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer), CollectionSupport.emptyList());

        assertEmptyResult(fetchingStrategy.apply(new CriteriaSet(preSelectedCriterion)));
    }

    /**
     * Both hints resolve, and each has its own statement issued by that hint, so one chain per
     * hint is expected.
     */
    @Test public void entityConfigurationTwoResolvableHints_returnsContainerWithTwoChains() throws MetadataCacheException {
        String leaf = "https://federation.local/leaf";
        String anchor1 = "https://federation.local/immediate1";
        String anchor2 = "https://federation.local/immediate2";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));

        EntityConfigurationContainer ecContainer =
                ecContainer(leaf, CollectionSupport.listOf(anchor1, anchor2));
        EntityConfigurationContainer authorityContainer1 = ecContainer(anchor1, CollectionSupport.emptyList());
        EntityConfigurationContainer authorityContainer2 = ecContainer(anchor2, CollectionSupport.emptyList());
        // No trailing empty answer is queued here. Any extra lookup would get the second
        // authority's container again, because Mockito repeats the last value.
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer),
                CollectionSupport.listOf(authorityContainer1), CollectionSupport.listOf(authorityContainer2));

        SubordinateStatementContainer ssContainer1 = ssContainer(leaf, anchor1);
        SubordinateStatementContainer ssContainer2 = ssContainer(leaf, anchor2);
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer1), CollectionSupport.listOf(ssContainer2));

        TrustChainsContainer result = fetchingStrategy.apply(new CriteriaSet());
        Assert.assertNotNull(result);
        assert result != null;
        // The chains come out in the same order as the leaf's authority hints.
        Assert.assertEquals(result.getTrustChains().size(), 2);
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(0)),
                List.of(leaf, anchor1));
        Assert.assertEquals(EntityStatementHelper.getEntityIds(result.getTrustChains().get(1)),
                List.of(leaf, anchor2));
    }

    /**
     * The two authorities hint at each other, so walking upward never reaches an entity without
     * hints. Once the queues run out, the last answers repeat, so a walk with no end would keep
     * getting the same data. The test expects apply to return an empty container rather than loop
     * or build a chain.
     */
    @Test
    public void entityConfigurationAuthorityLoop_returnsEmptyContantainer() throws MetadataCacheException {
        String leaf = "https://federation.local/leaf";
        String anchor1 = "https://federation.local/immediate1";
        String anchor2 = "https://federation.local/immediate2";

        Mockito.when(criteriaToValidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));
        Mockito.when(criteriaToInvalidContainerLifetimeStrategy.apply(Mockito.any())).thenReturn(Duration.ofMinutes(5));

        EntityConfigurationContainer ecContainer =
                ecContainer(leaf, CollectionSupport.listOf(anchor1));
        // The first authority points to the second, and the second points back to the first, which
        // closes the loop.
        EntityConfigurationContainer authorityContainer1 =
                ecContainer(anchor1, CollectionSupport.listOf(anchor2));
        EntityConfigurationContainer authorityContainer2 =
                ecContainer(anchor2, CollectionSupport.listOf(anchor1));
        Mockito.when(entityConfigurationCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ecContainer), CollectionSupport.listOf(authorityContainer1),
                CollectionSupport.listOf(authorityContainer2));

        // Each statement links one hop of the loop, and the third statement points back into it.
        SubordinateStatementContainer ssContainer1 = ssContainer(leaf, anchor1);
        SubordinateStatementContainer ssContainer2 = ssContainer(anchor1, anchor2);
        SubordinateStatementContainer ssContainer3 = ssContainer(anchor2, anchor1);
        Mockito.when(subordinateStatementCache.get(Mockito.any())).thenReturn(
                CollectionSupport.listOf(ssContainer1), CollectionSupport.listOf(ssContainer2),
                        CollectionSupport.listOf(ssContainer3));

        assertEmptyResult(fetchingStrategy.apply(new CriteriaSet()));
    }

    // Helper methods
    protected void assertEmptyResult(final TrustChainsContainer container) {
        // An empty result is a non-null container whose trust chain list equals the empty list.
        // This keeps it apart from the null returned when resolution cannot even start.
        Assert.assertNotNull(container);
        Assert.assertEquals(container.getTrustChains(), CollectionSupport.emptyList());
    }

    /**
     * Builds a cached entity configuration whose mock reports the given ID as subject and the
     * given authority hints in its parsed payload; this is all the strategy reads from it in these
     * tests.
     */
    protected EntityConfigurationContainer ecContainer(final String id, final List<String> authorityHints) {
        // The expiry is 300 seconds from now, so the container stays valid for the length of a
        // test; the same instant is passed for both time arguments.
        Instant expiration = Instant.now().plusSeconds(300);
        EntityConfiguration configuration = Mockito.mock(EntityConfiguration.class);

        EntityConfigurationPayload payload = Mockito.mock(EntityConfigurationPayload.class);
        Mockito.when(payload.getAuthorityHints()).thenReturn(authorityHints);
        Mockito.when(configuration.getParsedPayload()).thenReturn(payload);
        Mockito.when(configuration.getSubject()).thenReturn(id);

        // The ID is both the container key and the mocked subject, so lookups and chain entity IDs
        // agree.
        return new EntityConfigurationContainer(id, configuration, expiration, expiration);
    }

    /**
     * The subject is the lower entity and the issuer is the authority above it, so
     * ssContainer(leaf, anchor) links the leaf upward to the anchor.
     */
    protected SubordinateStatementContainer ssContainer(final String subject, final String issuer) {
        Instant expiration = Instant.now().plusSeconds(300);
        SubordinateStatement statement = Mockito.mock(SubordinateStatement.class);
        Mockito.when(statement.getSubject()).thenReturn(subject);
        Mockito.when(statement.getIssuer()).thenReturn(issuer);

        // The cache identifier takes the issuer first and then the subject, the reverse of this
        // helper's parameter order.
        return new SubordinateStatementContainer(
                new SubordinateStatementCacheIdentifier(issuer, subject), statement,
                expiration, expiration);
    }
}
