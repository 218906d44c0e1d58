package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.BasePayload;

/**
 * The payload of a trust mark status.
 */
public interface TrustMarkStatusPayload extends BasePayload {

}
