/*
 * Runs a small federation end to end with freshly generated keys and prints each result. It signs
 * three entity statements (the leaf's self-signed entity configuration, the trust anchor's
 * subordinate statement about the leaf, and the anchor's own configuration) and parses them,
 * checking the two configurations' signatures. It then serves the leaf's configuration response
 * through an in-memory cache and picks from a one-candidate trust chain list. Last, it merges the
 * chain's relying-party policies with a local policy. Every component is configured through
 * setters, given an ID and initialized before it is applied.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.example;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.sdk.federation.config.FederationEntityConfigurationSuccessResponse;
import com.nimbusds.openid.connect.sdk.federation.entities.EntityStatement;
import com.nimbusds.openid.connect.sdk.rp.OIDCClientInformation;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.config.impl.OIDFederationRegistrationProfileConfigurationImpl;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.EntityStatementKeysTrustEngine;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.ResponseContainerExpirationCriterion;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local.DefaultEntityConfigurationResponseFetchingStrategy;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local.DefaultEntityStatementSignatureValidationFilterStrategy;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local.DefaultNimbusResponseContainerExpirationTimeStrategy;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local.NimbusResponseContainer;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local.NimbusResponseCriterion;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl.EntityConfigurationImpl;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.impl.SubordinateStatementImpl;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy.FederationMetadataPolicyDeserializer;
import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy.impl.DefaultFederationMetadataPolicyMergingStrategy;
import net.shibboleth.idp.plugin.oidc.op.oidfed.profile.impl.RelyingPartyTrustChainContext;
import net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate.DefaultTrustChainMetadataPolicyMergingStrategy;
import net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate.DefaultTrustChainSelectionStrategy;
import net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate.LocalMetadataPolicyLookupFunction;
import net.shibboleth.oidc.metadata.cache.ExpirationTimeContext;
import net.shibboleth.oidc.metadata.cache.impl.InMemoryMetadataCache;
import net.shibboleth.oidc.metadata.filter.MetadataFilterContext;
import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.shared.collection.Pair;
import net.shibboleth.shared.resolver.CriteriaSet;

import org.opensaml.profile.context.ProfileRequestContext;

/**
 * Plays the host's part for the federation parts: signs a leaf's entity configuration and a trust anchor's
 * statements, parses and checks them, serves the leaf's entity configuration through a metadata cache, then selects
 * the trust chain and merges its metadata policies with the local one.
 */
public final class FederationExample {

    /** The entity type whose policies are merged. */
    @Nonnull private static final String RP = "openid_relying_party";

    /** The trust anchor's entity ID. */
    @Nonnull private static final String ANCHOR_ID = "https://ta.example.org";

    /** Constructor. */
    private FederationExample() {
    }

