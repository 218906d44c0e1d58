package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.BasePayload;

/**
 * The payload of a signed JWK set.
 */
public interface SignedKeysetPayload extends BasePayload {

}
