package net.shibboleth.idp.plugin.authn.test.flow;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.idp.authn.AuthenticationFlowDescriptor;
import net.shibboleth.idp.authn.context.AuthenticationContext;
import net.shibboleth.idp.authn.context.SubjectCanonicalizationContext;
import net.shibboleth.idp.plugin.authn.test.spring.CustomAbstractXmlFlowExecutionTests;
import net.shibboleth.idp.profile.context.navigate.WebflowRequestContextProfileRequestContextLookup;
import net.shibboleth.idp.profile.impl.ProfileActionBeanPostProcessor;
import net.shibboleth.idp.session.IdPSession;
import net.shibboleth.idp.session.context.SessionContext;
import net.shibboleth.idp.ui.context.RelyingPartyUIContext;
import net.shibboleth.profile.context.RelyingPartyContext;
import net.shibboleth.profile.context.navigate.IssuerLookupFunction;
import net.shibboleth.profile.context.navigate.RelyingPartyIdLookupFunction;
import net.shibboleth.shared.annotation.constraint.NonnullElements;
import net.shibboleth.shared.annotation.constraint.NotEmpty;
import net.shibboleth.shared.collection.CollectionSupport;
import net.shibboleth.shared.logic.FunctionSupport;
import net.shibboleth.shared.logic.ScriptedFunction;
import net.shibboleth.shared.primitive.LoggerFactory;
import net.shibboleth.shared.security.impl.SecureRandomIdentifierGenerationStrategy;
import net.shibboleth.shared.servlet.impl.HttpServletRequestResponseContext;
import net.shibboleth.shared.servlet.impl.ThreadLocalHttpServletRequestSupplier;
import net.shibboleth.shared.servlet.impl.ThreadLocalHttpServletResponseSupplier;
import net.shibboleth.shared.spring.config.BooleanToPredicateConverter;
import net.shibboleth.shared.spring.config.IdentifiableBeanPostProcessor;
import net.shibboleth.shared.spring.config.StringBooleanToPredicateConverter;
import net.shibboleth.shared.spring.config.StringToIPRangeConverter;
import net.shibboleth.shared.spring.config.StringToResourceConverter;
import net.shibboleth.shared.spring.expression.SpringExpressionBiFunction;
import net.shibboleth.shared.spring.expression.SpringExpressionFunction;
import net.shibboleth.shared.spring.resource.ConditionalResourceResolver;
import net.shibboleth.shared.spring.util.AnnotationParameterNameDiscoverer;
import net.shibboleth.shared.xml.DOMTypeSupport;

import org.mockito.Mockito;
import org.opensaml.messaging.context.navigate.ChildContextLookup;
import org.opensaml.profile.context.ProfileRequestContext;
import org.opensaml.profile.context.navigate.InboundMessageContextLookup;
import org.opensaml.profile.context.navigate.OutboundMessageContextLookup;
import org.slf4j.Logger;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.ConversionServiceFactoryBean;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.mock.env.MockPropertySource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.webflow.config.FlowDefinitionResource;
import org.springframework.webflow.config.FlowDefinitionResourceFactory;
import org.springframework.webflow.engine.Flow;
import org.springframework.webflow.test.MockExternalContext;
import org.springframework.webflow.test.MockFlowBuilderContext;

/**
 * Abstract class which provides a framework for testing the Authentication flow
 * and related flows in an XML Flow Definition. Any properties which are required for
 * the flow may be set on the container.
 */
public abstract class AbstractAuthnXmlFlowExecutionTests extends CustomAbstractXmlFlowExecutionTests {

    /** Mock HTTP Servlet Request. */
    protected MockHttpServletRequest mockRequest;

    /** Mock HTTP Servlet Response. */
    protected MockHttpServletResponse mockResponse;

    /**
     * The mocked External Context.
     */
    protected MockExternalContext externalContext;

    /** Logger. */
    @Nonnull private final Logger log = LoggerFactory.getLogger(AbstractAuthnXmlFlowExecutionTests.class);

    /** The resource path for the spring-webflow definition. */
    @Nullable private String flowPath;

