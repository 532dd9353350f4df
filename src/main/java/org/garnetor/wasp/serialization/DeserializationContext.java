/*
 * Hands out deserializer chains for a Java class and takes them back.
 */
package org.garnetor.wasp.serialization;

public interface DeserializationContext {
    DeserializationChain getDeserializationChain(Class javaClass);

    void releaseDeserializationChain(DeserializationChain chain);
}
