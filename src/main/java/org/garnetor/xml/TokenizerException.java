/*
 * Carries the underlying cause of a failure while tokenizing XML.
 */
package org.garnetor.xml;

public class TokenizerException extends Exception {
    public TokenizerException(Throwable cause) {
        super(cause);
    }
}
