package com.garnetor.wasp.serialization;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Typesafe enumeration classes: each constant is a public static field of the class.
 */
public class EnumHelper {
    /**
     * The public static field of the value's class that holds this value, null when none does.
     */
    public static Field getEnumField(Object value) throws IllegalAccessException {
        Field[] fields = value.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            // The test is identity, not equals, so only the constant instance itself matches. The
            // first such field in getFields order is returned.
            if (Modifier.isStatic(fields[i].getModifiers()) && fields[i].get(null) == value)
                return fields[i];
        }
        return null;
    }

    /**
     * The constant of the class whose XML value, per the type's SimpleTypeEnumExtension, is the
     * given one.
     */
    public static Object deserializeEnumeration(Class enumClass, String xmlValue, Type type) throws MessageProcessingException {
        SimpleTypeEnumExtension ext = (SimpleTypeEnumExtension)type.getExtension("SimpleTypeEnumExtension");
        try {
            // For example, Status maps "shipped" to field SHIPPED. Any failure here becomes a
            // MessageProcessingException, including a type without the extension or an unknown
            // value.
            return enumClass.getField(ext.getFieldName(xmlValue)).get(null);
        } catch (Exception e) {
            throw new MessageProcessingException("No constant of " + enumClass.getName() + " has the value '" + xmlValue + "'", e);
        }
    }
}
