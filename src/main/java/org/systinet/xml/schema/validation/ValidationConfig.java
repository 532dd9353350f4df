package org.systinet.xml.schema.validation;

/**
 * What a call validates. Direction: bit 1 reading, bit 2 writing. Validation type: bit 4
 * occurrence checks. Callers install it in the call context data under "validation.config.key".
 */
public class ValidationConfig {
    /**
     * Bit flags: 3 validates both reading and writing.
     */
    private int direction;
    /**
     * Test the occurrence checks with a bitwise & 4.
     */
    private int validationType;

    public ValidationConfig(int direction, int validationType) {
        this.direction = direction;
        this.validationType = validationType;
    }

    public int getDirection() {
        return direction;
    }

    public int getValidationType() {
        return validationType;
    }
}
