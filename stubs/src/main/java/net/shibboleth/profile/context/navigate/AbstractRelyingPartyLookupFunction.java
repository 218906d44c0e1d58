/*
 * Stand-in for the profile library's AbstractRelyingPartyLookupFunction, which no registry here serves.
 */
package net.shibboleth.profile.context.navigate;

import java.util.function.Function;

import javax.annotation.Nonnull;

import net.shibboleth.profile.context.RelyingPartyContext;

import org.opensaml.messaging.context.navigate.ContextDataLookupFunction;
import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Base for functions that look up data through the {@link RelyingPartyContext} child of the
 * {@link ProfileRequestContext}.
 *
 * @param <T> type of the data
 */
public abstract class AbstractRelyingPartyLookupFunction<T> implements ContextDataLookupFunction<ProfileRequestContext, T> {

    /** Strategy that finds the relying party context. */
    @Nonnull private final Function<ProfileRequestContext, RelyingPartyContext> relyingPartyContextLookupStrategy =
            input -> input == null ? null : input.getSubcontext(RelyingPartyContext.class);

    /**
     * Get the strategy that finds the relying party context.
     *
     * @return the strategy
     */
    @Nonnull public Function<ProfileRequestContext, RelyingPartyContext> getRelyingPartyContextLookupStrategy() {
        return relyingPartyContextLookupStrategy;
    }

}
