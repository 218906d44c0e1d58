package net.shibboleth.idp.plugin.authn.test.flow.mock;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.testng.Assert;
import org.testng.annotations.Test;

/** Tests for {@link IdPPropertyConfigurer}. */
public class IdPPropertyConfigurerTest {

    /** A %{name} placeholder in a bean's value is resolved from the context's property source. */
    @Test public void testPercentPlaceholderResolved() {
        try (final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.getEnvironment().getPropertySources()
                    .addFirst(new MapPropertySource("test", Map.of("idp.entityID", "https://idp.example.org")));
            context.register(IdPPropertyConfigurer.class, Holder.class);
            context.refresh();

            Assert.assertEquals(context.getBean(Holder.class).value, "https://idp.example.org");
        }
    }

    /** A bean whose value is given by a placeholder. */
    static class Holder {

        /** The resolved value. */
        @Value("%{idp.entityID}") String value;
    }

}
