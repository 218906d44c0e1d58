package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata;

import javax.annotation.Nullable;

/**
 * The parsed payload of a federation JWT.
 */
public interface BasePayload {

    /**
     * Get the issuer (<code>iss</code>).
     *
     * @return the issuer
     */
    @Nullable String getIssuer();

}
