package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import com.nimbusds.openid.connect.sdk.federation.config.FederationEntityConfigurationSuccessResponse;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import net.shibboleth.oidc.metadata.cache.ExpirationTimeContext;

/**
 *  This strategy determines the earliest of the following instants:
 *  - the instant the result would expire as per the generic metadata cache (basically "now" plus {@link ExpirationTimeContext#getMaxCacheDuration()}),
 *  - the expiration instant of the {@link NimbusResponseContainer} returned by {@link ExpirationTimeContext#getMetadata()} ({@link NimbusResponseContainer#getExpirationInstant()}),
 *  - if applicable, the expiration time in the claims set of the underlying entity statement in case of an {@link FederationEntityConfigurationSuccessResponse}.
 *  
 *  Fall-back for non-response case: the instant the result would expire as per the generic metadata cache.
 */
@ThreadSafe
public class DefaultNimbusResponseContainerExpirationTimeStrategy implements Function<ExpirationTimeContext<NimbusResponseContainer>, Instant> {
    
    /** {@inheritDoc} */
    @Override @Nullable public Instant apply(@Nullable final ExpirationTimeContext<NimbusResponseContainer> input) {
        if (input == null) {
            return null;
        }
        
        // For example, now 12:00 plus a max cache duration of one hour gives 13:00.
        final var expirationByCache = input.getNow().plus(input.getMaxCacheDuration());
        final var response = input.getMetadata();
        // Without a container, the cache bound alone applies.
        if (response == null ) {
            return expirationByCache;
        }
        
        //result may be valid for shorter than "now" plus cache duration
        final List<Instant> possibleExpirations = new ArrayList<>(List.of(expirationByCache, response.getExpirationInstant()));
        // Only an entity configuration success response adds a third candidate, taken from the
        // statement's exp claim, and only when that claim is present. A null response fails the
        // instanceof check.
        if (response.getResponse() instanceof final FederationEntityConfigurationSuccessResponse successResponse) {
            //may be valid even shorter (per entity statement, i.e. JWT 'exp')
            Optional.ofNullable(successResponse.getEntityStatement().getClaimsSet().getExpirationTime()).map(Date::toInstant).ifPresent(possibleExpirations::add);
        }
        
        // The earliest wins: cache 13:00, container 12:30 and exp 12:45 give 12:30. The list
        // always holds at least two entries, so min never sees an empty list.
        return Collections.min(possibleExpirations);
    }
    
}
