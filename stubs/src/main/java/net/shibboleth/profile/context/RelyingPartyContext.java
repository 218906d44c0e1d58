/*
 * Stand-in for the profile library's RelyingPartyContext, which no registry here serves.
 */
package net.shibboleth.profile.context;

import javax.annotation.Nullable;

import net.shibboleth.profile.config.ProfileConfiguration;

import org.opensaml.messaging.context.BaseContext;

/** The context of the relying party of a request, with its active profile configuration. */
public class RelyingPartyContext extends BaseContext {

    /** The active profile configuration. */
    @Nullable private ProfileConfiguration profileConfig;

    /**
     * Get the active profile configuration.
     *
     * @return the active profile configuration
     */
    @Nullable public ProfileConfiguration getProfileConfig() {
        return profileConfig;
    }

    /**
     * Set the active profile configuration.
     *
     * @param config the active profile configuration
     */
    public void setProfileConfig(@Nullable final ProfileConfiguration config) {
        profileConfig = config;
    }

}
