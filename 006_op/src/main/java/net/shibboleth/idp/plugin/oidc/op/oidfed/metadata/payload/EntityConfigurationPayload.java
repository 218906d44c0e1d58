package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload;

/**
 * The payload of an entity configuration.
 */
public interface EntityConfigurationPayload extends EntityStatementPayload {

}
