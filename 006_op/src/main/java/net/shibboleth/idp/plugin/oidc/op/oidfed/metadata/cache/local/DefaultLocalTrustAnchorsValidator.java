/*
 * Accepts a map of locally configured trust anchor key sets, keyed by entity ID, only when no key
 * set holds non-public key material. A null map fails the check. An empty map passes, and so do
 * entries whose container or JWK set is null.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import java.util.Map;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.shared.primitive.LoggerFactory;

import org.slf4j.Logger;

/**
 * Assume validation successful by default, unless {@link LocalKeyContainer}s contain at least one non-public key.
 * A null map is rejected.
 */
@ThreadSafe
public class DefaultLocalTrustAnchorsValidator implements Predicate<Map<String, LocalKeyContainer>> {
    
    /** Class logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(DefaultLocalTrustAnchorsValidator.class);
    
    /** {@inheritDoc} */
    @Override public boolean test(@Nullable final Map<String, LocalKeyContainer> input) {
        if (input == null) {
            return false;
        }
        
        for (final var entityId : input.keySet()) {
            final var container = input.get(entityId);
            if (container != null) {
                final var jwkSet = container.getJWKSet();
                // One entity whose set contains a non-public key rejects the whole map, not just
                // that entry.
                if (jwkSet != null && jwkSet.containsNonPublicKeys()) {
                    log.warn("Not accepting keyset for {} as it contains non-public keys", entityId);
                    return false;
                }
            }
        }
        
        return true;
    }

}
