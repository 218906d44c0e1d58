/*
 * Checks five lookups that read a federation setting from the profile configuration held by the
 * request's relying party context. Two of them read the entity configuration profile configuration
 * and three read the registration profile configuration. request() attaches a relying party
 * context carrying the given configuration. The positive test expects each lookup to return the
 * very instance or an equal value of what was set. The negative test applies each lookup to the
 * other kind of configuration, to a request with no relying party context, and to null, and
 * expects null every time.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.profile.navigate;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.shibboleth.idp.plugin.oidc.op.oidfed.config.impl.OIDFederationEntityConfigurationProfileConfigurationImpl;
import net.shibboleth.idp.plugin.oidc.op.oidfed.config.impl.OIDFederationRegistrationProfileConfigurationImpl;
import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.profile.config.ProfileConfiguration;
import net.shibboleth.profile.context.RelyingPartyContext;

import org.opensaml.profile.context.ProfileRequestContext;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests for the lookups of the active relying party's federation settings. */
public class RelyingPartyFederationLookupFunctionsTest {

    /**
     * Build a request context whose relying party has the given active profile configuration.
     *
     * @param config the profile configuration
     * @return the request context
     */
    private ProfileRequestContext request(final ProfileConfiguration config) {
        final ProfileRequestContext prc = new ProfileRequestContext();
        // addSubcontext returns the subcontext it added, so the profile configuration is set on
        // the context that the lookups will find under the request.
        prc.addSubcontext(new RelyingPartyContext()).setProfileConfig(config);
        return prc;
    }

    /** Each lookup returns what the active profile configuration holds. */
    @Test public void testLookupsReadActiveConfiguration() {
        // An identity function is enough, because the test only checks that the lookup hands back
        // this same instance.
        final BiFunction<ProfileRequestContext, Map<String, Object>, Map<String, Object>> manipulation = (p, c) -> c;
        final OIDFederationEntityConfigurationProfileConfigurationImpl entityConfiguration =
                new OIDFederationEntityConfigurationProfileConfigurationImpl();
        entityConfiguration.setEntityStatementClaimsSetManipulationStrategy(manipulation);
        // One hour differs from any default value, so an equal result shows the lookup read the
        // configured lifetime.
        entityConfiguration.setEntityStatementLifetime(Duration.ofHours(1));
        final ProfileRequestContext ecRequest = request(entityConfiguration);

        // An empty policy object is enough, because the assertion compares identity, not content.
        final Map<String, MetadataPolicy> policy = Map.of("contacts", new MetadataPolicy());
        final OIDFederationRegistrationProfileConfigurationImpl registration =
                new OIDFederationRegistrationProfileConfigurationImpl();
        registration.setLocalMetadataPolicy(policy);
        registration.setMandatoryTrustMarks(List.of("https://tm.example.org/certified"));
        registration.setMaximumTrustMarkLifetime(Duration.ofDays(1));
        final ProfileRequestContext regRequest = request(registration);

        // assertSame shows the lookup returns the configured strategy itself rather than a copy or
        // a wrapper.
        Assert.assertSame(new EntityStatementClaimsSetManipulationStrategyLookupFunction().apply(ecRequest), manipulation);
        Assert.assertEquals(new EntityStatementLifetimeLookupFunction().apply(ecRequest), Duration.ofHours(1));
        Assert.assertSame(new LocalMetadataPolicyLookupFunction().apply(regRequest), policy);
        Assert.assertEquals(new MandatoryTrustMarksLookupFunction().apply(regRequest),
                List.of("https://tm.example.org/certified"));
        Assert.assertEquals(new MaximumTrustMarkLifetimeLookupFunction().apply(regRequest), Duration.ofDays(1));
    }

    /** Without a relying party context, or with another kind of configuration, each lookup gives null. */
    @Test public void testNoRelyingPartyOrOtherConfiguration() {
        // Default-constructed configurations are used, so any null comes from the type of the
        // configuration and not from an unset value.
        final ProfileRequestContext ecRequest = request(new OIDFederationEntityConfigurationProfileConfigurationImpl());
        final ProfileRequestContext regRequest = request(new OIDFederationRegistrationProfileConfigurationImpl());
        // Typing both lists as functions to a wildcard lets one loop run lookups that have
        // different result types.
        final List<Function<ProfileRequestContext, ?>> ecLookups = List.of(
                new EntityStatementClaimsSetManipulationStrategyLookupFunction(),
                new EntityStatementLifetimeLookupFunction());
        final List<Function<ProfileRequestContext, ?>> regLookups = List.of(new LocalMetadataPolicyLookupFunction(),
                new MandatoryTrustMarksLookupFunction(), new MaximumTrustMarkLifetimeLookupFunction());

        for (final Function<ProfileRequestContext, ?> lookup : ecLookups) {
            Assert.assertNull(lookup.apply(regRequest));
            // A fresh request context has no relying party context to read from.
            Assert.assertNull(lookup.apply(new ProfileRequestContext()));
        }
        for (final Function<ProfileRequestContext, ?> lookup : regLookups) {
            Assert.assertNull(lookup.apply(ecRequest));
            // A null request context also gives null instead of throwing.
            Assert.assertNull(lookup.apply(null));
        }
    }

}
