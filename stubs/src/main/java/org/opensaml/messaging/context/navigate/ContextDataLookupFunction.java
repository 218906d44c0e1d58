/*
 * Stand-in for OpenSAML's ContextDataLookupFunction, which no registry here serves.
 */
package org.opensaml.messaging.context.navigate;

import java.util.function.Function;

import org.opensaml.messaging.context.BaseContext;

/**
 * A function that looks up data from a context.
 *
 * @param <F> type of the context
 * @param <T> type of the data
 */
public interface ContextDataLookupFunction<F extends BaseContext, T> extends Function<F, T> {

}
