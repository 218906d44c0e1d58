package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import java.time.Duration;

import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.config.OIDFederationRegistrationProfileConfiguration;
import net.shibboleth.profile.config.ProfileConfiguration;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.profile.context.navigate.AbstractRelyingPartyLookupFunction;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Looks up the maximum lifetime {@link Duration} that can be requested in OpenID Federation Trust Marks
 * based on the active Relying Party Configuration.
 *
 */
public class MaximumTrustMarkLifetimeLookupFunction extends AbstractRelyingPartyLookupFunction<Duration> {

    /** {@inheritDoc} */
    @Override
    @Nullable public Duration apply(@Nullable final ProfileRequestContext input) {
        // Null when there is no relying party context or the active profile configuration is not a
        // registration profile. The limit is resolved per request from the input.
        final RelyingPartyContext rpc = getRelyingPartyContextLookupStrategy().apply(input);
        if (rpc != null) {
            final ProfileConfiguration pc = rpc.getProfileConfig();
            if (pc instanceof OIDFederationRegistrationProfileConfiguration ofrpc) {
                return ofrpc.getMaximumTrustMarkLifetime(input);
            }
        }
        return null;
    }

}
