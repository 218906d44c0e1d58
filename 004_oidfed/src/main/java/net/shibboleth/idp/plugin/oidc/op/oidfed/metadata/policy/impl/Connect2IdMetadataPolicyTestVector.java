/*
 * Holds one test vector as Jackson binds it from the JSON array, with each field mapped to a short
 * JSON key such as "n", "TA" or "INT". The policy and value maps are keyed by metadata parameter
 * name.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy.impl;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

import net.shibboleth.oidc.metadata.policy.MetadataPolicy;

public class Connect2IdMetadataPolicyTestVector {

    @JsonProperty("n")
    private Integer testVectorNumber;

    @JsonProperty("combination")
    private List<String> combination;

    @JsonProperty("TA")
    private Map<String, MetadataPolicy> trustAnchor;

    @JsonProperty("INT")
    private Map<String, MetadataPolicy> intermediate;

    @JsonProperty("merged")
    private Map<String, MetadataPolicy> merged;

    /**
     * Expected parameter values after enforcement; a parameter that is absent here is expected to
     * be removed.
     */
    @JsonProperty("resolved")
    private Map<String, Object> resolved;

    @JsonProperty("metadata")
    private Map<String, Object> metadata;

    /**
     * Expected failure code; the test accepts only "invalid_policy" for a merge failure and
     * "invalid_metadata" for an enforcement failure.
     */
    @JsonProperty("error")
    private String error;

    @JsonProperty("error_description")
    private String errorDescription;

    public final Map<String, MetadataPolicy> getTrustAnchor() { return trustAnchor; }

    public final Map<String, MetadataPolicy> getIntermediate() { return intermediate; }

    public final Map<String, MetadataPolicy> getMerged() { return merged; }

    public final Map<String, Object> getResolved() { return resolved; }

    public final Integer getTestVectorNumber() { return testVectorNumber; }

    public List<String> getCombination() {
        return combination;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

}
