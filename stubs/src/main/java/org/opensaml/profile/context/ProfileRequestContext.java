/*
 * Stand-in for OpenSAML's ProfileRequestContext, which no registry here serves.
 */
package org.opensaml.profile.context;

import javax.annotation.Nullable;

import org.opensaml.messaging.context.BaseContext;
import org.opensaml.messaging.context.MessageContext;

/** The root context of a profile request. */
public class ProfileRequestContext extends BaseContext {

    /** The context of the inbound message. */
    @Nullable private MessageContext inboundMessageContext;

    /**
     * Get the context of the inbound message.
     *
     * @return the context of the inbound message
     */
    @Nullable public MessageContext getInboundMessageContext() {
        return inboundMessageContext;
    }

    /**
     * Set the context of the inbound message.
     *
     * @param context the context of the inbound message
     */
    public void setInboundMessageContext(@Nullable final MessageContext context) {
        inboundMessageContext = context;
    }

}
