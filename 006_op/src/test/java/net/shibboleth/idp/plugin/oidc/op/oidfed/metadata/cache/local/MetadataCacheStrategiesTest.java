/*
 * Runs the local metadata-cache strategies through InMemoryMetadataCache instances and Mockito
 * mocks. The fetching strategies build containers from criteria, the expiration strategy picks
 * when a cached container stops being served, and the skeleton lookup reads a cache and reduces
 * its result to one map. setUp builds the shared fixtures: one self-signed entity configuration
 * response whose exp is ten minutes ahead, and two initialized fetching strategies. Each test
 * makes its own caches, so cached entries do not carry over between tests.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import static net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.SignedJwtTestSupport.sign;
import static net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.SignedJwtTestSupport.statementClaims;

import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.openid.connect.sdk.federation.config.FederationEntityConfigurationSuccessResponse;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.shibboleth.idp.plugin.oidc.op.oidfed.messaging.impl.ResolveEntityRequest;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.ResponseContainerExpirationCriterion;
import net.shibboleth.oidc.metadata.cache.ExpirationTimeContext;
import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidc.metadata.cache.MetadataCacheException;
import net.shibboleth.oidc.metadata.cache.impl.InMemoryMetadataCache;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.mockito.Mockito;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** Tests for the metadata-cache strategies, run through a metadata cache. */
public class MetadataCacheStrategiesTest {

    /** The longest the cache keeps a response. */
    private static final Duration MAX_CACHE_DURATION = Duration.ofHours(1);

    /** A leaf's entity configuration response whose statement expires in ten minutes. */
    private FederationEntityConfigurationSuccessResponse response;

    /** The statement's exp. */
    private Instant statementExpiration;

    /** Wraps fetched entity configuration responses. */
    private DefaultEntityConfigurationResponseFetchingStrategy fetchingStrategy;

    /** Wraps fetched resolve responses. */
    private DefaultResolveEntityResponseFetchingStrategy resolveFetchingStrategy;

    /** Computes when a container expires. */
    private final DefaultNimbusResponseContainerExpirationTimeStrategy expirationStrategy =
            new DefaultNimbusResponseContainerExpirationTimeStrategy();

    @BeforeClass public void setUp() throws Exception {
        final RSAKey key = new RSAKeyGenerator(2048).keyID("leaf").generate();
        final String entityId = "https://rp.example.org";
        // statementClaims sets exp to now plus 600000 ms, ten minutes. That lies between the
        // one-minute and one-day container expiries used below, and under the one-hour bound.
        final EntityStatement statement = EntityStatement.parse(sign(key, statementClaims(entityId, entityId, key).build()));
        // Read back from the parsed statement rather than recomputed, since JWT times carry whole
        // seconds only.
        statementExpiration = statement.getClaimsSet().getExpirationTime().toInstant();
        response = new FederationEntityConfigurationSuccessResponse(statement);
        fetchingStrategy = new DefaultEntityConfigurationResponseFetchingStrategy();
        fetchingStrategy.setId("fetching");
        fetchingStrategy.initialize();
        resolveFetchingStrategy = new DefaultResolveEntityResponseFetchingStrategy();
        resolveFetchingStrategy.setId("resolveFetching");
        resolveFetchingStrategy.initialize();
    }

