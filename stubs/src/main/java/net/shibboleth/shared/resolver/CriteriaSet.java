/*
 * Stand-in for the shared library's CriteriaSet, which no registry here serves.
 */
package net.shibboleth.shared.resolver;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A set of criteria holding at most one criterion of each class. */
public class CriteriaSet extends AbstractSet<Criterion> {

    /** The criteria by class. */
    @Nonnull private final Map<Class<? extends Criterion>, Criterion> criteria = new LinkedHashMap<>();

    /**
     * Constructor.
     *
     * @param items the criteria; a later one replaces an earlier one of the same class
     */
    public CriteriaSet(@Nonnull final Criterion... items) {
        for (final Criterion item : items) {
            criteria.put(item.getClass(), item);
        }
    }

    /**
     * Get the criterion of a class.
     *
     * @param <T> type of the criterion
     * @param clazz class of the criterion
     * @return the criterion, or null if there is none
     */
    @Nullable public <T extends Criterion> T get(@Nonnull final Class<T> clazz) {
        return clazz.cast(criteria.get(clazz));
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull public Iterator<Criterion> iterator() {
        return criteria.values().iterator();
    }

    /** {@inheritDoc} */
    @Override
    public int size() {
        return criteria.size();
    }

}
