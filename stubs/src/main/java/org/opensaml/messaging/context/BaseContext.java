/*
 * Stand-in for OpenSAML's BaseContext, which no registry here serves.
 */
package org.opensaml.messaging.context;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A context that holds child contexts, one of each class. */
public abstract class BaseContext {

    /** The child contexts by class. */
    @Nonnull private final Map<Class<? extends BaseContext>, BaseContext> subcontexts = new LinkedHashMap<>();

    /**
     * Get the child context of a class.
     *
     * @param <T> type of the child
     * @param clazz class of the child
     * @return the child, or null if there is none
     */
    @Nullable public <T extends BaseContext> T getSubcontext(@Nonnull final Class<T> clazz) {
        return clazz.cast(subcontexts.get(clazz));
    }

    /**
     * Add a child context, replacing any of the same class.
     *
     * @param <T> type of the child
     * @param subcontext the child
     * @return the child
     */
    @Nonnull public <T extends BaseContext> T addSubcontext(@Nonnull final T subcontext) {
        subcontexts.put(subcontext.getClass(), subcontext);
        return subcontext;
    }

}