    /**
     * Run the example.
     *
     * @param args the leaf's entity ID, optional
     * @throws Exception if a step fails
     */
    public static void main(final String[] args) throws Exception {
        // The leaf's entity ID comes from the first argument; with no arguments it falls back to
        // the example RP.
        final String leafId = args.length > 0 ? args[0] : "https://rp.example.org";
        // The deserializer reads MetadataPolicy values by their federation operator names. Plain
        // bean binding would look for names such as defaultValue or subsetOfValues, not default or
        // subset_of.
        final SimpleModule module = new SimpleModule();
        module.addDeserializer(MetadataPolicy.class, new FederationMetadataPolicyDeserializer());
        final ObjectMapper objectMapper = new ObjectMapper().registerModule(module);

        // 1. Keys, and the three signed statements.
        final RSAKey anchorKey = new RSAKeyGenerator(2048).keyID("ta-1").generate();
        // Both keys are 2048-bit RSA, and their key IDs go into each signed header so a verifier
        // can pick the matching key from a jwks claim.
        final RSAKey leafKey = new RSAKeyGenerator(2048).keyID("rp-1").generate();
        // Issuer and subject are both the leaf, so the statement is self-signed with the leaf key
        // it publishes. Its authority hint names the anchor as the next link up.
        final SignedJWT leafConfiguration = sign(leafKey, claims(leafId, leafId, leafKey)
                .claim("authority_hints", List.of(ANCHOR_ID))
                .claim("metadata", Map.of(RP, Map.of("client_name", "Example RP",
                        "redirect_uris", List.of(leafId + "/cb"), "grant_types", List.of("authorization_code"))))
                .build());
        // Signed with the anchor key but carrying the leaf's public key, so the anchor vouches for
        // that key. Its policy limits grant_types to authorization_code and refresh_token and adds
        // a contact.
        final SignedJWT subordinateStatement = sign(anchorKey, claims(ANCHOR_ID, leafId, leafKey)
                .claim("metadata_policy", Map.of(RP, Map.of(
                        "grant_types", Map.of("subset_of", List.of("authorization_code", "refresh_token")),
                        "contacts", Map.of("add", List.of("ops@ta.example.org")))))
                .build());
        // The anchor's self-signed configuration ends the chain; it publishes only
        // federation_entity metadata.
        final SignedJWT anchorConfiguration = sign(anchorKey, claims(ANCHOR_ID, ANCHOR_ID, anchorKey)
                .claim("metadata", Map.of("federation_entity", Map.of("organization_name", "Example Federation")))
                .build());

        // 2. Parse them and check the entity configurations' signatures.
        final DefaultEntityStatementSignatureValidationFilterStrategy signatureFilter =
                new DefaultEntityStatementSignatureValidationFilterStrategy();
        // The ID is set before initialize, as the component lifecycle requires.
        signatureFilter.setId("signatureFilter");
        signatureFilter.setTrustEngine(new EntityStatementKeysTrustEngine());
        signatureFilter.initialize();
        // Only the two entity configurations go through this filter; the subordinate statement is
        // parsed but its signature is not checked here.
        for (final SignedJWT jwt : List.of(leafConfiguration, anchorConfiguration)) {
            final EntityConfigurationImpl parsed = EntityConfigurationImpl.parse(jwt, objectMapper);
            System.out.println("Entity configuration of " + parsed.getSubject() + ": signature "
                    + (signatureFilter.apply(parsed, new MetadataFilterContext()) != null ? "valid" : "INVALID"));
        }
        // Parsing with the same mapper lets the metadata_policy claim be read through the
        // registered policy deserializer.
        final SubordinateStatementImpl parsedStatement = SubordinateStatementImpl.parse(subordinateStatement, objectMapper);
        System.out.println("Subordinate statement: " + parsedStatement.getIssuer() + " about "
                + parsedStatement.getSubject());

        // 3. Serve the leaf's entity configuration response through the metadata cache.
        final EntityStatement leaf = EntityStatement.parse(leafConfiguration);
        // Serves as the cache's fetch function, so it runs only on a cache miss.
        final DefaultEntityConfigurationResponseFetchingStrategy fetchingStrategy =
                new DefaultEntityConfigurationResponseFetchingStrategy();
        fetchingStrategy.setId("fetchingStrategy");
        fetchingStrategy.initialize();
        final DefaultNimbusResponseContainerExpirationTimeStrategy expirationStrategy =
                new DefaultNimbusResponseContainerExpirationTimeStrategy();
        // The same cap goes both to the cache and to the direct expiration call below, so the two
        // see the same bound.
        final Duration maxCacheDuration = Duration.ofHours(1);
        final InMemoryMetadataCache<NimbusResponseContainer> cache =
                new InMemoryMetadataCache<>(fetchingStrategy, expirationStrategy, maxCacheDuration);
        // Taken once so the cache criterion and the printed expiration are computed from one
        // instant.
        final Instant now = Instant.now();
        // The cache is new and empty, so this call always misses and runs the fetching strategy.
        // The result holds one container, or none if the fetch gave null.
        final List<NimbusResponseContainer> served = cache.get(new CriteriaSet(
                new NimbusResponseCriterion(new FederationEntityConfigurationSuccessResponse(leaf)),
                new ResponseContainerExpirationCriterion(now.plus(Duration.ofMinutes(30)))));
        // Calls the expiration strategy again with this run's instant. The cache itself keeps the
        // earlier of that result and one hour from its own fetch instant. With exp about ten
        // minutes out, the hour cap only matters if the strategy returns a later instant.
        System.out.println("Cached entity configuration response of " + leafId + " expires at " + expirationStrategy
                .apply(new ExpirationTimeContext<>(served.get(0), now, maxCacheDuration)) + " (container: "
                + served.get(0).getExpirationInstant() + ", exp: " + leaf.getClaimsSet().getExpirationTime().toInstant()
                + ")");

        // 4. Select the trust chain and merge its policies with the local one.
        final OIDFederationRegistrationProfileConfigurationImpl registration =
                new OIDFederationRegistrationProfileConfigurationImpl();
        // Local policy adds an OP contact and defaults token_endpoint_auth_method to
        // private_key_jwt; it is merged with the chain's policy further down.
        registration.setLocalMetadataPolicy(objectMapper.readValue(
                "{\"contacts\": {\"add\": [\"federation@op.example.org\"]},"
                + " \"token_endpoint_auth_method\": {\"default\": \"private_key_jwt\"}}",
                new TypeReference<Map<String, MetadataPolicy>>() {}));
        // Hangs the registration configuration on a RelyingPartyContext child so that lookups
        // through that child can reach it.
        final ProfileRequestContext prc = new ProfileRequestContext();
        final RelyingPartyContext rpc = prc.addSubcontext(new RelyingPartyContext());
        rpc.setProfileConfig(registration);
        // Order runs from leaf to anchor: leaf configuration, anchor's statement about the leaf,
        // anchor configuration.
        final List<EntityStatement> chain = List.of(leaf, EntityStatement.parse(subordinateStatement),
                EntityStatement.parse(anchorConfiguration));
        // The client information half is null because no registration has been made in this
        // example.
        final Pair<List<EntityStatement>, OIDCClientInformation> candidate = new Pair<>(chain, null);
        // Only one candidate is offered, so selection has a single chain to choose from.
        rpc.addSubcontext(new RelyingPartyTrustChainContext()).setPolicyCompliantTrustChains(List.of(candidate));

        final Pair<List<EntityStatement>, OIDCClientInformation> selected =
                new DefaultTrustChainSelectionStrategy().apply(prc);
        // Prints issuer and subject per link, giving leaf->leaf, anchor->leaf, anchor->anchor for
        // the default IDs.
        System.out.println("Selected trust chain: " + selected.getFirst().stream()
                .map(statement -> statement.getClaimsSet().getIssuer() + " -> " + statement.getClaimsSet().getSubject())
                .toList());

        final DefaultFederationMetadataPolicyMergingStrategy merger = new DefaultFederationMetadataPolicyMergingStrategy();
        merger.setId("policyMerger");
        merger.initialize();
        // Reads the local policy from the request context built above.
        final LocalMetadataPolicyLookupFunction localPolicyLookup = new LocalMetadataPolicyLookupFunction();
        final DefaultTrustChainMetadataPolicyMergingStrategy chainMerger = new DefaultTrustChainMetadataPolicyMergingStrategy();
        chainMerger.setId("chainPolicyMerger");
        chainMerger.setMetadataPolicyMergingStrategy(merger);
        // The chain argument is ignored; the same local policy applies to every chain.
        chainMerger.setLocalMetadataPolicyStrategy(trustChain -> localPolicyLookup.apply(prc));
        chainMerger.setObjectMapper(objectMapper);
        chainMerger.initialize();
        final Map<String, Map<String, Object>> merged = new LinkedHashMap<>();
        // Each merged policy is turned into a map of federation operator names so the JSON output
        // uses those names. Insertion order follows the merger's result.
        chainMerger.apply(selected.getFirst(), RP).forEach((name, policy) -> merged.put(name, operators(policy)));
        System.out.println("Merged " + RP + " metadata policy: " + objectMapper.writeValueAsString(merged));
    }