    /** The resource path(s) and Ids(s) for the additional spring-webflow model definition(s). */
    @Nonnull private Map<String, String> flowModelResources = CollectionSupport.emptyMap();

    /** The list of subflows to mock when executing this flow. If a subflow is needed but not present,
     *  the error "No error response state defined" may be generated at runtime.
     */
    @Nonnull private List<Flow> subflows = CollectionSupport.emptyList();

    /**
     *  A list of properties to register during the subflow definition. These are useful
     *  if certain values need to be present within the scope when building the flow, for
     *  example, certain values that would be defined within flow-beans.xml - these values
     *  can be added here and hence added to the MockPropertySource
     */
    @Nonnull private Map<String,String> mockProperties = CollectionSupport.emptyMap();

    /** The entityId to be used within the test. */
    @Nonnull private final String entityId;

    /**
     * Class constructor.
     * @param idpEntityID an entityId to be used for the IdP
     */
    public AbstractAuthnXmlFlowExecutionTests(@Nonnull final String idpEntityID) {
        // A null entity Id fails at construction with a NullPointerException. It is later set as
        // the "idp.entityID" property for XML-loaded beans.
        entityId = Objects.requireNonNull(idpEntityID);
    }

    /**
     * Set the resource paths and Ids of any additional flow definition(s) to be included
     * when building the flow.
     *
     * <p>This will typically be the Model definition (e.g. "net/shibboleth/idp/authn/impl/spring/decode-basic-flow.xml"). This
     * is an optional step. The resource path is the key of the map and the model Id its value.</p>
     * @param testFlowModelResources map of resource paths to model Ids
     */
    public void setFlowModelResources(@Nonnull final Map<String,String> testFlowModelResources) {
        assertNotNull(testFlowModelResources);
        // Stored by reference, not copied, so later changes the caller makes to the map are seen
        // when the flow is built.
        flowModelResources = testFlowModelResources;
    }

    /**
     * Set the path to the flow definition within the test.
     *
     * <p>This should be defined using java-style paths (e.g. net/shibboleth/idp/authn/impl/spring/decode-basic-flow.xml).</p>
     *
     * @param testFlowPath the path to set
     */
    public void setFlowPath(@Nonnull @NotEmpty final String testFlowPath) {
        assertNotNull(testFlowPath);
        flowPath = testFlowPath;
    }

    /**
     * Set a mock property source map to register before the application context is refreshed.
     * These are useful if certain values need to be present within the scope when building the flow, for
     * example, certain values that would be defined within flow-beans.xml - these values
     * can be added to the map.
     * @param properties the key/value map to be used
     */
    public void setMockProperties(@Nonnull final Map<String, String> properties) {
        assertNotNull(properties);
        // Read when the property source is registered, so this must be set before the flow builder
        // context is configured.
        mockProperties = properties;
    }

    /**
     * Set a list of subflows to be mocked as part of the execution of this test.
     *
     * <p>Some flows can generate subflow invocations, for example if the
     * flow contains
     * <pre>
     *     &lt;action bean="PopulateProfileContext" /&gt;
     * </pre>
     *
     * @param mockSubflows a non null list of the mock flows (probably defined within flow-base.xml),
     *                     which are required in order to process this test
     */
    public void setSubflows(@Nonnull @NonnullElements final List<Flow> mockSubflows) {
        assertNotNull(mockSubflows);
        // Stored by reference, as given, and read when the flow builder context is configured.
        subflows = mockSubflows;
    }

