package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.TrustMarkPayload;

/**
 * The payload of a trust mark.
 */
public class TrustMarkPayloadImpl extends BasePayloadImpl implements TrustMarkPayload {

}
