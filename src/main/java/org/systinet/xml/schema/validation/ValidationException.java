package org.systinet.xml.schema.validation;

/**
 * Data that breaks the XML Schema while validation is switched on.
 */
public class ValidationException extends RuntimeException {
    /**
     * Unchecked, so it passes through the (de)serializer methods without being declared.
     */
    public ValidationException(String message) {
        super(message);
    }
}
