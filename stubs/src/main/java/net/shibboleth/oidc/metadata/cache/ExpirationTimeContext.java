/*
 * Stand-in for the OIDC metadata library's ExpirationTimeContext, which no registry here serves.
 */
package net.shibboleth.oidc.metadata.cache;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What an expiration strategy is given to compute when fetched metadata expires.
 *
 * @param <T> type of the metadata
 */
public class ExpirationTimeContext<T> {

    /** The fetched metadata. */
    @Nullable private final T metadata;

    /** The instant the metadata was fetched. */
    @Nonnull private final Instant now;

    /** The longest the cache keeps metadata. */
    @Nonnull private final Duration maxCacheDuration;

    /**
     * Constructor.
     *
     * @param fetched the fetched metadata
     * @param fetchInstant the instant the metadata was fetched
     * @param maxDuration the longest the cache keeps metadata
     */
    public ExpirationTimeContext(@Nullable final T fetched, @Nonnull final Instant fetchInstant,
            @Nonnull final Duration maxDuration) {
        metadata = fetched;
        now = fetchInstant;
        maxCacheDuration = maxDuration;
    }

    /**
     * Get the fetched metadata.
     *
     * @return the metadata
     */
    @Nullable public T getMetadata() {
        return metadata;
    }

    /**
     * Get the instant the metadata was fetched.
     *
     * @return the instant
     */
    @Nonnull public Instant getNow() {
        return now;
    }

    /**
     * Get the longest the cache keeps metadata.
     *
     * @return the duration
     */
    @Nonnull public Duration getMaxCacheDuration() {
        return maxCacheDuration;
    }

}
