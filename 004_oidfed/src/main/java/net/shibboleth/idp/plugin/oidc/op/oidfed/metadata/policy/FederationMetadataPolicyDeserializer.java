package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.policy;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.ObjectCodec;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.oidc.metadata.policy.MetadataPolicy;
import net.shibboleth.shared.primitive.LoggerFactory;

import org.slf4j.Logger;

/**
 * Jackson deserializer that makes a {@link MetadataPolicy} from the operators object of one metadata parameter,
 * e.g. <code>{"subset_of": ["authorization_code"], "essential": true}</code>. Operators other than
 * <code>value</code>, <code>add</code>, <code>default</code>, <code>one_of</code>, <code>subset_of</code>,
 * <code>superset_of</code> and <code>essential</code> are ignored.
 */
public class FederationMetadataPolicyDeserializer extends StdDeserializer<MetadataPolicy> {

    /** Serial version UID. */
    private static final long serialVersionUID = -2297346339245398392L;

    /** Logger. */
    @Nonnull private final transient Logger log = LoggerFactory.getLogger(FederationMetadataPolicyDeserializer.class);

    /** Constructor. */
    public FederationMetadataPolicyDeserializer() {
        super(MetadataPolicy.class);
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull public MetadataPolicy deserialize(@Nonnull final JsonParser parser,
            @Nonnull final DeserializationContext context) throws IOException {
        final ObjectCodec codec = parser.getCodec();
        final JsonNode operators = codec.readTree(parser);
        final MetadataPolicy policy = new MetadataPolicy();
        for (final Map.Entry<String, JsonNode> operator : operators.properties()) {
            final JsonNode node = operator.getValue();
            switch (operator.getKey()) {
                case "value" -> policy.setValue(codec.treeToValue(node, Object.class));
                case "add" -> policy.setAdd(toList(codec, node));
                case "default" -> policy.setDefaultValue(codec.treeToValue(node, Object.class));
                case "one_of" -> policy.setOneOfValues(toList(codec, node));
                case "subset_of" -> policy.setSubsetOfValues(toList(codec, node));
                case "superset_of" -> policy.setSupersetOfValues(toList(codec, node));
                case "essential" -> policy.setEssential(node.asBoolean());
                default -> log.debug("Ignoring unsupported metadata policy operator {}", operator.getKey());
            }
        }
        return policy;
    }

    /**
     * Read an operator's values as a list; a single value becomes a list of one.
     *
     * @param codec the codec to read with
     * @param node the operator's values
     * @return the values
     * @throws IOException if the values cannot be read
     */
    @Nullable private List<Object> toList(@Nonnull final ObjectCodec codec, @Nonnull final JsonNode node)
            throws IOException {
        final Object values = codec.treeToValue(node, Object.class);
        if (values instanceof List<?> list) {
            return List.copyOf(list);
        }
        return values == null ? null : List.of(values);
    }

}
