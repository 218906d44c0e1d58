package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.EntityConfigurationPayload;

/**
 * The payload of an entity configuration.
 */
public class EntityConfigurationPayloadImpl extends EntityStatementPayloadImpl implements EntityConfigurationPayload {

}
