/*
 * Returns the trust marks that registration requests must present, taken from the active relying
 * party's registration profile configuration for the current request.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import java.util.List;

import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.config.OIDFederationRegistrationProfileConfiguration;
import net.shibboleth.profile.config.ProfileConfiguration;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.profile.context.navigate.AbstractRelyingPartyLookupFunction;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Looks up the list of Trust Marks that must be presented on registration requests
 * based on the active Relying Party Configuration.
 *
 */
public class MandatoryTrustMarksLookupFunction extends AbstractRelyingPartyLookupFunction<List<String>> {

    /** {@inheritDoc} */
    @Override
    @Nullable public List<String> apply(@Nullable final ProfileRequestContext input) {
        final RelyingPartyContext rpc = getRelyingPartyContextLookupStrategy().apply(input);
        if (rpc != null) {
            final ProfileConfiguration pc = rpc.getProfileConfig();
            // Only registration profile configurations define mandatory trust marks; any other
            // type, or a missing relying party context, yields null rather than an empty list.
            if (pc instanceof OIDFederationRegistrationProfileConfiguration ofrpc) {
                return ofrpc.getMandatoryTrustMarks(input);
            }
        }
        return null;
    }

}
