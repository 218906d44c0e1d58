/*
 * Builds a ResolveEntityResponseContainer from three criteria in the given set: the resolve
 * request, the response to it, and the instant at which the cached entry expires. It makes no
 * network call and only wraps what the caller put in the set. A null set or any missing criterion
 * yields null. The checks run in the order request, response, expiration, so only the first
 * missing criterion is logged.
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
 *  This strategy simply wraps a given request-response-pair and the response's cache expiration instant into a {@link ResolveEntityResponseContainer}. Required criteria: {@link ResolveEntityRequestCriterion}, {@link NimbusResponseCriterion}, {@link ResponseContainerExpirationCriterion}.
 */
@ThreadSafeAfterInit
public class DefaultResolveEntityResponseFetchingStrategy extends AbstractIdentifiableInitializableComponent implements Function<CriteriaSet, ResolveEntityResponseContainer> {
    
    /** Class logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(DefaultResolveEntityResponseFetchingStrategy.class);

    /** {@inheritDoc} */
    @Override
    @Nullable public ResolveEntityResponseContainer apply(@Nullable final CriteriaSet input) {
        // apply is refused unless the component is initialized and not destroyed.
        checkComponentActive();
        
        if (input == null) {
            return null;
        }
        
        final var request = input.get(ResolveEntityRequestCriterion.class);
        if (request == null) {
            log.debug("No request criterion given, returning null");
            return null;
        }
        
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
        
        // The request is stored alongside the response, so the container keeps both together with
        // the expiration instant.
        return new ResolveEntityResponseContainer(response.getResponse(), request.getRequest(), expiration.getExpirationInstant());
    }

}
