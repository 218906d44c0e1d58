/*
 * Tests a FIDO metadata service factory. Before each test, setup gives the factory a cache file, a
 * classpath trust root, expected legal headers and an id. Each test then adds a metadata blob
 * source, either a classpath file or a URL, calls initialize and reads the resolver through
 * getObject. The URL case serves the classpath blob from a local mock server.
 */
package net.shibboleth.idp.plugin.authn.webauthn.metadata;

import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import net.shibboleth.idp.plugin.authn.webauthn.impl.AbstractWebAuthnTest;

import org.springframework.beans.FatalBeanException;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@SuppressWarnings("javadoc")
public class FidoMetadataServiceResolverFactoryTest extends AbstractWebAuthnTest {

    private FidoMetadataServiceFactory factory;

    private Resource httpMetadataBlobResource;

    @Override
    @BeforeMethod
    public void setup() throws MalformedURLException {
        // JVM-wide property that lets the JDK's revocation checking fetch CRLs from certificate
        // distribution points; it is set again before every test.
        System.setProperty("com.sun.security.enableCRLDP", "true");

        factory = new FidoMetadataServiceFactory();
        factory.setCacheFile(new FileSystemResource("cache-file.bin"));
        factory.setTrustRootFile(new ClassPathResource("root-r3.crt"));
        factory.setExpectedLegalHeaders(new String[]{"headers"});

        factory.setId("Test metadata factory");
        // Its content, read as a UTF-8 string, becomes the mock server's response body in the URL
        // test.
        httpMetadataBlobResource = new ClassPathResource("fido-metadata.bin");
    }

    @Test(enabled = false)
    public void testSuccessfullMetadataLoadFromFile() throws Exception {
        factory.setMetadataBlobFile(new ClassPathResource("fido-metadata.bin"));
        factory.initialize();

        final var resolver = factory.getObject();

        Assert.assertNotNull(resolver);
        assert resolver != null;
    }

    @Test(expectedExceptions = FatalBeanException.class, enabled = false)
    public void testUnsuccessfull_RequiresCacheFileWhenURLUsed() throws Exception {
        factory.setMetadataBlobUrl(new UrlResource("https://localhost:9918/"));
        // Clearing the cache file that setup configured is what should make initialize fail with
        // FatalBeanException for a URL source.
        factory.setCacheFile(null);
        factory.initialize();

        final var resolver = factory.getObject();

        // Reached only if initialize and getObject do not throw.
        Assert.assertNotNull(resolver);
        assert resolver != null;
    }

    public void testSuccessfullMetadataLoadFromURL() throws Exception {
        final var mockOPServer = createSimpleServer();
        queueMockServerResponse(
                mockOPServer, 200, httpMetadataBlobResource.getContentAsString(StandardCharsets.UTF_8), "application/octet-stream");

        // Must be the same port that the factory's metadata URL points at.
        mockOPServer.start(9918);

        factory.setMetadataBlobUrl(new UrlResource("https://localhost:9918/"));
        factory.initialize();

        final var resolver = factory.getObject();

        Assert.assertNotNull(resolver);
        assert resolver != null;
    }
}
