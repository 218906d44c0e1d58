/*
 * Retrieves the locally configured metadata policy map from the active relying party's
 * registration profile configuration for the current request.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import java.util.Map;

import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.config.OIDFederationRegistrationProfileConfiguration;
import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.profile.config.ProfileConfiguration;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.profile.context.navigate.AbstractRelyingPartyLookupFunction;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Looks up the local OpenID Federation Metadata Policy based on the active Relying Party Configuration.
 *
 */
public class LocalMetadataPolicyLookupFunction extends AbstractRelyingPartyLookupFunction<Map<String, MetadataPolicy>> {

    /** {@inheritDoc} */
    @Override
    @Nullable
    public Map<String, MetadataPolicy> apply(@Nullable final ProfileRequestContext input) {
        final RelyingPartyContext rpc = getRelyingPartyContextLookupStrategy().apply(input);
        if (rpc != null) {
            final ProfileConfiguration pc = rpc.getProfileConfig();
            // Only registration profile configurations carry a local policy; any other type, or no
            // relying party context, yields null rather than an empty map.
            if (pc instanceof OIDFederationRegistrationProfileConfiguration ofrpc) {
                return ofrpc.getLocalMetadataPolicy(input);
            }
        }
        return null;
    }
}