    /** An entity configuration response is wrapped and kept until its container expires. */
    @Test public void testEntityConfigurationResponseCached() throws MetadataCacheException {
        // On a miss the cache fetches through fetchingStrategy and asks expirationStrategy how
        // long to keep the result, passing MAX_CACHE_DURATION along.
        final MetadataCache<NimbusResponseContainer> cache =
                new InMemoryMetadataCache<>(fetchingStrategy, expirationStrategy, MAX_CACHE_DURATION);
        // The fetched container takes its own expiration instant straight from this criterion, as
        // the assertion below checks.
        final Instant containerExpiration = Instant.now().plusSeconds(300);
        final CriteriaSet criteria = new CriteriaSet(new NimbusResponseCriterion(response),
                new ResponseContainerExpirationCriterion(containerExpiration));

        final List<NimbusResponseContainer> result = cache.get(criteria);
        Assert.assertEquals(result.size(), 1);
        Assert.assertSame(result.get(0).getResponse(), response);
        Assert.assertEquals(result.get(0).getExpirationInstant(), containerExpiration);
        // A second get with the same criteria returns the same instance, which shows the first
        // result was kept.
        Assert.assertSame(cache.get(criteria).get(0), result.get(0));

        // A container expiry one second in the past is the earliest candidate, so the computed
        // expiry has already passed. Each get therefore fetches anew, and the two calls return
        // different containers.
        final CriteriaSet expired = new CriteriaSet(new NimbusResponseCriterion(response),
                new ResponseContainerExpirationCriterion(Instant.now().minusSeconds(1)));
        Assert.assertNotSame(cache.get(expired).get(0), cache.get(expired).get(0));
    }

    /** The container expires at the earliest of the cache bound, its own expiry and the statement's exp. */
    @Test public void testExpirationIsEarliest() {
        final Instant now = Instant.now();
        final Instant bound = now.plus(MAX_CACHE_DURATION);
        final Instant later = now.plus(Duration.ofDays(1));
        final Instant earlier = now.plusSeconds(60);

        // Container expiry is one day out, so the statement's exp, ten minutes out, is earliest
        // and beats the one-hour bound.
        Assert.assertEquals(expire(now, new NimbusResponseContainer(response, later)), statementExpiration);
        // Container expiry is one minute out, which beats both the ten-minute exp and the bound.
        Assert.assertEquals(expire(now, new NimbusResponseContainer(response, earlier)), earlier);
        // Fetched 55 minutes ago, the bound is fetch plus 60 minutes, five minutes from now, which
        // is earlier than the exp about ten minutes out. The result is bound minus 55 minutes.
        Assert.assertEquals(expire(now.minus(Duration.ofMinutes(55)), new NimbusResponseContainer(response, later)),
                bound.minus(Duration.ofMinutes(55)));
        // Without a response there is no statement exp, so only the bound and the container's own
        // expiry compete.
        Assert.assertEquals(expire(now, new NimbusResponseContainer(null, later)), bound);
        Assert.assertEquals(expire(now, new NimbusResponseContainer(null, earlier)), earlier);
        // A null container in the context still yields the bound, while a null context yields
        // null.
        Assert.assertEquals(expire(now, null), bound);
        Assert.assertNull(expirationStrategy.apply(null));
    }

    /**
     * Compute when a container fetched at the given instant expires.
     *
     * @param now the fetch instant
     * @param container the container
     * @return the expiration instant
     */
    private Instant expire(final Instant now, final NimbusResponseContainer container) {
        // The context bundles the container, its fetch instant and the maximum cache duration from
        // which the strategy derives the bound.
        return expirationStrategy.apply(new ExpirationTimeContext<>(container, now, MAX_CACHE_DURATION));
    }

