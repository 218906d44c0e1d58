package net.shibboleth.idp.plugin.oidc.op.oidfed.config;

import java.util.Map;
import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.shibboleth.profile.config.ProfileConfiguration;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Configuration of a profile that produces OpenID Federation entity statements.
 */
public interface OIDFederationEntityStatementProducingProfileConfiguration extends ProfileConfiguration {

    /**
     * Get the strategy applied to manipulate the claims set of a produced entity statement.
     *
     * @param profileRequestContext the current profile request context
     * @return the strategy, or null if the claims set is left as it is
     */
    @Nullable BiFunction<ProfileRequestContext, Map<String, Object>, Map<String, Object>>
            getEntityStatementClaimsSetManipulationStrategy(@Nullable ProfileRequestContext profileRequestContext);

}
