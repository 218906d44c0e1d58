package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.SubordinateStatementPayload;

/**
 * A subordinate statement: the entity statement a superior issues about a subordinate.
 */
public interface SubordinateStatement extends EntityStatement<SubordinateStatementPayload> {

}
