package com.garnetor.wasp.serialization;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.Map;

import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * Classes mapped to a choice type (kind 38). Such a class has
 * <ul>
 * <li>a public constructor (String discriminator, Object value), and no no-arg constructor;</li>
 * <li>a readable member named <code>discriminator</code> that holds the Java member name of the
 * chosen alternative, null when none is chosen;</li>
 * <li>a readable member per alternative, named as its element and typed by its value's class,
 * that returns the value when that alternative is chosen.</li>
 * </ul>
 */
public class ChoiceHelper {
    public static boolean isChoiceEmpty(Object data, String javaClassName) throws Exception {
        // A choice is empty when its discriminator member reads null.
        return getChoiceValue(data, "discriminator") == null;
    }

    public static String getChoiceDiscriminatorString(Object data, Class choiceClass) throws Exception {
        return (String)read(data, getMember(choiceClass, "discriminator"));
    }

    /**
     * The alternative whose element has this local name, or whose Java member has this name.
     */
    public static SchemaConstruct getChoiceConstruct(Type type, String name) {
        SchemaConstruct[] alternatives = XMLSchemaUtil.getAllSubconstructs(type);
        for (int i = 0; i < alternatives.length; i++) {
            String elementName = WaspSerializationHelper.getConstructJavaMemberName(alternatives[i]);
            // The name may be the alternative's member name, or that name as mapElementName maps
            // it. The first match wins.
            if (name.equals(elementName) || name.equals(WaspSerializationHelper.mapElementName(elementName)))
                return alternatives[i];
        }
        // No alternative matched.
        return null;
    }

    public static Object getChoiceValue(Object data, String javaMemberName) throws Exception {
        return read(data, getMember(data.getClass(), javaMemberName));
    }

    public static Object newEmptyInstance(Class choiceClass) throws Exception {
        // Both arguments are null, so the discriminator reads null and isChoiceEmpty gives true.
        return newInstance(choiceClass, null, null);
    }

    public static Object newInstance(Class choiceClass, Object discriminator, Object value) throws Exception {
        // Only the (String, Object) constructor is used. A class without it fails with
        // NoSuchMethodException.
        return choiceClass.getConstructor(new Class[] {String.class, Object.class}).newInstance(new Object[] {discriminator, value});
    }

    /**
     * The discriminator of the alternative written as this element: its Java member name.
     */
    public static Object getChoiceClassDiscriminator(Class choiceClass, String elementName) throws Exception {
        Object member = getMember(choiceClass, elementName);
        // The discriminator is the Java member's name, not the element name.
        return member instanceof Field ? ((Field)member).getName() : ((PropertyDescriptor)member).getName();
    }

    /**
     * The class of the alternative written as this element.
     */
    public static Class getChoiceClass(Class choiceClass, String elementName, Object unused) throws Exception {
        Object member = getMember(choiceClass, elementName);
        return member instanceof Field ? ((Field)member).getType() : ((PropertyDescriptor)member).getPropertyType();
    }

    private static Object getMember(Class choiceClass, String name) throws Exception {
        Map props = WaspSerializationHelper.getProperties(choiceClass);
        // The name is tried as given, then as mapElementName maps it. A name found by neither
        // lookup throws DeserializationException.
        Object member = props.get(name);
        if (member == null)
            member = props.get(WaspSerializationHelper.mapElementName(name));
        if (member == null)
            throw new DeserializationException("No member " + name + " in choice class " + choiceClass.getName());
        return member;
    }

    private static Object read(Object data, Object member) throws Exception {
        if (member instanceof Field)
            return ((Field)member).get(data);
        // A property is read through its getter.
        return ((PropertyDescriptor)member).getReadMethod().invoke(data, new Object[0]);
    }
}
