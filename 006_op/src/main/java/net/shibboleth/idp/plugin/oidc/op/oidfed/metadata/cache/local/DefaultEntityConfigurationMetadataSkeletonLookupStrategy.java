/*
 * Looks up the skeleton parameter map for entity configuration metadata by passing the given
 * criteria to an injected metadata cache. The cache must be set before initialization, and
 * initialization fails without it. After that, apply may be called from many threads. It returns
 * the single map the cache yields, or an empty map when the input is null, the cache throws, or
 * the cache's result is not exactly one entry.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.metadata.cache.MetadataCache;
import net.shibboleth.oidc.metadata.cache.MetadataCacheException;
import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.annotation.constraint.ThreadSafeAfterInit;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.slf4j.Logger;

/**
 * This lookup strategy expects a single (or no) {@link Map} containing the skeleton parameter map, e.g.: 'common_config_parameter':'common_value'.
 * This map is then returned.
 */
@ThreadSafeAfterInit
public class DefaultEntityConfigurationMetadataSkeletonLookupStrategy extends AbstractIdentifiableInitializableComponent implements Function<CriteriaSet, Map<String, Map<String, Object>>> {
    
    /** Class logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(DefaultEntityConfigurationMetadataSkeletonLookupStrategy.class);
    
    /** Cache for metadata skeleton. */
    @NonnullAfterInit private MetadataCache<Map<String, Map<String, Object>>> metadataSkeletonCache;
    
    /**
     * Set the metadata skeleton cache.
     * 
     * @param cache the new cache
     */
    public void setMetadataSkeletonCache(@Nonnull final MetadataCache<Map<String, Map<String, Object>>> cache) {
        // The cache may only be replaced while the component is still being configured, as
        // enforced by checkSetterPreconditions.
        checkSetterPreconditions();
        metadataSkeletonCache = Constraint.isNotNull(cache, "Metadata skeleton cache cannot be null");
    }
    
    /** {@inheritDoc} */
    @Override protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        
        // Failing here stops apply from meeting a null cache later.
        if (metadataSkeletonCache == null) {
            throw new ComponentInitializationException("Metadata skeleton cache cannot be null");
        }
    }
    
    /** {@inheritDoc} */
    @Override @Nullable public Map<String, Map<String, Object>> apply(@Nullable final CriteriaSet input) {
        // apply is refused unless the component is initialized and not destroyed.
        checkComponentActive();
        
        if (input != null) {
            try {
                // Only a result list with exactly one map is accepted: a list holding one map
                // yields that map, while an empty list or a list of two maps yields an empty map
                // rather than choosing between them.
                return Optional.of(metadataSkeletonCache.get(input)).filter(result -> result.size() == 1).map(result -> result.get(0)).orElse(CollectionSupport.emptyMap());
            } catch (final MetadataCacheException e) {
                // The cache failure is logged and not rethrown, so control falls through to the
                // empty map below.
                log.error("Could not fetch metadata skeleton via metadata cache", e);
            }
        }
        
        return CollectionSupport.emptyMap();
    }
    
}
