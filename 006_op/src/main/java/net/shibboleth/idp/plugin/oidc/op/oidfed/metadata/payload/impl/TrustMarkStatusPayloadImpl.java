package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.TrustMarkStatusPayload;

/**
 * The payload of a trust mark status.
 */
public class TrustMarkStatusPayloadImpl extends BasePayloadImpl implements TrustMarkStatusPayload {

}
