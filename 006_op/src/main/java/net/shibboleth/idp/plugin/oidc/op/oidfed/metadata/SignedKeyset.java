package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.SignedKeysetPayload;

/**
 * A signed JWK set.
 */
public interface SignedKeyset extends BaseJWTWrapper<SignedKeysetPayload> {

}
