package org.garnetor.xml.schema;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stored on an enumeration type (kind 20) under "SimpleTypeEnumExtension": maps each constant
 * field of the Java enumeration class, by its name, to its XML value.
 */
public class SimpleTypeEnumExtension {
    /**
     * Field name to XML value; adding the same field twice keeps the last value.
     */
    private Map xmlValues = new HashMap();

    public void addConstant(String fieldName, String xmlValue) {
        xmlValues.put(fieldName, xmlValue);
    }

    /**
     * The XML value of the constant held by the given field, null when it has none.
     */
    public String getXMLValue(Field constant) {
        // Matched by field name only; the declaring class is not compared.
        return constant == null ? null : (String)xmlValues.get(constant.getName());
    }

    /**
     * The name of the constant field whose XML value is the given one, null when none is.
     */
    public String getFieldName(String xmlValue) {
        // A linear search. If two fields share a value, which one is returned depends on HashMap
        // order.
        for (Iterator i = xmlValues.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry)i.next();
            if (entry.getValue().equals(xmlValue))
                return (String)entry.getKey();
        }
        return null;
    }
}
