/*
 * Stand-in for the OIDC metadata library's MetadataPolicy, which no registry here serves.
 */
package net.shibboleth.oidc.metadata.policy;

import java.util.List;

import javax.annotation.Nullable;

/** The policy operators that apply to one metadata parameter. */
public class MetadataPolicy {

    /** The value operator. */
    @Nullable private Object value;

    /** The add operator. */
    @Nullable private List<Object> add;

    /** The default operator. */
    @Nullable private Object defaultValue;

    /** The one_of operator. */
    @Nullable private List<Object> oneOfValues;

    /** The subset_of operator. */
    @Nullable private List<Object> subsetOfValues;

    /** The superset_of operator. */
    @Nullable private List<Object> supersetOfValues;

    /** The essential operator. */
    @Nullable private Boolean essential;

    /**
     * Get the value operator.
     *
     * @return the value
     */
    @Nullable public Object getValue() {
        return value;
    }

    /**
     * Set the value operator.
     *
     * @param val the value
     */
    public void setValue(@Nullable final Object val) {
        value = val;
    }

    /**
     * Get the add operator.
     *
     * @return the values to add
     */
    @Nullable public List<Object> getAdd() {
        return add;
    }

    /**
     * Set the add operator.
     *
     * @param values the values to add
     */
    public void setAdd(@Nullable final List<Object> values) {
        add = values;
    }

    /**
     * Get the default operator.
     *
     * @return the default value
     */
    @Nullable public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Set the default operator.
     *
     * @param val the default value
     */
    public void setDefaultValue(@Nullable final Object val) {
        defaultValue = val;
    }

    /**
     * Get the one_of operator.
     *
     * @return the allowed values
     */
    @Nullable public List<Object> getOneOfValues() {
        return oneOfValues;
    }

    /**
     * Set the one_of operator.
     *
     * @param values the allowed values
     */
    public void setOneOfValues(@Nullable final List<Object> values) {
        oneOfValues = values;
    }

    /**
     * Get the subset_of operator.
     *
     * @return the allowed values
     */
    @Nullable public List<Object> getSubsetOfValues() {
        return subsetOfValues;
    }

    /**
     * Set the subset_of operator.
     *
     * @param values the allowed values
     */
    public void setSubsetOfValues(@Nullable final List<Object> values) {
        subsetOfValues = values;
    }

    /**
     * Get the superset_of operator.
     *
     * @return the required values
     */
    @Nullable public List<Object> getSupersetOfValues() {
        return supersetOfValues;
    }

    /**
     * Set the superset_of operator.
     *
     * @param values the required values
     */
    public void setSupersetOfValues(@Nullable final List<Object> values) {
        supersetOfValues = values;
    }

    /**
     * Get the essential operator.
     *
     * @return whether the parameter is essential, or null if unset
     */
    @Nullable public Boolean isEssential() {
        return essential;
    }

    /**
     * Set the essential operator.
     *
     * @param flag whether the parameter is essential
     */
    public void setEssential(@Nullable final Boolean flag) {
        essential = flag;
    }

}
