package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.shared.collection.Pair;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.primitive.LoggerFactory;

import org.slf4j.Logger;

/**
 * Merges the metadata policy of a superior (the first map) with that of a subordinate (the second map), parameter
 * by parameter, following the OpenID Federation policy merging rules.
 * 
 * The result is the merged map with {@link Boolean#TRUE}, or null with {@link Boolean#FALSE} when the policies
 * cannot be merged.
 */
public class DefaultFederationMetadataPolicyMergingStrategy extends AbstractIdentifiableInitializableComponent
        implements BiFunction<Map<String, MetadataPolicy>, Map<String, MetadataPolicy>,
            Pair<Map<String, MetadataPolicy>, Boolean>> {

    /** Logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(DefaultFederationMetadataPolicyMergingStrategy.class);

    /** {@inheritDoc} */
    @Override
    @Nonnull public Pair<Map<String, MetadataPolicy>, Boolean> apply(@Nullable final Map<String, MetadataPolicy> superior,
            @Nullable final Map<String, MetadataPolicy> subordinate) {
        checkComponentActive();

        final Map<String, MetadataPolicy> merged = new LinkedHashMap<>();
        if (superior != null) {
            merged.putAll(superior);
        }
        if (subordinate != null) {
            for (final Map.Entry<String, MetadataPolicy> entry : subordinate.entrySet()) {
                final MetadataPolicy first = merged.get(entry.getKey());
                if (first == null || entry.getValue() == null) {
                    merged.putIfAbsent(entry.getKey(), entry.getValue());
                    continue;
                }
                final MetadataPolicy policy = mergePolicy(first, entry.getValue());
                if (policy == null || !isConsistent(policy)) {
                    log.warn("Could not merge the metadata policies of parameter {}", entry.getKey());
                    return new Pair<>(null, Boolean.FALSE);
                }
                merged.put(entry.getKey(), policy);
            }
        }
        return new Pair<>(merged, Boolean.TRUE);
    }

    /**
     * Merge the operators of two policies of the same parameter.
     *
     * @param first the superior's policy
     * @param second the subordinate's policy
     * @return the merged policy, or null if an operator cannot be merged
     */
    @Nullable protected MetadataPolicy mergePolicy(@Nonnull final MetadataPolicy first,
            @Nonnull final MetadataPolicy second) {
        if (!canMerge(first.getValue(), second.getValue())
                || !canMerge(first.getDefaultValue(), second.getDefaultValue())) {
            return null;
        }
        final MetadataPolicy result = new MetadataPolicy();
        result.setValue(first.getValue() != null ? first.getValue() : second.getValue());
        result.setDefaultValue(first.getDefaultValue() != null ? first.getDefaultValue() : second.getDefaultValue());
        result.setAdd(union(first.getAdd(), second.getAdd()));
        result.setSupersetOfValues(union(first.getSupersetOfValues(), second.getSupersetOfValues()));
        result.setSubsetOfValues(intersection(first.getSubsetOfValues(), second.getSubsetOfValues()));
        result.setOneOfValues(intersection(first.getOneOfValues(), second.getOneOfValues()));
        if (result.getOneOfValues() != null && result.getOneOfValues().isEmpty()) {
            return null;
        }
        if (Boolean.TRUE.equals(first.isEssential()) || Boolean.TRUE.equals(second.isEssential())) {
            result.setEssential(Boolean.TRUE);
        } else if (first.isEssential() != null || second.isEssential() != null) {
            result.setEssential(Boolean.FALSE);
        }
        return result;
    }

    /**
     * Check that the operators of a merged policy can stand together.
     *
     * @param policy the merged policy
     * @return whether the operators are consistent
     */
    protected boolean isConsistent(@Nonnull final MetadataPolicy policy) {
        final List<Object> oneOf = policy.getOneOfValues();
        final List<Object> subsetOf = policy.getSubsetOfValues();
        final List<Object> supersetOf = policy.getSupersetOfValues();
        final List<Object> add = policy.getAdd();
        if (oneOf != null && (add != null || subsetOf != null || supersetOf != null)) {
            return false;
        }
        if (policy.getValue() != null) {
            final List<?> values = policy.getValue() instanceof List<?> list ? list : List.of(policy.getValue());
            if (oneOf != null && !oneOf.contains(policy.getValue())
                    || subsetOf != null && !subsetOf.containsAll(values)
                    || supersetOf != null && !values.containsAll(supersetOf)
                    || add != null && !values.containsAll(add)) {
                return false;
            }
        }
        return subsetOf == null || (add == null || subsetOf.containsAll(add))
                && (supersetOf == null || subsetOf.containsAll(supersetOf));
    }

    /**
     * Whether two values of the same operator can be merged: they can unless both are set and differ.
     *
     * @param first the superior's value
     * @param second the subordinate's value
     * @return whether the values can be merged
     */
    private boolean canMerge(@Nullable final Object first, @Nullable final Object second) {
        return first == null || second == null || Objects.equals(first, second);
    }

    /**
     * The union of two lists of values, either of which may be unset.
     *
     * @param first the first values
     * @param second the second values
     * @return the union, or null if both are unset
     */
    @Nullable private List<Object> union(@Nullable final List<Object> first, @Nullable final List<Object> second) {
        if (first == null || second == null) {
            return first != null ? first : second;
        }
        final LinkedHashSet<Object> result = new LinkedHashSet<>(first);
        result.addAll(second);
        return new ArrayList<>(result);
    }

    /**
     * The intersection of two lists of values, either of which may be unset.
     *
     * @param first the first values
     * @param second the second values
     * @return the intersection, or null if both are unset
     */
    @Nullable private List<Object> intersection(@Nullable final List<Object> first,
            @Nullable final List<Object> second) {
        if (first == null || second == null) {
            return first != null ? first : second;
        }
        final List<Object> result = new ArrayList<>(first);
        result.retainAll(second);
        return result;
    }

}
