/*
 * Deserializes lists like its parent but produces a LinkedList, or an instance of the requested
 * class when it is a LinkedList subtype.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.LinkedList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

public class XMLLinkedListDeserializer extends XMLListDeserializer implements XMLDeserializer {

    protected List createListImplementation(Class targetClass) {
        // Null unless targetClass is LinkedList or a subclass with a public no-argument
        // constructor, so other targets fall back below.
        final List fromTargetClass = createFromTargetClass(targetClass, LinkedList.class);
        if (fromTargetClass != null) {
            return fromTargetClass;
        }
        return new LinkedList();
    }

    public void init(Configurable conf)
    {
    }

}
