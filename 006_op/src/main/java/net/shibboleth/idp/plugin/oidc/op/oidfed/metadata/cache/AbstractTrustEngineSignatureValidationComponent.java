package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache;

import com.nimbusds.jwt.SignedJWT;

import java.util.function.BiPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.slf4j.Logger;

/**
 * Base for components that validate the signature of a JWT through a trust engine.
 */
public abstract class AbstractTrustEngineSignatureValidationComponent extends AbstractIdentifiableInitializableComponent {

    /** Logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(AbstractTrustEngineSignatureValidationComponent.class);

    /** The trust engine: whether it accepts the signature of a JWT for the criteria. */
    @NonnullAfterInit private BiPredicate<SignedJWT, CriteriaSet> trustEngine;

    /**
     * Set the trust engine.
     *
     * @param engine whether it accepts the signature of a JWT for the criteria
     */
    public void setTrustEngine(@Nonnull final BiPredicate<SignedJWT, CriteriaSet> engine) {
        checkSetterPreconditions();
        trustEngine = Constraint.isNotNull(engine, "Trust engine cannot be null");
    }

    /** {@inheritDoc} */
    @Override protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();
        if (trustEngine == null) {
            throw new ComponentInitializationException("Trust engine cannot be null");
        }
    }

    /**
     * Validate the signature of a JWT.
     *
     * @param jwt the JWT
     * @param criteria the criteria for the trust engine
     * @param entityId the entity the JWT is about, for logging
     * @return whether the trust engine accepts the signature
     */
    protected boolean validateJwt(@Nonnull final SignedJWT jwt, @Nonnull final CriteriaSet criteria,
            @Nullable final String entityId) {
        if (trustEngine.test(jwt, criteria)) {
            return true;
        }
        log.warn("Signature of the JWT about {} could not be validated", entityId);
        return false;
    }

}
