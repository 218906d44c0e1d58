package net.shibboleth.idp.plugin.oidc.op.oidfed.messaging.impl;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An OpenID Federation resolve request; two requests for the same subject, trust anchors and entity type are
 * equal.
 *
 * @param subject the entity ID of the entity to resolve
 * @param trustAnchors the entity IDs of the trust anchors to resolve it under
 * @param entityType the entity type whose metadata is asked for, or null for all
 */
public record ResolveEntityRequest(@Nonnull String subject, @Nonnull List<String> trustAnchors,
        @Nullable String entityType) implements Serializable {

}
