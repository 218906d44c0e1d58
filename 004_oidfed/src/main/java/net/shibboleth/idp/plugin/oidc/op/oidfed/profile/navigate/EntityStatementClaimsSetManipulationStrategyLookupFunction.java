/*
 * Finds the strategy that rewrites the claims set of a produced entity statement, taken from the
 * profile configuration of the relying party context located for the request. The result is null
 * when no relying party context is found, when its configuration is not an
 * entity-statement-producing one, or when that configuration supplies no strategy.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.config.OIDFederationEntityStatementProducingProfileConfiguration;
import net.shibboleth.profile.config.ProfileConfiguration;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.profile.context.navigate.AbstractRelyingPartyLookupFunction;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Function that returns {@link BiFunction} strategy that is applied to manipulate the Claims Set of a produced
 * entity statement based on the active Relying Party Configuration.
 * 
 */
public class EntityStatementClaimsSetManipulationStrategyLookupFunction
        extends AbstractRelyingPartyLookupFunction<BiFunction<ProfileRequestContext, Map<String, Object>, Map<String, Object>>> {

    /** {@inheritDoc} */
    @Override
    @Nullable
    public BiFunction<ProfileRequestContext, Map<String, Object>, Map<String, Object>> apply(
            @Nullable final ProfileRequestContext input) {
        final RelyingPartyContext rpc = getRelyingPartyContextLookupStrategy().apply(input);
        if (rpc != null) {
            final ProfileConfiguration pc = rpc.getProfileConfig();
            // Only configurations of this type expose the strategy, and the request context is
            // passed on so the configuration can resolve a value for this request.
            if (pc instanceof OIDFederationEntityStatementProducingProfileConfiguration ofesppc) {
                return ofesppc.getEntityStatementClaimsSetManipulationStrategy(input);
            }
        }
        return null;
    }

}
