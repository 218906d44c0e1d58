package net.shibboleth.idp.plugin.authn.test.flow.mock;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

/** property configurer, whose sole purpose is to change the ${ placeholder prefix to %{. */
@Configuration
public class IdPPropertyConfigurer {
    
    /**
     * Static creation method for the property configurer.
     * 
     * @return receiver to be installed as a Spring bean.
     * @throws Exception if a placeholder configuration problem occurs
     */
    @SuppressWarnings("null")
    @Bean public static PropertySourcesPlaceholderConfigurer properties() throws Exception {

        // Static so Spring can create this post-processor before the configuration class's other
        // beans, whose placeholders it then resolves.
        final PropertySourcesPlaceholderConfigurer pspc = new PropertySourcesPlaceholderConfigurer();
	// Only the prefix changes; the suffix stays the default, giving placeholders like %{name}.
	pspc.setPlaceholderPrefix("%{");
	return pspc;
    }
}
