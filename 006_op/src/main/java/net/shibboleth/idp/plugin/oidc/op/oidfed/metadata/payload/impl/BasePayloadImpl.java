package net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.payload.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import net.shibboleth.idp.plugin.oidc.op.oidfed.metadata.BasePayload;

/**
 * Base of the payloads that Jackson fills from a federation JWT's claims; claims no caller reads are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class BasePayloadImpl implements BasePayload {

    /** The issuer. */
    @JsonProperty("iss")
    @Nullable private String issuer;

    /** {@inheritDoc} */
    @Override
    @Nullable public String getIssuer() {
        return issuer;
    }

}
