/*
 * Resolves how long a produced entity statement stays valid, read from the active relying party's
 * profile configuration for the current request.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import java.time.Duration;

import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.config.OIDFederationEntityConfigurationProfileConfiguration;
import net.shibboleth.profile.config.ProfileConfiguration;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.profile.context.navigate.AbstractRelyingPartyLookupFunction;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Looks up the lifetime {@link Duration} of a produced OIDC Federation entity statement based on the active
 * Relying Party Configuration.
 * 
 */
public class EntityStatementLifetimeLookupFunction extends AbstractRelyingPartyLookupFunction<Duration> {

    /** {@inheritDoc} */
    @Override
    @Nullable public Duration apply(@Nullable final ProfileRequestContext input) {
        final RelyingPartyContext rpc = getRelyingPartyContextLookupStrategy().apply(input);
        if (rpc != null) {
            final ProfileConfiguration pc = rpc.getProfileConfig();
            // Only entity configuration profile configurations provide the lifetime; any other
            // type, or a missing relying party context, yields null rather than a default
            // duration.
            if (pc instanceof OIDFederationEntityConfigurationProfileConfiguration ofec) {
                return ofec.getEntityStatementLifetime(input);
            }
        }
        return null;
    }
}
