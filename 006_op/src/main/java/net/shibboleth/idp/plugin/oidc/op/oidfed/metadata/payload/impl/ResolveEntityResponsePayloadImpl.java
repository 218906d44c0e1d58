package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.ResolveEntityResponsePayload;

/**
 * The payload of a resolve response.
 */
public class ResolveEntityResponsePayloadImpl extends BasePayloadImpl implements ResolveEntityResponsePayload {

}
