package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.SignedKeysetPayload;

/**
 * The payload of a signed JWK set.
 */
public class SignedKeysetPayloadImpl extends BasePayloadImpl implements SignedKeysetPayload {

}