    /** A resolve response is wrapped with its request; each missing criterion gives no container. */
    @Test public void testResolveResponseAndMissingCriteria() throws MetadataCacheException {
        // This cache's expiration function always returns null, because this test only checks what
        // the fetch builds.
        final MetadataCache<ResolveEntityResponseContainer> cache =
                new InMemoryMetadataCache<>(resolveFetchingStrategy, c -> null, MAX_CACHE_DURATION);
        final MetadataCache<NimbusResponseContainer> ecCache =
                new InMemoryMetadataCache<>(fetchingStrategy, expirationStrategy, MAX_CACHE_DURATION);
        // A resolve fetch needs three criteria together: the request, the response and the
        // container expiry.
        final var request = new ResolveEntityRequestCriterion(new ResolveEntityRequest("https://rp.example.org",
                List.of("https://ta.example.org"), "openid_relying_party"));
        final var responseCriterion = new NimbusResponseCriterion(response);
        final var expiration = new ResponseContainerExpirationCriterion(Instant.now().plusSeconds(300));

        final var result = cache.get(new CriteriaSet(request, responseCriterion, expiration));
        Assert.assertSame(result.get(0).getResponse(), response);
        // Compared with equals against a separately built request holding the same values.
        Assert.assertEquals(result.get(0).getRequest(), new ResolveEntityRequest("https://rp.example.org",
                List.of("https://ta.example.org"), "openid_relying_party"));

        // Dropping any one of the three criteria leaves the resolve cache result empty. The entity
        // configuration cache needs both the response and the expiry.
        Assert.assertTrue(cache.get(new CriteriaSet(responseCriterion, expiration)).isEmpty());
        Assert.assertTrue(cache.get(new CriteriaSet(request, expiration)).isEmpty());
        Assert.assertTrue(cache.get(new CriteriaSet(request, responseCriterion)).isEmpty());
        Assert.assertTrue(ecCache.get(new CriteriaSet(expiration)).isEmpty());
        Assert.assertTrue(ecCache.get(new CriteriaSet(responseCriterion)).isEmpty());
        // Both fetching strategies return null for a null criteria set.
        Assert.assertNull(fetchingStrategy.apply(null));
        Assert.assertNull(resolveFetchingStrategy.apply(null));
    }

    /** The skeleton lookup returns the one skeleton its cache holds, and an empty map otherwise. */
    @Test public void testSkeletonLookup() throws Exception {
        // A skeleton maps a metadata type, here openid_provider, to its parameters.
        final Map<String, Map<String, Object>> skeleton =
                Map.of("openid_provider", Map.of("issuer", "https://op.example.org"));
        // A cache whose fetch returns the skeleton yields it, while a fetch returning null yields
        // an empty map.
        Assert.assertEquals(skeletonLookup(new InMemoryMetadataCache<>(c -> skeleton, c -> null, MAX_CACHE_DURATION))
                .apply(new CriteriaSet()), skeleton);
        Assert.assertTrue(skeletonLookup(new InMemoryMetadataCache<>(c -> null, c -> null, MAX_CACHE_DURATION))
                .apply(new CriteriaSet()).isEmpty());

        final MetadataCache<Map<String, Map<String, Object>>> several = Mockito.mock(MetadataCache.class);
        // With two results the lookup does not pick one and returns an empty map. A null criteria
        // set also gives an empty map.
        Mockito.when(several.get(Mockito.any())).thenReturn(List.of(skeleton, skeleton));
        Assert.assertTrue(skeletonLookup(several).apply(new CriteriaSet()).isEmpty());
        Assert.assertTrue(skeletonLookup(several).apply(null).isEmpty());

        final MetadataCache<Map<String, Map<String, Object>>> failing = Mockito.mock(MetadataCache.class);
        // A MetadataCacheException from the cache is not passed on, and the lookup returns an
        // empty map instead.
        Mockito.when(failing.get(Mockito.any())).thenThrow(new MetadataCacheException("failed", null));
        Assert.assertTrue(skeletonLookup(failing).apply(new CriteriaSet()).isEmpty());
    }

    /**
     * Build an initialized skeleton lookup over a cache.
     *
     * @param cache the skeleton cache
     * @return the lookup
     * @throws Exception if the lookup cannot be initialized
     */
    private DefaultEntityConfigurationMetadataSkeletonLookupStrategy skeletonLookup(
            final MetadataCache<Map<String, Map<String, Object>>> cache) throws Exception {
        final DefaultEntityConfigurationMetadataSkeletonLookupStrategy lookup =
                new DefaultEntityConfigurationMetadataSkeletonLookupStrategy();
        // The ID and the cache are set before initialize, matching the order the other components
        // here follow.
        lookup.setId("skeleton");
        lookup.setMetadataSkeletonCache(cache);
        lookup.initialize();
        return lookup;
    }

}
