package com.garnetor.wasp.serialization.xml.msnet;

import java.util.List;
import java.util.Vector;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

public class XMLVectorDeserializer extends XMLListDeserializer implements XMLDeserializer {
    static Class vectorClass;

    /**
     * Tries to build the requested target class, constrained to Vector; falls back to a plain
     * Vector when that yields null.
     */
    protected List createListImplementation(Class targetClass) {
        // The Vector class is looked up once and cached in the static field.
        List fromTargetClass = this.createFromTargetClass(targetClass, vectorClass == null ? (vectorClass = loadClass("java.util.Vector")) : vectorClass);
        return fromTargetClass != null ? fromTargetClass : new Vector();
    }

    public void init(Configurable conf) {
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
