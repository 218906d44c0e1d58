/*
 * Accepts a JWT only if its signature verifies with a key from the entity statement carried in the
 * SubjectEntityStatementCriterion. It takes that statement's JWK set, picks the key named by the
 * JWT header's kid, and reduces it to its public form. It then converts the key to Java keys and
 * builds a verifier from the header. Any missing step, a failed check or a JOSEException gives
 * false.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyConverter;
import com.nimbusds.jwt.SignedJWT;

import java.security.Key;
import java.util.List;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.slf4j.Logger;

/**
 * Trust engine that verifies the signature of a JWT with the key, named by the JWT header's <code>kid</code>,
 * that the <code>jwks</code> of the entity statement in the {@link SubjectEntityStatementCriterion} holds.
 */
public class EntityStatementKeysTrustEngine implements BiPredicate<SignedJWT, CriteriaSet> {

    /** Logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(EntityStatementKeysTrustEngine.class);

    /** Makes a verifier for a JWS header and key. */
    @Nonnull private final DefaultJWSVerifierFactory verifierFactory = new DefaultJWSVerifierFactory();

    /** {@inheritDoc} */
    @Override
    public boolean test(@Nullable final SignedJWT jwt, @Nullable final CriteriaSet criteria) {
        // Null criteria, or criteria without this criterion, leave nothing to verify against and
        // end in false below.
        final SubjectEntityStatementCriterion criterion =
                criteria == null ? null : criteria.get(SubjectEntityStatementCriterion.class);
        final JWKSet keys = criterion == null ? null : criterion.getEntityStatement().getParsedPayload().getJWKSet();
        final JWK key = keys == null || jwt == null ? null : keys.getKeyByKeyId(jwt.getHeader().getKeyID());
        // Only the public part of the key is used for verification.
        final JWK publicKey = key == null ? null : key.toPublicJWK();
        if (publicKey == null) {
            log.debug("No public key to verify the JWT with");
            return false;
        }
        try {
            // A key that cannot be converted yields no Java keys, so the loop does not run and the
            // result is false.
            for (final Key javaKey : KeyConverter.toJavaKeys(List.of(publicKey))) {
                // The verifier is chosen from the header's algorithm; a key that does not suit
                // that algorithm throws a JOSEException, which is caught below.
                if (jwt.verify(verifierFactory.createJWSVerifier(jwt.getHeader(), javaKey))) {
                    return true;
                }
            }
        } catch (final JOSEException e) {
            log.debug("Could not verify the JWT", e);
        }
        return false;
    }

}
