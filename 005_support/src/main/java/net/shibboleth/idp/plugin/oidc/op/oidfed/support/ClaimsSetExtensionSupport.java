package net.shibboleth.idp.plugin.oidc.op.oidfed.support;

import com.nimbusds.jwt.JWTClaimsSet;

import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.token.support.TokenClaimsSet;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.primitive.LoggerFactory;

import org.slf4j.Logger;

/**
 * OP Claims Set Support to read Federation related extensions.
 *
 */
public class ClaimsSetExtensionSupport {

    /**
     * Claims key for the auto registered trust chain.
     */
    @Nonnull @NotEmpty
    public static final String KEY_AUTO_REGISTERED_TRUST_CHAIN = "oidfed_artc";
    /**
     * Claims key for the auto registered stored flag.
     */
    @Nonnull @NotEmpty
    public static final String KEY_AUTO_REGISTERED_STORED = "oidfed_sto";

    /** Logger. */
    @Nonnull
    private static Logger log = LoggerFactory.getLogger(ClaimsSetExtensionSupport.class);

    /**
     * Parse the auto registered Trust Chain from the claims set.
     *
     * @param claimsSet the claims set to read the trust chain from
     * @return the auto registered trust chain or null if not set
     */
    public static @Nullable List<String> parseAutoRegisteredTrustChain(@Nonnull final TokenClaimsSet claimsSet) {
        return parseAutoRegisteredTrustChain(claimsSet.getClaimsSet());
    }

    /**
     * Parse the auto registered Trust Chain from the claims set.
     *
     * @param claimsSet the claims set to read the trust chain from
     * @return the auto registered trust chain or null if not set
     */
    public static @Nullable List<String> parseAutoRegisteredTrustChain(@Nullable final JWTClaimsSet claimsSet) {
        try {
            // A missing claim gives null. A claim that is not a list of strings throws
            // ParseException.
            return claimsSet != null ? claimsSet.getStringListClaim(KEY_AUTO_REGISTERED_TRUST_CHAIN) : null;
        } catch (ParseException e) {
            // A malformed chain is logged and then reported as null, the same as when no chain is
            // set.
            log.warn("Could not parse auto registered trust chain from the claims set", e);
        }
        return null;
    }

    /**
     * Parse the auto registered stored flag from the claims set.
     *
     * @param claimsSet the claims set to read the stored flag from
     * @return the stored flag or false if not set
     */
    public static boolean parseAutoRegisteredStored(@Nonnull final TokenClaimsSet claimsSet) {
        return parseAutoRegisteredStored(claimsSet.getClaimsSet());
    }

    /**
     * Parse the auto registered stored flag from the claims set.
     *
     * @param claimsSet the claims set to read the stored flag from
     * @return the stored flag or false if not set
     */
    public static boolean parseAutoRegisteredStored(@Nullable final JWTClaimsSet claimsSet) {
        try {
            // A missing claim reads as null, and Boolean.TRUE.equals maps that to false instead of
            // failing on unboxing.
            return claimsSet != null && Boolean.TRUE.equals(claimsSet.getBooleanClaim(KEY_AUTO_REGISTERED_STORED));
        } catch (ParseException e) {
            // A claim of the wrong type reads as false, the same as an absent one, so callers
            // cannot tell the two apart.
            log.warn("Could not parse auto registered stored flag from the claims set", e);
        }
        return false;
    }

    /**
     * Parse the auto registered Trust Chain from the claims set.
     *
     * @param claimsSet the claims set to read the trust chain from
     * @return the auto registered trust chain or null if not set
     */
    public static @Nullable List<String> parseAutoRegisteredTrustChain(@Nullable final Map<String, Object> claimsSet) {
        // Unlike the JWTClaimsSet variant, nothing here throws: a value that is not a List yields
        // null, null elements are dropped and the rest become strings, so ["a", null, 5] gives
        // ["a", "5"]. The result is unmodifiable.
        return Optional.ofNullable(claimsSet)
                .map(set -> set.get(KEY_AUTO_REGISTERED_TRUST_CHAIN))
                .filter(List.class::isInstance)
                .map(List.class::cast)
                .map(list -> ((List<Object>) list).stream()
                        .filter(Objects::nonNull)
                        .map(Objects::toString)
                        .toList())
                .orElse(null);
    }

    /**
     * Parse the auto registered stored flag from the claims set.
     *
     * @param claimsSet the claims set to read the stored flag from
     * @return the stored flag or false if not set
     */
    public static boolean parseAutoRegisteredStored(@Nullable final Map<String, Object> claimsSet) {
        // Only an actual Boolean counts. A string "true" or any other type yields false, as does a
        // missing claim or a null map.
        return Optional.ofNullable(claimsSet)
                .map(set -> set.get(KEY_AUTO_REGISTERED_STORED))
                .filter(Boolean.class::isInstance)
                .map(Boolean.class::cast)
                .orElse(false);
    }
}
