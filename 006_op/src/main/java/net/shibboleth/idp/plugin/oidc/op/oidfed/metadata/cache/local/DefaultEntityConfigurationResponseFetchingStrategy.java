/*
 * Builds a NimbusResponseContainer from two criteria in the given set: the response to cache and
 * the instant at which the cached entry expires. Nothing is fetched here, so the caller must have
 * placed both criteria in the set beforehand. A null set or a missing criterion gives null instead
 * of an exception.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.ResponseContainerExpirationCriterion;
import net.shibboleth.shared.annotation.constraint.ThreadSafeAfterInit;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.slf4j.Logger;

/**
 *  This strategy simply wraps a given response and its cache expiration instant into a {@link NimbusResponseContainer}. Required criteria: {@link NimbusResponseCriterion}, {@link ResponseContainerExpirationCriterion}.
 */
@ThreadSafeAfterInit
public class DefaultEntityConfigurationResponseFetchingStrategy extends AbstractIdentifiableInitializableComponent implements Function<CriteriaSet, NimbusResponseContainer> {
    
    /** Class logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(DefaultEntityConfigurationResponseFetchingStrategy.class);

    /** {@inheritDoc} */
    @Override
    @Nullable public NimbusResponseContainer apply(@Nullable final CriteriaSet input) {
        // apply is refused unless the component is initialized and not destroyed.
        checkComponentActive();
        
        if (input == null) {
            return null;
        }
        
        // The response is checked first, so a set missing both criteria logs only the missing
        // response.
        final var response = input.get(NimbusResponseCriterion.class);
        if (response == null) {
            log.debug("No response criterion given, returning null");
            return null;
        }
        
        final var expiration = input.get(ResponseContainerExpirationCriterion.class);
        if (expiration == null) {
            log.debug("No expiration criterion given, returning null");
            return null;
        }
        
        return new NimbusResponseContainer(response.getResponse(), expiration.getExpirationInstant());
    }

}
