package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.shibboleth.idp.plugin.oidc.op.oidfed.TrustChainTestUtil;
import net.shibboleth.idp.plugin.oidc.op.oidfed.profile.impl.RelyingPartyTrustChainContext;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.shared.collection.Pair;

import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/** Tests for {@link DefaultTrustChainSelectionStrategy}. */
public class DefaultTrustChainSelectionStrategyTest {

    /** Statements to build chains from. */
    private List<EntityStatement> statements;

    /** The request context. */
    private ProfileRequestContext prc;

    /** The trust chain context under it. */
    private RelyingPartyTrustChainContext trustChainContext;

    /** The strategy under test. */
    private DefaultTrustChainSelectionStrategy strategy;

    @BeforeClass public void buildStatements() throws JOSEException {
        final RSAKey key = new RSAKeyGenerator(2048).keyID("key").generate();
        statements = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            final String entityId = "https://ta" + i + ".example.org";
            statements.add(TrustChainTestUtil.entityStatement(key, entityId, entityId, Map.of()));
        }
    }

    @BeforeMethod public void setUp() {
        prc = new ProfileRequestContext();
        trustChainContext = prc.addSubcontext(new RelyingPartyContext())
                .addSubcontext(new RelyingPartyTrustChainContext());
        strategy = new DefaultTrustChainSelectionStrategy();
    }

    /**
     * Build a candidate of the given chain length.
     *
     * @param length the number of statements
     * @return the candidate
     */
    private Pair<List<EntityStatement>, OIDCClientInformation> candidate(final int length) {
        return new Pair<>(new ArrayList<>(statements.subList(0, length)), null);
    }

    /** The shortest chain wins, and a tie goes to the earlier one. */
    @Test public void testShortestFirstWins() {
        final var chains = List.of(candidate(3), candidate(2), candidate(2));
        trustChainContext.setPolicyCompliantTrustChains(chains);

        Assert.assertSame(strategy.apply(prc), chains.get(1));
    }

    /** A rejected chain is skipped, also when it is the only one; all rejected gives null. */
    @Test public void testRejectedSkipped() {
        final var chains = List.of(candidate(3), candidate(1), candidate(2));
        trustChainContext.setPolicyCompliantTrustChains(chains);
        trustChainContext.setRejectedTrustChains(List.of(new ArrayList<>(statements.subList(0, 1))));
        Assert.assertSame(strategy.apply(prc), chains.get(2));

        trustChainContext.setRejectedTrustChains(List.of(chains.get(0).getFirst(), chains.get(1).getFirst(),
                chains.get(2).getFirst()));
        Assert.assertNull(strategy.apply(prc));

        trustChainContext.setPolicyCompliantTrustChains(List.of(chains.get(1)));
        Assert.assertNull(strategy.apply(prc));
        trustChainContext.setRejectedTrustChains(List.of());
        Assert.assertSame(strategy.apply(prc), chains.get(1));
    }

    /** No compliant chain, or no trust chain context, gives null. */
    @Test public void testNothingToSelect() {
        Assert.assertNull(strategy.apply(prc));
        Assert.assertNull(strategy.apply(new ProfileRequestContext()));
        Assert.assertNull(strategy.apply(null));
    }

}
