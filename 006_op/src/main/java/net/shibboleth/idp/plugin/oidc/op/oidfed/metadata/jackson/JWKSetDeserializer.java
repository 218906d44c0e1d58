/*
 * Turns the JSON value at the parser's current position into a Nimbus JWKSet. Jackson reads the
 * value as a tree, the tree is printed back as JSON text, and JWKSet.parse builds the set from
 * that text.
 */
package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.jackson;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.nimbusds.jose.jwk.JWKSet;

import java.io.IOException;
import java.text.ParseException;

import javax.annotation.Nonnull;

/**
 * Jackson deserializer that makes a {@link JWKSet} from a JWK set JSON object.
 */
public class JWKSetDeserializer extends StdDeserializer<JWKSet> {

    /** Serial version UID. */
    private static final long serialVersionUID = 5617400374932452839L;

    /** Constructor. */
    public JWKSetDeserializer() {
        super(JWKSet.class);
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull public JWKSet deserialize(@Nonnull final JsonParser parser, @Nonnull final DeserializationContext context)
            throws IOException {
        // Reading the value as a tree consumes the whole object from the parser, including any
        // nested key arrays, before any parsing of keys starts.
        final String json = parser.readValueAsTree().toString();
        try {
            return JWKSet.parse(json);
        } catch (final ParseException e) {
            // ParseException is wrapped in JsonMappingException, an IOException, so it can leave
            // through this method's signature. The parser gives the error its location, and a
            // malformed set such as one whose keys member is a string ends here.
            throw JsonMappingException.from(parser, "Could not parse the JWK set", e);
        }
    }

}
