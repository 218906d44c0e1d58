package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.EntityStatement;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.resolver.Criterion;

/**
 * The entity statement about the subject whose JWT is being validated.
 */
public class SubjectEntityStatementCriterion implements Criterion {

    /** The entity statement. */
    @Nonnull private final EntityStatement<?> entityStatement;

    /**
     * Constructor.
     *
     * @param statement the entity statement
     */
    public SubjectEntityStatementCriterion(@Nonnull final EntityStatement<?> statement) {
        entityStatement = Constraint.isNotNull(statement, "Entity statement cannot be null");
    }

    /**
     * Get the entity statement.
     *
     * @return the entity statement
     */
    @Nonnull public EntityStatement<?> getEntityStatement() {
        return entityStatement;
    }

}
