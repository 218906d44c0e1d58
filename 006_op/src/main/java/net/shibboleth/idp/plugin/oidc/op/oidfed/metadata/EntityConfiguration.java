package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.EntityConfigurationPayload;

/**
 * An entity configuration: the entity statement an entity issues about itself.
 */
public interface EntityConfiguration extends EntityStatement<EntityConfigurationPayload> {

}
