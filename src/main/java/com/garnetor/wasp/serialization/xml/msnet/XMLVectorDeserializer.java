/*
 * Supplies the list instance for the inherited list deserializer, preferring one derived from the
 * requested target class over a plain Vector.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.List;
import java.util.Vector;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

public class XMLVectorDeserializer extends XMLListDeserializer implements XMLDeserializer {
    protected List createListImplementation(Class targetClass) {
        // When nothing can be built from the target class, the result is null and a new Vector is
        // used instead.
        List fromTargetClass = this.createFromTargetClass(targetClass, Vector.class);
        return fromTargetClass != null ? fromTargetClass : new Vector();
    }

    public void init(Configurable conf) {
    }
}
