package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.TrustMarkPayload;

/**
 * A trust mark.
 */
public interface TrustMark extends BaseJWTWrapper<TrustMarkPayload> {

}
