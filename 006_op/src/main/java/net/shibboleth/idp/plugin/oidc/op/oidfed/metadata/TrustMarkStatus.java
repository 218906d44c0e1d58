package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.TrustMarkStatusPayload;

/**
 * The status of a trust mark, as its issuer answers it.
 */
public interface TrustMarkStatus extends BaseJWTWrapper<TrustMarkStatusPayload> {

}
