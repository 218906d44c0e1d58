package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.ResolveEntityResponsePayload;

/**
 * A resolve response: the resolved metadata and trust chain of an entity.
 */
public interface ResolveEntityResponse extends BaseJWTWrapper<ResolveEntityResponsePayload> {

}
