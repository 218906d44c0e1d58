/*
 * Reads a LocalKeyContainer from a bare JWK set JSON object, with no wrapper object around the
 * keys. The parser goes to a JWKSetDeserializer, and the resulting set is stored in a new
 * container that holds nothing else.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

import javax.annotation.Nonnull;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.cache.local.LocalKeyContainer;

/**
 * Jackson deserializer that makes a {@link LocalKeyContainer} from a JWK set JSON object.
 */
public class LocalKeyContainerDeserializer extends StdDeserializer<LocalKeyContainer> {

    /** Serial version UID. */
    private static final long serialVersionUID = -1361927340254785107L;

    /** Reads the JWK set. */
    @Nonnull private final JWKSetDeserializer jwkSetDeserializer = new JWKSetDeserializer();

    /** Constructor. */
    public LocalKeyContainerDeserializer() {
        super(LocalKeyContainer.class);
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull public LocalKeyContainer deserialize(@Nonnull final JsonParser parser,
            @Nonnull final DeserializationContext context) throws IOException {
        // Each call makes a new container, so containers read from separate JSON values never
        // share state.
        final LocalKeyContainer container = new LocalKeyContainer();
        // The delegated call consumes the whole JSON object. If the object is not a valid JWK set
        // it throws a Jackson mapping error, and no container is returned.
        container.setJWKSet(jwkSetDeserializer.deserialize(parser, context));
        return container;
    }

}
