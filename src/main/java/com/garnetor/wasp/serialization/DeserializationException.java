/*
 * Failure while reading a message, raised as a MessageProcessingException with a text message.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageProcessingException;

public class DeserializationException extends MessageProcessingException {
    public DeserializationException(String message) {
        super(message);
    }
}
