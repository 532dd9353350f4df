package org.garnetor.wasp.serialization;

/**
 * Each call moves past what it returns, so a second call gives the next deserializer.
 */
public interface DeserializationChain {
    /**
     * The next deserializer of the given mechanism type, moving past it; null when none is left.
     */
    Object getNextDeserializerAs(String mechanismType);
}
