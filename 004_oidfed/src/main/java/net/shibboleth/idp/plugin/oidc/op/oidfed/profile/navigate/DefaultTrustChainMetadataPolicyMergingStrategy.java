package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.shared.annotation.constraint.NonnullAfterInit;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.collection.Pair;
import net.shibboleth.shared.component.AbstractIdentifiableInitializableComponent;
import net.shibboleth.shared.component.ComponentInitializationException;
import net.shibboleth.shared.logic.Constraint;
import net.shibboleth.shared.logic.ConstraintViolationException;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.primitive.StringSupport;

import org.slf4j.Logger;

/**
 * A default implementation of a strategy that merges OpenID Federation metadata policies
 * in the Trust Chain as well as the Metadata Policy obtained from an internal source (i.e.
 * CLI configuration, IdP configuration, etc.).
 * 
 */
public class DefaultTrustChainMetadataPolicyMergingStrategy extends AbstractIdentifiableInitializableComponent
        implements BiFunction<List<EntityStatement>, String, Map<String, MetadataPolicy>> {

    /** Logger. */
    @Nonnull private Logger log = LoggerFactory.getLogger(DefaultTrustChainMetadataPolicyMergingStrategy.class);

    /** The Metadata Policy Merging strategy to use. */
    @NonnullAfterInit private BiFunction<Map<String, MetadataPolicy>, Map<String, MetadataPolicy>, Pair<Map<String, MetadataPolicy>, Boolean>> metadataPolicyMergingStrategy;

    /** Function that returns the local metadata policy fetched from an internal source (i.e. CLI configuration, IdP configuration, etc.). */
    @NonnullAfterInit private Function<List<EntityStatement>, Map<String, MetadataPolicy>> localMetadataPolicyStrategy;

    /** {@link ObjectMapper} to use. */
    @NonnullAfterInit private ObjectMapper objectMapper;

    /**
     * Set the strategy used to merge OpenID Federation metadata policies in the Trust Chain.
     */
    public void setMetadataPolicyMergingStrategy(
            @Nonnull final BiFunction<Map<String, MetadataPolicy>, Map<String, MetadataPolicy>, Pair<Map<String, MetadataPolicy>, Boolean>> strategy) {
        // Setters are only allowed before initialization; later calls throw.
        checkSetterPreconditions();
        metadataPolicyMergingStrategy =
                Constraint.isNotNull(strategy, "Metadata policy merging strategy cannot be null");
    }

    /**
     * Set the strategy used to fetch the local Metadata Policy from an internal source (i.e. CLI configuration, IdP configuration, etc.).
     */
    public void setLocalMetadataPolicyStrategy(@Nonnull final Function<List<EntityStatement>, Map<String, MetadataPolicy>> strategy) {
        checkSetterPreconditions();
        localMetadataPolicyStrategy =
                Constraint.isNotNull(strategy, "Local metadata policy strategy cannot be null");
    }

    /**
     * Set the {@link ObjectMapper} to use.
     */
    public void setObjectMapper(@Nonnull final ObjectMapper mapper) {
        checkSetterPreconditions();
        objectMapper = Constraint.isNotNull(mapper, "Object mapper cannot be null");
    }

    /** {@inheritDoc}. */
    @Override protected void doInitialize() throws ComponentInitializationException {
        super.doInitialize();

        // All three collaborators are required, so a missing one fails at initialization instead
        // of during apply.
        if (metadataPolicyMergingStrategy == null) {
            throw new ComponentInitializationException("Metadata policy merging strategy cannot be null");
        }
        if (localMetadataPolicyStrategy == null) {
            throw new ComponentInitializationException("Local metadata policy strategy cannot be null");
        }
        if (objectMapper == null) {
            throw new ComponentInitializationException("Object mapper cannot be null");
        }
    }

    @Override
    @Nonnull public Map<String, MetadataPolicy> apply(@Nullable final List<EntityStatement> trustChain, @Nullable final String entityType)
            throws ConstraintViolationException {

        // Throws unless the component has been initialized and not destroyed.
        checkComponentActive();

        // A null or empty chain returns an empty map without consulting the local policy strategy.
        if (trustChain == null || trustChain.isEmpty()) {
            return CollectionSupport.emptyMap();
        }

        Map<String, MetadataPolicy> result = new HashMap<>();

        // Walks the chain from the last statement back to the first, so each earlier statement's
        // policy is merged on top of what the later ones produced. For a chain of three statements
        // the indexes visited are 2, 1, 0.
        for (int i = trustChain.size(); i > 0; i--) {
            EntityStatement entityStatement = trustChain.get(i -1);
            Map<String, Object> policy = entityStatement.getClaimsSet().getMetadataPolicyJSONObject();
            // Statements without a metadata_policy contribute nothing. A blank entity type skips
            // every statement, so only the local policy below gets merged.
            if (policy == null || policy.isEmpty() || StringSupport.trimOrNull(entityType) == null) {
                continue;
            }
            try {
                // The trimOrNull check above already proved entityType non-blank, so it cannot be
                // null here.
                assert entityType != null;
                // A refused merge at any step aborts the whole chain; no partially merged map is
                // returned.
                result.putAll(mergePolicies(result, parseMetadataPolicy(entityStatement, entityType)));
            } catch (ConstraintViolationException e) {
                throw new ConstraintViolationException("Could not merge federation metadata policies");
            }
        }

        // The local metadata policy is merged after all the trust chain policies.
        try {
            // The local policy is always merged last, even if no chain statement had a policy. In
            // that case it is merged against an empty map. The local strategy receives the full
            // chain.
            result.putAll(mergePolicies(result, localMetadataPolicyStrategy.apply(trustChain)));
        } catch (ConstraintViolationException e) {
            throw new ConstraintViolationException("Could not merge local metadata policy in the federation policy");
        }
        return result;
    }

    /**
     * Merges the two {@link MetadataPolicy} maps together.
     * 
     * @param first the first {@link MetadataPolicy} map
     * @param second the second {@link MetadataPolicy} map
     * @return the merged {@link MetadataPolicy} map
     * @throws ConstraintViolationException if the policy processing rules prevent merging
     */
    @Nonnull protected Map<String, MetadataPolicy> mergePolicies(@Nullable final Map<String, MetadataPolicy> first,
            @Nullable final Map<String, MetadataPolicy> second) throws ConstraintViolationException {
        // The merging strategy reports success in the pair's second element. A null pair, or
        // anything other than TRUE, is treated as a failed merge.
        final Pair<Map<String, MetadataPolicy>, Boolean> result =
                metadataPolicyMergingStrategy.apply(first, second);
        if (result == null || !Boolean.TRUE.equals(result.getSecond())) {
            throw new ConstraintViolationException("Merge failed");
        }
        final Map<String, MetadataPolicy> mergedMap = result.getFirst();
        // A successful merge with a null map becomes an empty map, so callers can always putAll
        // the result.
        return mergedMap == null ? CollectionSupport.emptyMap() : mergedMap;
    }

    /**
     * Parses the Metadata Policy, belonging to the specified entity type, from an OIDC Federation {@link EntityStatement}.
     * 
     * @param entityStatement the {@link EntityStatement} to parse
     * @param entityType the entity type
     * @return the parsed Metadata Policy, or null if it was not found
     * @throws ConstraintViolationException if the Metadata Policy could not be parsed
     */
    @Nullable protected Map<String, MetadataPolicy> parseMetadataPolicy(@Nonnull final EntityStatement entityStatement,
            @Nonnull final String entityType) throws ConstraintViolationException {

        // Reads the raw metadata_policy claim and relies on its toString() yielding JSON text that
        // Jackson can read back into typed policies.
        Object metadataPolicyClaim = entityStatement.getClaimsSet().getClaim("metadata_policy");
        if (metadataPolicyClaim == null) {
            return null;
        }

        JavaType stringType = objectMapper.constructType(String.class);
        JavaType metadataPolicyType = objectMapper.constructType(MetadataPolicy.class);
        MapType metadataPolicyMapType = objectMapper.getTypeFactory().constructMapType(Map.class, stringType, metadataPolicyType);
        // The target type is Map<String, Map<String, MetadataPolicy>>. The outer key is the entity
        // type and the inner key is the metadata parameter, e.g. openid_relying_party ->
        // redirect_uris -> policy.
        MapType metadataPolicyByEntityTypeMapType = objectMapper.getTypeFactory().constructMapType(Map.class, stringType, metadataPolicyMapType);
        try {
            final Map<String, Map<String, MetadataPolicy>> result = objectMapper.readValue(
                    metadataPolicyClaim.toString(),
                    metadataPolicyByEntityTypeMapType);
            // Yields null when the statement has no policy for this entity type.
            return result == null ? null : result.get(entityType);
        } catch (JsonProcessingException e) {
            // A parse failure fails the merge, so no superior's constraints are silently dropped.
            log.warn("Could not parse metadata policy from the trust chain", e);
            throw new ConstraintViolationException("Could not parse metadata policy");
        }
    }
}
