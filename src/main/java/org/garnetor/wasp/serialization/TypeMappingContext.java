package org.garnetor.wasp.serialization;

import org.garnetor.xml.schema.Type;

/**
 * The class comes back by name; loading it is up to the caller.
 */
public interface TypeMappingContext {
    /**
     * The name of the Java class mapped to a schema type, or null.
     */
    String getType(Type type);
}
