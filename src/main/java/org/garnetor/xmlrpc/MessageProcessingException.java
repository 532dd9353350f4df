/*
 * Reports a failure while reading a message, with a message, a cause or both.
 */
package org.garnetor.xmlrpc;

public class MessageProcessingException extends Exception {
    public MessageProcessingException(String message) {
        super(message);
    }

    public MessageProcessingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageProcessingException(Throwable cause) {
        super(cause);
    }
}
