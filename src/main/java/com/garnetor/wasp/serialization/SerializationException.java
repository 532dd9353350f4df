/*
 * Failure while writing a message, raised as a MessageCreatingException with a text message.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageCreatingException;

public class SerializationException extends MessageCreatingException {
    public SerializationException(String message) {
        super(message);
    }
}
