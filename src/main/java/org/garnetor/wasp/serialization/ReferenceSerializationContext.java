package org.garnetor.wasp.serialization;

import org.garnetor.xml.schema.Type;

/**
 * Identity means ==, so equal but distinct objects are registered separately.
 */
public interface ReferenceSerializationContext {
    /**
     * Registers an object by identity: null the first time, not null after.
     */
    Object registerReference(Object data, Type type);
}
