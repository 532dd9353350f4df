/*
 * Reports a failure while writing a message, with a message, a cause or both.
 */
package org.garnetor.xmlrpc;

public class MessageCreatingException extends Exception {
    public MessageCreatingException(String message) {
        super(message);
    }

    public MessageCreatingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageCreatingException(Throwable cause) {
        super(cause);
    }
}
