package com.garnetor.xml.schema.util;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

public class XMLSchemaUtil {
    /**
     * The children of a type: its Members and nested model groups, in order.
     */
    public static SchemaConstruct[] getAllSubconstructs(Type type) {
        // This is the type's own array, not a copy: changing it changes the type.
        return type.getSubconstructs();
    }

    public static boolean representsElement(SchemaConstruct construct) {
        // Only Members count; nested Types and Attributes are not elements.
        return construct instanceof Member;
    }
}
