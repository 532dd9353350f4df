package org.garnetor.wasp.serialization;

/**
 * Each call moves past what it returns, so a second call gives the next serializer.
 */
public interface SerializationChain {
    /**
     * The next serializer of the given mechanism type, moving past it; null when none is left.
     */
    Object getNextSerializerAs(String mechanismType);
}
