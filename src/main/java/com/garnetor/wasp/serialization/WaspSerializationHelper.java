package com.garnetor.wasp.serialization;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * How Java members are found for schema constructs.
 */
public class WaspSerializationHelper {
    /**
     * Static: one setting shared by every caller of this class.
     */
    private static boolean serializePrivateFields;

    /**
     * Name to PropertyDescriptor (bean properties but "class") or Field (public instance fields;
     * every instance field when private fields are serialized). A property wins over a non-public
     * field of its name.
     */
    public static Map getProperties(Class javaClass) throws IntrospectionException, DuplicateAccessException {
        Map ret = new HashMap();
        PropertyDescriptor[] properties = Introspector.getBeanInfo(javaClass).getPropertyDescriptors();
        for (int i = 0; i < properties.length; i++) {
            // Every object has getClass, which Introspector reports as a property named "class".
            // It carries no data, so it is left out.
            if (!properties[i].getName().equals("class"))
                ret.put(properties[i].getName(), properties[i]);
        }
        // Without private fields there is one pass over getFields, which already holds the
        // inherited public fields. With them, each class up the hierarchy is read through
        // getDeclaredFields.
        for (Class c = javaClass; c != null; c = serializePrivateFields ? c.getSuperclass() : null) {
            Field[] fields = serializePrivateFields ? c.getDeclaredFields() : c.getFields();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                Object known = ret.get(field.getName());
                // Static fields never count. A name already held by a Field came from a subclass,
                // so the subclass field shadows the superclass one.
                if (Modifier.isStatic(field.getModifiers()) || known instanceof Field)
                    continue;
                // A non-public field behind a property is left to the property. A public one would
                // make the name ambiguous, so it is refused.
                if (known == null)
                    ret.put(field.getName(), field);
                else if (Modifier.isPublic(field.getModifiers()))
                    throw new DuplicateAccessException("Both a public field and a property are named " + field.getName() + " in " + javaClass.getName());
            }
        }
        return ret;
    }

    /**
     * The local name of a Member or Attribute; null for a Type, a nested group.
     */
    public static String getConstructJavaMemberName(SchemaConstruct construct) {
        return construct instanceof Type ? null : construct.getName().getLocalPart();
    }

    /**
     * An XML name made a Java identifier: a character that cannot stand in one is dropped and the
     * next is upper-cased ("first-name" gives "firstName").
     */
    public static String mapElementName(String name) {
        StringBuffer ret = new StringBuffer();
        boolean upper = false;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isJavaIdentifierPart(c)) {
                // A leading invalid character is only dropped, because upper-casing needs
                // something before it: "-a" gives "a".
                upper = ret.length() > 0;
            } else {
                ret.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        // Example: "1st" gives "_1st", and a name with no usable character gives "_".
        if (ret.length() == 0 || !Character.isJavaIdentifierStart(ret.charAt(0)))
            ret.insert(0, '_');
        return ret.toString();
    }

    /**
     * Example: "FirstName" gives "firstName", but "URL" stays "URL" because its first two letters
     * are capitals.
     */
    public static String decapitalizeName(String name) {
        return Introspector.decapitalize(name);
    }

    public static boolean serializePrivateFields() {
        return serializePrivateFields;
    }

    /**
     * Switches the use of every instance field and of non-public constructors on or off.
     */
    public static void setSerializePrivateFields(boolean on) {
        // Takes effect on the next getProperties call; maps already returned are not changed.
        serializePrivateFields = on;
    }
}
