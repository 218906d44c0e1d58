package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.profile.impl.RelyingPartyTrustChainContext;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.profile.context.navigate.AbstractRelyingPartyLookupFunction;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Base for functions that look up data from the {@link RelyingPartyTrustChainContext}, the child of the
 * {@link RelyingPartyContext} under the {@link ProfileRequestContext}.
 *
 * @param <T> type of the data
 */
public abstract class AbstractTrustChainContextLookupFunction<T> extends AbstractRelyingPartyLookupFunction<T> {

    /** {@inheritDoc} */
    @Override
    @Nullable public T apply(@Nullable final ProfileRequestContext input) {
        final RelyingPartyContext rpc = getRelyingPartyContextLookupStrategy().apply(input);
        final RelyingPartyTrustChainContext trustChainContext =
                rpc == null ? null : rpc.getSubcontext(RelyingPartyTrustChainContext.class);
        return trustChainContext == null ? null : doApply(trustChainContext);
    }

    /**
     * Look up the data from the trust chain context.
     *
     * @param trustChainContext the trust chain context
     * @return the data
     */
    @Nullable protected abstract T doApply(@Nonnull final RelyingPartyTrustChainContext trustChainContext);

}
