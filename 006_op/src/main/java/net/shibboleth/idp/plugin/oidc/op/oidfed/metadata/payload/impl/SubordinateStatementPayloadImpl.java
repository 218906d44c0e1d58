package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.SubordinateStatementPayload;

/**
 * The payload of a subordinate statement.
 */
public class SubordinateStatementPayloadImpl extends EntityStatementPayloadImpl implements SubordinateStatementPayload {

}
