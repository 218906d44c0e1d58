/*
 * Stand-in for the shared library's Pair, which no registry here serves.
 */
package net.shibboleth.shared.collection;

import javax.annotation.Nullable;

/**
 * Two values held together.
 *
 * @param <T1> type of the first value
 * @param <T2> type of the second value
 */
public class Pair<T1, T2> {

    /** The first value. */
    @Nullable private final T1 first;

    /** The second value. */
    @Nullable private final T2 second;

    /**
     * Constructor.
     *
     * @param firstValue the first value
     * @param secondValue the second value
     */
    public Pair(@Nullable final T1 firstValue, @Nullable final T2 secondValue) {
        first = firstValue;
        second = secondValue;
    }

    /**
     * Get the first value.
     *
     * @return the first value
     */
    @Nullable public T1 getFirst() {
        return first;
    }

    /**
     * Get the second value.
     *
     * @return the second value
     */
    @Nullable public T2 getSecond() {
        return second;
    }

}