    /**
     * Claims of an entity statement that carries the subject's public key.
     *
     * @param iss the issuer
     * @param sub the subject
     * @param subjectKey the subject's key
     * @return the claims builder
     */
    @Nonnull private static JWTClaimsSet.Builder claims(@Nonnull final String iss, @Nonnull final String sub,
            @Nonnull final RSAKey subjectKey) {
        // The statement is issued now and expires ten minutes later. Only the public half of the
        // subject key is published. The builder is returned unbuilt so callers can add their own
        // claims first.
        return new JWTClaimsSet.Builder()
                .issuer(iss)
                .subject(sub)
                .issueTime(new Date())
                .expirationTime(Date.from(Instant.now().plus(Duration.ofMinutes(10))))
                .claim("jwks", new JWKSet(subjectKey.toPublicJWK()).toJSONObject());
    }

    /**
     * Sign an entity statement.
     *
     * @param key the signing key
     * @param claims the claims
     * @return the signed statement
     * @throws Exception if signing fails
     */
    @Nonnull private static SignedJWT sign(@Nonnull final RSAKey key, @Nonnull final JWTClaimsSet claims)
            throws Exception {
        // RS256 with the entity-statement+jwt type and the signing key's ID in the header.
        final SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256)
                .type(new JOSEObjectType("entity-statement+jwt")).keyID(key.getKeyID()).build(), claims);
        // Signing changes this JWT's state in place, so the same object is returned already
        // signed.
        jwt.sign(new RSASSASigner(key));
        return jwt;
    }

    /**
     * The operators a policy sets, by their federation names.
     *
     * @param policy the policy
     * @return the operators
     */
    @Nonnull private static Map<String, Object> operators(@Nonnull final MetadataPolicy policy) {
        // Keeps operators in a fixed order for readable output.
        final Map<String, Object> operators = new LinkedHashMap<>();
        operators.put("value", policy.getValue());
        operators.put("add", policy.getAdd());
        operators.put("default", policy.getDefaultValue());
        operators.put("one_of", policy.getOneOfValues());
        operators.put("subset_of", policy.getSubsetOfValues());
        operators.put("superset_of", policy.getSupersetOfValues());
        // essential is a Boolean, so it stays null, and is dropped below, when the policy leaves
        // it unset.
        operators.put("essential", policy.isEssential());
        // Unset operators are removed, so a policy with only subset_of prints as a single
        // subset_of entry.
        operators.values().removeIf(value -> value == null);
        return operators;
    }

}