    /**
     * Add Http Basic Auth header to the external context.
     *
     * @param username to use
     * @param password to use
     */
    public void addHttpBasicAuthHeader(@Nonnull final String username, @Nonnull final String password) {
        assertNotNull(username);
        assertNotNull(password);
        // For example, "user" and "pass" become "Basic dXNlcjpwYXNz". Each call adds another
        // Authorization header value, and mockRequest must already exist, so this can only be used
        // after setUp.
        mockRequest.addHeader("Authorization",
                "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes()));
    }

    /**
     * Set up the context parameters for a test.
     *
     * @throws Exception on setup failure
     *
     */
    public void setUp() throws NoSuchFieldException, SecurityException, Exception {
        // Fresh mocks for every test. registerMockBeanDefinitions asserts that these exist, so
        // setUp must run before the flow builder context is configured.
        mockRequest = new MockHttpServletRequest();
        mockResponse = new MockHttpServletResponse();
        externalContext = new MockExternalContext();
        externalContext.setNativeRequest(mockRequest);
        externalContext.setNativeResponse(mockResponse);
    }

    /**
     * Get the flow definition resource from the configured flow path.
     *
     * @param resourceFactory the factory used to create the resource
     * @return the flow definition resource
     */
    protected FlowDefinitionResource getResource(final FlowDefinitionResourceFactory resourceFactory) {
        // Resolved through the concrete test subclass, so setFlowPath must have been called before
        // the flow is built; a null path cannot be turned into a resource.
        return resourceFactory.createClassPathResource(flowPath, this.getClass());
    }


    /** {@inheritDoc} */
    @Override
    protected FlowDefinitionResource[] getModelResources(final FlowDefinitionResourceFactory resourceFactory) {
        // Returns null rather than an empty array when no model resources were configured.
        // Otherwise the array is filled in the map's iteration order, with the key as the resource
        // path and the value as the model Id.
        if (!flowModelResources.isEmpty()) {
            FlowDefinitionResource[] resources = new FlowDefinitionResource[flowModelResources.size()];
            int rIndex = 0;
            for (final Map.Entry<String, String> entry : flowModelResources.entrySet()) {
                resources[rIndex++] = resourceFactory.createResource(entry.getKey(), null, entry.getValue());
            }
            return resources;
        }
        return null;
    }

    /**
     * Register the mock beans, property source and subflows needed to build the flow.
     *
     * @param builderContext the context we are building the flow within
     */
    protected void configureFlowBuilderContext(final MockFlowBuilderContext builderContext) {
        // A Java assert is only checked when the JVM runs with assertions enabled. The
        // registration methods below assert again on their own.
        assert builderContext != null;
        // Register all mock beans to build the flow
        registerMockBeanDefinitions(builderContext);
        // Register a property source for the idp.home and webflows path variables
        registerMockPropertySource(builderContext);
        // Register all subflows.
        registerMockSubflows(builderContext);
    }

    /**
     * Register any subflows within the builder context. This will overwite any existing
     * subflow registration
     *
     * @param builderContext the context we are building the flow within
     */
    private void registerMockSubflows(@Nonnull final MockFlowBuilderContext builderContext) {
        assertNotNull(builderContext);
        // Registered in list order. A subflow the flow calls but that is not in this list leads to
        // runtime errors such as "No error response state defined".
        subflows.forEach(flow -> builderContext.registerSubflow(flow));
    }

    /**
     * Register all mockBeans to enable the flow execution to proceed.
     * @param builderContext the context we are building the flow within
     */
    protected void registerMockBeanDefinitions(@Nonnull final MockFlowBuilderContext builderContext) {
        // Register the default id generation
        builderContext.registerBean("shibboleth.DefaultIdentifierGenerationStrategy",
                new SecureRandomIdentifierGenerationStrategy());
        // Register the Supplier classes
        addBeanDefinition(builderContext, "shibboleth.HttpServletRequestSupplier",
                BeanDefinitionBuilder.genericBeanDefinition(ThreadLocalHttpServletRequestSupplier.class).getBeanDefinition());
        addBeanDefinition(builderContext, "shibboleth.HttpServletResponseSupplier",
                BeanDefinitionBuilder.genericBeanDefinition(ThreadLocalHttpServletResponseSupplier.class).getBeanDefinition());
        // Copy the mock request and response into the HttpServletRequestResponseContext so that
        // e.g. validateParameters may be executed
        assert mockRequest != null && mockResponse != null;
        // This loads the mock request and response into thread-local storage, which is what the
        // thread-local supplier beans registered above read from. The flow must therefore run on
        // the same thread, and setUp must have run first or the assert above fails.
        HttpServletRequestResponseContext.loadCurrent(mockRequest, mockResponse);
        // Register a PostLoginSubjectCanonicalizationFlows list
        builderContext.registerBean("shibboleth.PostLoginSubjectCanonicalizationFlows", Collections.emptyList());
        // Register the basic ObjectMapper
        builderContext.registerBean("shibboleth.JSONObjectMapper", new ObjectMapper());
        // The beanDefinitions required to build the basic configuration

        final ConversionServiceFactoryBean conversionService = new ConversionServiceFactoryBean();
        // The factory bean only builds its service in afterPropertiesSet; calling getObject before
        // that would register nothing usable as "conversionService".
        conversionService.setConverters(createConverters());
        conversionService.afterPropertiesSet();
        builderContext.registerBean("conversionService", conversionService.getObject());

        // Registered as an abstract template. It is never instantiated itself, and XML beans
        // naming it as their parent inherit the factory method, so their constructor arguments
        // become the factory method's arguments.
        addBeanDefinition(builderContext,"shibboleth.Functions.Constant",
                BeanDefinitionBuilder.genericBeanDefinition(FunctionSupport.class).
                    setFactoryMethod("constant").setAbstract(true).getBeanDefinition());

        addBeanDefinition(builderContext,"shibboleth.Functions.Compose",
                BeanDefinitionBuilder.genericBeanDefinition(FunctionSupport.class).
                    setFactoryMethod("compose").setAbstract(true).getBeanDefinition());

        addBeanDefinition(builderContext,"shibboleth.ContextFunctions.Expression",
                BeanDefinitionBuilder.genericBeanDefinition(SpringExpressionFunction.class).setAbstract(true).getBeanDefinition());

        addBeanDefinition(builderContext,"shibboleth.MessageContextLookup.Outbound",
                BeanDefinitionBuilder.genericBeanDefinition(OutboundMessageContextLookup.class).getBeanDefinition());

        addBeanDefinition(builderContext,"shibboleth.MessageContextLookup.Inbound",
                BeanDefinitionBuilder.genericBeanDefinition(InboundMessageContextLookup.class).getBeanDefinition());

        addBeanDefinition(builderContext,"shibboleth.IssuerLookup.Simple",
                BeanDefinitionBuilder.genericBeanDefinition(IssuerLookupFunction.class).getBeanDefinition());

        addBeanDefinition(builderContext,"shibboleth.RelyingPartyIdLookup.Simple",
                BeanDefinitionBuilder.genericBeanDefinition(RelyingPartyIdLookupFunction.class).getBeanDefinition());

        addBeanDefinition(builderContext,"shibboleth.Functions.Expression",
                BeanDefinitionBuilder.genericBeanDefinition(SpringExpressionFunction.class).setAbstract(true).getBeanDefinition());

        addBeanDefinition(builderContext,"shibboleth.Functions.Scripted",
                BeanDefinitionBuilder.genericBeanDefinition(ScriptedFunction.class).setAbstract(true).getBeanDefinition());

        addBeanDefinition(builderContext,"shibboleth.BiFunctions.Expression",
                BeanDefinitionBuilder.genericBeanDefinition(SpringExpressionBiFunction.class).setAbstract(true).getBeanDefinition());

        addBeanDefinition(builderContext,"shibboleth.ChildLookup.RelyingParty",
                BeanDefinitionBuilder.genericBeanDefinition(ChildContextLookup.class).addConstructorArgValue(
                        RelyingPartyContext.class).getBeanDefinition());

        addBeanDefinition(builderContext,"shibboleth.ChildLookup.ProfileRequestContext",
                BeanDefinitionBuilder.genericBeanDefinition(ChildContextLookup.class).addConstructorArgValue(
                        ProfileRequestContext.class).getBeanDefinition());

        addBeanDefinition(builderContext,"shibboleth.ChildLookup.AuthenticationContext",
                BeanDefinitionBuilder.genericBeanDefinition(ChildContextLookup.class).addConstructorArgValue(
                        AuthenticationContext.class).getBeanDefinition());

        // Inherits the compose factory method from the "shibboleth.Functions.Compose" parent. The
        // two references are resolved by name when the bean is created, so both lookups must be
        // registered under exactly these names.
        addBeanDefinition(builderContext,"shibboleth.Functions.ProxyProfileRequestAuthenticationContext",
                BeanDefinitionBuilder.genericBeanDefinition(FunctionSupport.class).
                    setParentName("shibboleth.Functions.Compose").
                    addConstructorArgReference("shibboleth.ChildLookup.ProfileRequestContext").
                    addConstructorArgReference("shibboleth.ChildLookup.AuthenticationContext").getBeanDefinition());

        // Builds on the function registered just above, by name, plus a fresh lookup instance for
        // the profile request context. Renaming either bean breaks this chain.
        addBeanDefinition(builderContext,"shibboleth.ChildLookup.ProxyProfileRequestContext",
                BeanDefinitionBuilder.genericBeanDefinition(FunctionSupport.class).
                    setParentName("shibboleth.Functions.Compose").
                    addConstructorArgReference("shibboleth.Functions.ProxyProfileRequestAuthenticationContext").
                    addConstructorArgValue(new WebflowRequestContextProfileRequestContextLookup()).getBeanDefinition());
    }

    /**
     * Register a new bean with @link BeanDefinition under the given name.
     *
     * @param builderContext the builder conext for this test flow builder
     * @param beanName the name of the new bean
     * @param bean the bean definition
     */
    protected void addBeanDefinition(@Nonnull final MockFlowBuilderContext builderContext, @Nonnull final String beanName,
            @Nonnull final BeanDefinition bean) {
        assertNotNull(builderContext);
        assertNotNull(beanName);
        assertNotNull(bean);
        // Bean definitions can only be added through the underlying DefaultListableBeanFactory, so
        // the test fails here if the builder context holds another kind of application context.
        assertTrue(builderContext.getApplicationContext() instanceof ConfigurableApplicationContext);
        final ConfigurableListableBeanFactory beanFactory =
                ((ConfigurableApplicationContext) builderContext.getApplicationContext()).getBeanFactory();
        assertNotNull(beanFactory);
        assertTrue(beanFactory instanceof DefaultListableBeanFactory);
        ((DefaultListableBeanFactory)beanFactory).registerBeanDefinition(beanName, bean);
   }

    /**
     * Register a singleton bean instance under the given name.
     *
     * @param builderContext the builder context for this test flow builder
     * @param beanName the name of the new bean
     * @param bean the bean instance
     */
    protected void addBeanSingleton(@Nonnull final MockFlowBuilderContext builderContext, @Nonnull final String beanName,
            @Nonnull final Object bean) {
        assertNotNull(builderContext);
        assertNotNull(beanName);
        assertNotNull(bean);
        // registerSingleton registers an already-built object with no definition behind it. Spring
        // throws IllegalStateException if a singleton with this name is already registered.
        assertTrue(builderContext.getApplicationContext() instanceof ConfigurableApplicationContext);
        final ConfigurableListableBeanFactory beanFactory =
                ((ConfigurableApplicationContext) builderContext.getApplicationContext()).getBeanFactory();
        assertNotNull(beanFactory);
        assertTrue(beanFactory instanceof DefaultListableBeanFactory);
        ((DefaultListableBeanFactory)beanFactory).registerSingleton(beanName, bean);
   }

    /**
     * Load bean definitions from the specified XML file into this test flow builder.
     * @param builderContext the builder context for this test flow builder
     * @param xmlFile path to an XML file containing bean definitions
     * @param additionalProperties map of any additional properties to add
     */
    protected void loadBeanDefinitionsFromXmlFile(@Nonnull final MockFlowBuilderContext builderContext, @Nonnull final Resource xmlFile,
            @Nullable final Map<String, String> additionalProperties) {
        assertNotNull(builderContext);
        // A missing XML file fails the test here rather than surfacing later as a parse error.
        assertTrue(xmlFile.exists());
        assertTrue(builderContext.getApplicationContext() instanceof ConfigurableApplicationContext);
        final ConfigurableListableBeanFactory beanFactory =
                ((ConfigurableApplicationContext) builderContext.getApplicationContext()).getBeanFactory();
        assertNotNull(beanFactory);
        assertTrue(beanFactory instanceof DefaultListableBeanFactory);
        final XmlBeanDefinitionReader beanDefinitionReader = new XmlBeanDefinitionReader((DefaultListableBeanFactory) beanFactory);
        // Register any BeanPostProcessors
        ((DefaultListableBeanFactory) beanFactory).addBeanPostProcessor(new IdentifiableBeanPostProcessor());
        ((DefaultListableBeanFactory) beanFactory).setParameterNameDiscoverer(new AnnotationParameterNameDiscoverer());
        // A separate service from the one registered as the "conversionService" bean, set directly
        // on the factory. Bean properties given as strings in the XML file, such as durations, are
        // converted with the converters created below.
        final ConversionServiceFactoryBean conversionService = new ConversionServiceFactoryBean();
        conversionService.setConverters(createConverters());
        conversionService.afterPropertiesSet();
        ((DefaultListableBeanFactory) beanFactory).setConversionService(conversionService.getObject());
        // Register the DefaultResourceLoader - needed to handle the xmlFile Resource
        final DefaultResourceLoader loader = new DefaultResourceLoader();
        // Set before the definitions are loaded so that resource strings inside the XML file go
        // through this resolver.
        loader.addProtocolResolver(new ConditionalResourceResolver());
        ((GenericApplicationContext) builderContext.getApplicationContext()).setResourceLoader(loader);

        // Now load the beanDefinitions
        final int beanNumbers = beanDefinitionReader.loadBeanDefinitions(new EncodedResource(xmlFile, "UTF-8"));
        // Register a simple prefix placeholder resolver
        Properties mock = new Properties();
        // The default settings
        mock.setProperty("idp.home", "classpath:");
        // Properties are applied in order, so an "idp.entityID" or "idp.home" supplied by the
        // caller replaces these defaults.
        mock.setProperty("idp.entityID", entityId);
        mock.setProperty("idp.webflows", "classpath*:/flows");
        // Any additional properties supplied by the caller
        if (additionalProperties != null) {
            additionalProperties.forEach((k, v) -> {
                log.debug("Adding property ['{}':'{}']", k, v);
                mock.setProperty(k, v);
            });
        }
        // Runs only after the definitions are loaded, because it rewrites placeholders in
        // definitions already held by the factory. Definitions added later keep their raw "%{...}"
        // text. With the defaults, "%{idp.home}/conf" becomes "classpath:/conf".
        PropertySourcesPlaceholderConfigurer ppc = new PropertySourcesPlaceholderConfigurer();
        ppc.setProperties(mock);
        // The "%{" prefix means ordinary "${...}" text in the XML file is left untouched by this
        // configurer.
        ppc.setPlaceholderPrefix("%{");
        ppc.setPlaceholderSuffix("}");
        ppc.postProcessBeanFactory((DefaultListableBeanFactory) beanFactory);

        ((DefaultListableBeanFactory) beanFactory).addBeanPostProcessor(new IdentifiableBeanPostProcessor());
        // Needed to resolve the IdentifiableBeans within a profile. It is registered last to ensure
        // that the IdentifiableBeanPostProcessor() properly sets the 'id' field before this BPP
        // is called.
        ((DefaultListableBeanFactory) beanFactory).addBeanPostProcessor(new ProfileActionBeanPostProcessor());

        log.info("Loaded {} beans from {}", beanNumbers, xmlFile);
    }

    /**
     * Basic converters required by the spring-expression function/biFunctions.
     *
     * @return The list of converters
     */
    @Nonnull private Set<Converter<?,?>> createConverters() {
        final Converter<String, Duration> durationConverter = new Converter<String, Duration>() {
            public Duration convert(@Nonnull final String source) {
                // Values starting with "P" or "-P" are ISO 8601 durations, so "PT30S" gives 30
                // seconds and "-PT1M" minus one minute. Anything else must parse as a long, so
                // "5000" gives 5000 ms, and text such as "5s" throws NumberFormatException.
                if (source.startsWith("P") || source.startsWith("-P")) {
                    return DOMTypeSupport.stringToDuration(source.trim());
                } else {
                    // Plain numbers are treated as milliseconds
                    return Duration.ofMillis(Long.valueOf(source));
                }
            }
        };
        // Shared by both conversion services in this class, the one registered as a bean and the
        // one set directly on the bean factory.
        return CollectionSupport.setOf(
                durationConverter,
                new StringToResourceConverter(),
                new StringToIPRangeConverter(),
                new BooleanToPredicateConverter(),
                new StringBooleanToPredicateConverter(),
                new StringToResourceConverter());
    }

    /**
     * Register a MockPropertySource to allow for the common properties such
     * as 'idp.home' and 'idp.webflows' to be resolved during any bean creation. The
     * environment's placeholder markers are set to '%{' and '}'.
     *
     * @param builderContext the builder context for this test flow builder
     */
    protected void registerMockPropertySource(@Nonnull final MockFlowBuilderContext builderContext) {
        assertNotNull(builderContext);
        assertNotNull(builderContext.getApplicationContext());
        assertNotNull(builderContext.getApplicationContext().getEnvironment());
        // The cast below relies on this. The placeholder markers can only be changed on a
        // configurable environment.
        assertTrue(builderContext.getApplicationContext().getEnvironment() instanceof StandardEnvironment);
        MockPropertySource mock = new MockPropertySource();
        // Register the idp.home default as 'classpath:' to ensure that
        // any resources are seen within 'src/main/resources' - both unit tests and
        // integration tests can override this if required.
        mock.setProperty("idp.home", "classpath:");
        mock.setProperty("idp.webflows", "classpath*:/flows");

        // Applied after the defaults, so caller entries with the same key replace "idp.home" or
        // "idp.webflows".
        mockProperties.forEach((key,value) -> {
            mock.setProperty(key, value);
        });
        ((StandardEnvironment) builderContext.getApplicationContext().getEnvironment()).getPropertySources().addFirst(mock);

        // Set up different placeholder markers - so that the default resolver (i.e registered
        // from Java and provided with the  MockPropertySource) is used rather than the 'NestedProperyPlaceholder'
        // instance
        ((StandardEnvironment) builderContext.getApplicationContext().getEnvironment()).setPlaceholderPrefix("%{");
        ((StandardEnvironment) builderContext.getApplicationContext().getEnvironment()).setPlaceholderSuffix("}");
    }

    /**
     * Helper method to build a basic profile request context for ProfileRequestContext testing.
     *
     * @param flowId value for the attempted authentication flow
     * @param forceAuthn the force authn value
     * @param addC14Context is a C14 SubjectCanonicalizationContext required.
     * @return  a new, configured ProfileRequestContext for testing
     */
    @Nonnull protected ProfileRequestContext buildProfileRequestContext(
            @Nonnull final String flowId,
            final boolean forceAuthn,
            final boolean addC14Context) {

        ProfileRequestContext prc = new ProfileRequestContext();

        // The attempted flow descriptor carries only the given Id. The UI context is attached to
        // the authentication context, not to the profile request context.
        AuthenticationContext ac = new AuthenticationContext();
        AuthenticationFlowDescriptor afd = new AuthenticationFlowDescriptor();
        afd.setId(flowId);
        ac.setAttemptedFlow(afd);
        ac.addSubcontext(new RelyingPartyUIContext());
        ac.setForceAuthn(forceAuthn);
        prc.addSubcontext(ac);

        if (addC14Context) {
            // Only added on request, for flows that expect a principal name to canonicalize. It
            // uses the same principal name that the mocked session returns below.
            SubjectCanonicalizationContext scc = new SubjectCanonicalizationContext();
            scc.setPrincipalName("jdoe");
            prc.addSubcontext(scc);
        }

        SessionContext sc = new SessionContext();
        // A Mockito mock, so only getPrincipalName is stubbed. Every other session method returns
        // Mockito's defaults, such as null, false or an empty collection.
        IdPSession session = Mockito.mock(IdPSession.class);
        Mockito.when(session.getPrincipalName()).thenReturn("jdoe");
        sc.setIdPSession(session);
        prc.addSubcontext(sc);

        // The context is marked as a browser profile request.
        prc.setBrowserProfile(true);
        return prc;
    }


}
