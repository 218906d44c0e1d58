/*
 * Stand-in for the shared library's CollectionSupport, which no registry here serves.
 */
package net.shibboleth.shared.collection;

import java.util.Collections;
import java.util.Map;

import javax.annotation.Nonnull;

/** Collection helpers. */
public final class CollectionSupport {

    /** Constructor. */
    private CollectionSupport() {
    }

    /**
     * Get an empty, unmodifiable map.
     *
     * @param <K> key type
     * @param <V> value type
     * @return the empty map
     */
    @Nonnull public static <K, V> Map<K, V> emptyMap() {
        return Collections.emptyMap();
    }

}
