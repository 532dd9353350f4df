package com.garnetor.wasp.serialization.xml.msnet;

import java.util.LinkedList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

public class XMLLinkedListDeserializer extends XMLListDeserializer implements XMLDeserializer {

    protected List createListImplementation(Class targetClass) {
        // A target class that is a LinkedList subtype with a public no-arg constructor is created
        // directly; otherwise a plain LinkedList is used.
        final List fromTargetClass = createFromTargetClass(targetClass, LINKED_LIST_CLASS);
        if (fromTargetClass != null) {
            return fromTargetClass;
        }
        return new LinkedList();
    }

    public void init(Configurable conf)
    {
    }

    private static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new java.lang.NoClassDefFoundError(ex.getMessage());
        }
    }

    static Class LINKED_LIST_CLASS;

    static {
        Class linkedListClass;
        // Resolves the class once at class load; a failed lookup surfaces as NoClassDefFoundError.
        LINKED_LIST_CLASS = (linkedListClass = LINKED_LIST_CLASS) == null ? (LINKED_LIST_CLASS = linkedListClass = classForName("java.util.LinkedList")) : linkedListClass;
    }

}
