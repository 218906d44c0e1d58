/*
 * Picks one trust chain for a relying party from the chains that the trust chain context already
 * holds as policy-compliant, skipping any chain listed there as rejected. With several candidates,
 * the earliest of the shortest non-rejected chains wins. With one candidate, it is returned unless
 * rejected. With no candidates, or only rejected ones, the result is null.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.profile.impl.RelyingPartyTrustChainContext;
import net.shibboleth.shared.collection.Pair;
import net.shibboleth.shared.primitive.LoggerFactory;

import org.slf4j.Logger;

/**
 * Default implementation of a strategy that selects the most appropriate Trust Chain if more than one is located.
 * 
 * Currently selects the first policy-compliant Trust Chain, one of the shortest if more than one available, and not
 * previously rejected.
 */
public class DefaultTrustChainSelectionStrategy
        extends AbstractTrustChainContextLookupFunction<Pair<List<EntityStatement>, OIDCClientInformation>> {

    /** Logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(DefaultTrustChainSelectionStrategy.class);

    /** {@inheritDoc}. */
    @Nullable @Override
    public Pair<List<EntityStatement>, OIDCClientInformation> doApply(
            @Nonnull final RelyingPartyTrustChainContext trustChainContext) {

        final List<Pair<List<EntityStatement>, OIDCClientInformation>> policyCompliantChains =
                trustChainContext.getPolicyCompliantTrustChains();
        if (policyCompliantChains == null || policyCompliantChains.isEmpty()) {
            log.debug("No policy compliant chains located");
            return null;
        }

        log.trace("Policy-compatible trust chains: {}", policyCompliantChains.size());

        // With several candidates, the loop scans them in list order and keeps the index of the
        // best non-rejected chain so far, where -1 means none has been found yet.
        if (policyCompliantChains.size() > 1) {
            int shortestIndex = -1;
            for (int i = 0; i < policyCompliantChains.size(); i++) {
                final List<EntityStatement> candidate = policyCompliantChains.get(i).getFirst();
                if (isTrustChainRejected(trustChainContext, candidate)) {
                    continue;
                }
                // The first non-rejected chain sets the choice, and a later chain replaces it only
                // when strictly shorter, so ties keep the earlier chain. For chain sizes 3
                // (rejected), 4, 2, 2 the index goes from -1 to 1 to 2 and stays at 2.
                if (shortestIndex == -1) {
                    shortestIndex = i;
                } else {
                    final List<EntityStatement> shortest = policyCompliantChains.get(shortestIndex).getFirst();
                    if (candidate != null && shortest != null && candidate.size() < shortest.size()) {
                        shortestIndex = i;
                    }
                }
            }
            log.trace("Shortest non-rejected index {}", shortestIndex);
            // An index still at -1 means every candidate was null or rejected, so nothing is
            // selected.
            return shortestIndex == -1 ? null : policyCompliantChains.get(shortestIndex);
        }
        final List<EntityStatement> candidate = policyCompliantChains.get(0).getFirst();
        return isTrustChainRejected(trustChainContext, candidate) ? null : policyCompliantChains.get(0);
    }

    /**
     * A null chain counts as rejected, so it can never be chosen. Otherwise the chain is rejected
     * only if the context's rejected list contains it, judged by list equality, and a missing
     * rejected list rejects nothing.
     */
    private boolean isTrustChainRejected(@Nonnull final RelyingPartyTrustChainContext trustChainContext,
            @Nullable final List<EntityStatement> trustChain) {
        if (trustChain == null) {
            return true;
        } else {
            final List<List<EntityStatement>> rejectedTrustChains = trustChainContext.getRejectedTrustChains();
            return rejectedTrustChains != null && rejectedTrustChains.contains(trustChain);
        }
    }

}
