/*
 * Stand-in for OpenSAML's MessageContext, which no registry here serves.
 */
package org.opensaml.messaging.context;

import javax.annotation.Nullable;

/** A context that holds a message. */
public class MessageContext extends BaseContext {

    /** The message. */
    @Nullable private Object message;

    /**
     * Get the message.
     *
     * @return the message
     */
    @Nullable public Object getMessage() {
        return message;
    }

    /**
     * Set the message.
     *
     * @param msg the message
     */
    public void setMessage(@Nullable final Object msg) {
        message = msg;
    }

}
