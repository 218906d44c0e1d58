/*
 * Filters an entity statement by checking the signature on its JWT. The statement comes back
 * unchanged when the signature validates, and null comes back otherwise. The check is done by the
 * inherited validateJwt, which gets a criteria set holding the statement as subject, together with
 * its subject as the entity ID. The filter context argument is not consulted.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local;

import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.EntityStatement;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.AbstractTrustEngineSignatureValidationComponent;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.SubjectEntityStatementCriterion;
import net.shibboleth.oidc.metadata.filter.MetadataFilterContext;
import net.shibboleth.shared.annotation.constraint.ThreadSafeAfterInit;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.slf4j.Logger;

/**
 * Simple pass-through signature validation on the JWT behind the given {@link EntityStatement}.
 */
@ThreadSafeAfterInit
public class DefaultEntityStatementSignatureValidationFilterStrategy extends AbstractTrustEngineSignatureValidationComponent implements BiFunction<EntityStatement<?>, MetadataFilterContext, EntityStatement<?>> {

    /** Class logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(DefaultEntityStatementSignatureValidationFilterStrategy.class);
    
    /** {@inheritDoc} */
    @Override @Nullable public EntityStatement<?> apply(@Nullable final EntityStatement<?> entityStatement, @Nullable final MetadataFilterContext context) {
        // Filtering is refused unless the component is initialized and not destroyed.
        checkComponentActive();
       
        if (entityStatement == null) {
            return null;
        }
        
        final String entityId = entityStatement.getSubject();
        log.trace("Starting signature validation of entity statement for {}", entityId);
        // The statement itself is the only criterion handed to the validation.
        final CriteriaSet criteria = new CriteriaSet(new SubjectEntityStatementCriterion(entityStatement));
        
        // A failed validation drops the statement, and null tells the caller it was filtered out.
        if (!validateJwt(entityStatement.getJwt(), criteria, entityId)) {
            return null;
        }
        
        return entityStatement;
    }
    
}
