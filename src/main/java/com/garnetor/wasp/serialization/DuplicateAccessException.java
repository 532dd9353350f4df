package com.garnetor.wasp.serialization;

/**
 * A class offers one name both as a public field and as a bean property.
 */
public class DuplicateAccessException extends Exception {
    /**
     * A checked exception, so callers must catch or declare it.
     */
    public DuplicateAccessException(String message) {
        super(message);
    }
}
