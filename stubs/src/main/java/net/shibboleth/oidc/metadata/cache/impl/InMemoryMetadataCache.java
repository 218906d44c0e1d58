/*
 * Stand-in for the host's metadata cache, which no registry here serves: an in-memory MetadataCache that
 * runs the project's fetching and expiration strategies the way the host joins them.
 */
package net.shibboleth.oidc.metadata.cache.impl;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;

import net.shibboleth.oidc.metadata.cache.ExpirationTimeContext;
import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidc.metadata.cache.MetadataCacheException;
import net.shibboleth.shared.resolver.CriteriaSet;

/**
 * Keeps metadata by criteria. On a miss it fetches through the fetching strategy and keeps the result until the
 * instant the expiration strategy gives, at most the maximum cache duration.
 *
 * @param <T> type of the metadata
 */
public class InMemoryMetadataCache<T> implements MetadataCache<T> {

    /** Strategy that fetches the metadata for the criteria. */
    @Nonnull private final Function<CriteriaSet, T> fetchingStrategy;

    /** Strategy that computes when fetched metadata expires. */
    @Nonnull private final Function<ExpirationTimeContext<T>, Instant> expirationStrategy;

    /** The longest metadata is kept. */
    @Nonnull private final Duration maxCacheDuration;

    /** The kept metadata by criteria, with the instant it expires. */
    @Nonnull private final Map<CriteriaSet, Entry<T>> entries = new HashMap<>();

    /**
     * Constructor.
     *
     * @param fetching strategy that fetches the metadata for the criteria
     * @param expiration strategy that computes when fetched metadata expires
     * @param maxDuration the longest metadata is kept
     */
    public InMemoryMetadataCache(@Nonnull final Function<CriteriaSet, T> fetching,
            @Nonnull final Function<ExpirationTimeContext<T>, Instant> expiration, @Nonnull final Duration maxDuration) {
        fetchingStrategy = fetching;
        expirationStrategy = expiration;
        maxCacheDuration = maxDuration;
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull public synchronized List<T> get(@Nonnull final CriteriaSet criteria) throws MetadataCacheException {
        final Instant now = Instant.now();
        final Entry<T> kept = entries.get(criteria);
        if (kept != null && now.isBefore(kept.expires())) {
            return List.of(kept.metadata());
        }
        entries.remove(criteria);
        final T fetched;
        try {
            fetched = fetchingStrategy.apply(criteria);
        } catch (final RuntimeException e) {
            throw new MetadataCacheException("Could not fetch metadata", e);
        }
        if (fetched == null) {
            return List.of();
        }
        final Instant bound = now.plus(maxCacheDuration);
        final Instant expires = expirationStrategy.apply(new ExpirationTimeContext<>(fetched, now, maxCacheDuration));
        entries.put(criteria, new Entry<>(fetched, expires == null || expires.isAfter(bound) ? bound : expires));
        return List.of(fetched);
    }

    /**
     * Metadata with the instant it expires.
     *
     * @param <T> type of the metadata
     * @param metadata the metadata
     * @param expires the instant it expires
     */
    private record Entry<T>(@Nonnull T metadata, @Nonnull Instant expires) {
    }

}
