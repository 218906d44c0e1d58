package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.impl;

import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import net.shibboleth.shared.collection.Pair;
import net.shibboleth.shared.logic.Constraint;

import org.opensaml.messaging.context.BaseContext;

/**
 * Context, child of the relying party context, that holds the trust chains located for the relying party:
 * the policy-compliant ones, each with the client information that its merged policy gives, and the rejected ones.
 */
public class RelyingPartyTrustChainContext extends BaseContext {

    /** The policy-compliant trust chains with their client information. */
    @Nonnull private List<Pair<List<EntityStatement>, OIDCClientInformation>> policyCompliantTrustChains =
            new ArrayList<>();

    /** The rejected trust chains. */
    @Nonnull private List<List<EntityStatement>> rejectedTrustChains = new ArrayList<>();

    /**
     * Get the policy-compliant trust chains with their client information.
     *
     * @return the policy-compliant trust chains
     */
    @Nonnull public List<Pair<List<EntityStatement>, OIDCClientInformation>> getPolicyCompliantTrustChains() {
        return policyCompliantTrustChains;
    }

    /**
     * Set the policy-compliant trust chains with their client information.
     *
     * @param chains the policy-compliant trust chains
     */
    public void setPolicyCompliantTrustChains(
            @Nonnull final List<Pair<List<EntityStatement>, OIDCClientInformation>> chains) {
        policyCompliantTrustChains = Constraint.isNotNull(chains, "Policy-compliant trust chains cannot be null");
    }

    /**
     * Get the rejected trust chains.
     *
     * @return the rejected trust chains
     */
    @Nonnull public List<List<EntityStatement>> getRejectedTrustChains() {
        return rejectedTrustChains;
    }

    /**
     * Set the rejected trust chains.
     *
     * @param chains the rejected trust chains
     */
    public void setRejectedTrustChains(@Nonnull final List<List<EntityStatement>> chains) {
        rejectedTrustChains = Constraint.isNotNull(chains, "Rejected trust chains cannot be null");
    }

}
