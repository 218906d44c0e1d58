/*
 * Checks the ClaimsSetExtensionSupport readers for two claims: the auto-registered trust chain, a
 * list of strings, and the auto-registered stored flag, a boolean. Each reader accepts a token's
 * claims, a JWT claims set or a plain claims map, and the tests expect the same answers from all
 * of them. A claim of the wrong type, a missing claim or a null input reads as no chain and as not
 * stored, rather than raising an error.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.support;

import static net.shibboleth.idp.plugin.oidc.op.oidfed.support.ClaimsSetExtensionSupport.KEY_AUTO_REGISTERED_STORED;
import static net.shibboleth.idp.plugin.oidc.op.oidfed.support.ClaimsSetExtensionSupport.KEY_AUTO_REGISTERED_TRUST_CHAIN;

import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.shibboleth.idp.plugin.oidc.op.token.support.TokenClaimsSet;

import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests for {@link ClaimsSetExtensionSupport}. */
public class ClaimsSetExtensionSupportTest {

    /** The chain and the stored flag are read from a token's claims, a claims set and a map. */
    @Test public void testReadChainAndStoredFlag() {
        // The chain is a real list of three strings and the flag is a real Boolean, the shapes the
        // readers accept.
        final JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .claim(KEY_AUTO_REGISTERED_TRUST_CHAIN, List.of("ec", "ss", "ta"))
                .claim(KEY_AUTO_REGISTERED_STORED, true)
                .build();
        // Wrapping the claims set in a token tests the overload that reads through the token.
        final TokenClaimsSet token = new TokenClaimsSet(claims);

        Assert.assertEquals(ClaimsSetExtensionSupport.parseAutoRegisteredTrustChain(token), List.of("ec", "ss", "ta"));
        Assert.assertTrue(ClaimsSetExtensionSupport.parseAutoRegisteredStored(token));
        // getClaims exposes the same claims as a map, which exercises the map overloads with
        // identical data.
        Assert.assertEquals(ClaimsSetExtensionSupport.parseAutoRegisteredTrustChain(claims.getClaims()),
                List.of("ec", "ss", "ta"));
        Assert.assertTrue(ClaimsSetExtensionSupport.parseAutoRegisteredStored(claims.getClaims()));
    }

    /** Claims of the wrong type read as no chain and as not stored. */
    @Test public void testWrongTypes() {
        // A single string instead of a list, and the text "true" instead of a Boolean; the readers
        // are expected not to convert either one.
        final JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .claim(KEY_AUTO_REGISTERED_TRUST_CHAIN, "ec")
                .claim(KEY_AUTO_REGISTERED_STORED, "true")
                .build();

        Assert.assertNull(ClaimsSetExtensionSupport.parseAutoRegisteredTrustChain(claims));
        Assert.assertFalse(ClaimsSetExtensionSupport.parseAutoRegisteredStored(claims));
        Assert.assertNull(ClaimsSetExtensionSupport.parseAutoRegisteredTrustChain(claims.getClaims()));
        Assert.assertFalse(ClaimsSetExtensionSupport.parseAutoRegisteredStored(claims.getClaims()));
    }

    /** Absent claims and null inputs read as no chain and as not stored. */
    @Test public void testAbsentAndNull() {
        final JWTClaimsSet empty = new JWTClaimsSet.Builder().build();

        Assert.assertNull(ClaimsSetExtensionSupport.parseAutoRegisteredTrustChain(empty));
        Assert.assertFalse(ClaimsSetExtensionSupport.parseAutoRegisteredStored(empty));
        Assert.assertNull(ClaimsSetExtensionSupport.parseAutoRegisteredTrustChain(Map.of()));
        Assert.assertFalse(ClaimsSetExtensionSupport.parseAutoRegisteredStored(Map.of()));
        // The casts pick an overload, since a bare null would fit both the claims set and the map
        // parameter.
        Assert.assertNull(ClaimsSetExtensionSupport.parseAutoRegisteredTrustChain((JWTClaimsSet) null));
        Assert.assertFalse(ClaimsSetExtensionSupport.parseAutoRegisteredStored((JWTClaimsSet) null));
        Assert.assertNull(ClaimsSetExtensionSupport.parseAutoRegisteredTrustChain((Map<String, Object>) null));
        Assert.assertFalse(ClaimsSetExtensionSupport.parseAutoRegisteredStored((Map<String, Object>) null));
    }

    /** In a map, null elements of the chain are dropped and the others become strings. */
    @Test public void testMapChainElements() {
        // Arrays.asList is used because List.of refuses null elements. The list ["ec", null, 5] is
        // expected to read as ["ec", "5"]: the null is dropped and the integer turned into its
        // string form.
        final Map<String, Object> claims = Map.of(KEY_AUTO_REGISTERED_TRUST_CHAIN, Arrays.asList("ec", null, 5));

        Assert.assertEquals(ClaimsSetExtensionSupport.parseAutoRegisteredTrustChain(claims), List.of("ec", "5"));
    }

}
