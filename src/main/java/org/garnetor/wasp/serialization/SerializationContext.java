/*
 * Hands out serializer chains for a Java class and takes them back.
 */
package org.garnetor.wasp.serialization;

public interface SerializationContext {
    SerializationChain getSerializationChain(Class javaClass);

    void releaseSerializationChain(SerializationChain chain);
}
