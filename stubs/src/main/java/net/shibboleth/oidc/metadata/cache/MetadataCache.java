/*
 * Stand-in for the OIDC metadata library's MetadataCache, which no registry here serves.
 */
package net.shibboleth.oidc.metadata.cache;

import java.util.List;

import javax.annotation.Nonnull;

import net.shibboleth.shared.resolver.CriteriaSet;

/**
 * A cache of metadata, fetched on a miss.
 *
 * @param <T> type of the metadata
 */
public interface MetadataCache<T> {

    /**
     * Get the metadata for the criteria.
     *
     * @param criteria the criteria
     * @return the metadata, empty if there is none
     * @throws MetadataCacheException if the metadata cannot be got
     */
    @Nonnull List<T> get(@Nonnull CriteriaSet criteria) throws MetadataCacheException;

}
