package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload;

/**
 * The payload of a subordinate statement.
 */
public interface SubordinateStatementPayload extends EntityStatementPayload {

}
