package com.garnetor.wasp.serialization;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The built-in XML Schema simple types and the Java classes they map to.
 */
public class PrimitiveTypeAccessor {
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    private static Map types = new HashMap();
    private static Map classes = new HashMap();

    static {
        map(Boolean.class, Boolean.TYPE, "boolean");
        map(Byte.class, Byte.TYPE, "byte");
        map(Short.class, Short.TYPE, "short");
        map(Integer.class, Integer.TYPE, "int");
        map(Long.class, Long.TYPE, "long");
        map(Float.class, Float.TYPE, "float");
        map(Double.class, Double.TYPE, "double");
        map(String.class, null, "string");
        map(BigDecimal.class, null, "decimal");
        map(BigInteger.class, null, "integer");
        map(byte[].class, null, "base64Binary");
        map(QName.class, null, "QName");
    }

    /**
     * Both the wrapper and the primitive map to the name, but the name maps back to the wrapper
     * only. So int.class gives xsd:int, and xsd:int gives Integer.class.
     */
    private static void map(Class javaClass, Class primitiveClass, String localName) {
        QName name = new QName(XSD, localName);
        types.put(javaClass, name);
        if (primitiveClass != null)
            types.put(primitiveClass, name);
        classes.put(name, javaClass);
    }

    /**
     * The built-in type of a class, null for a class that has none.
     */
    public static QName getPrimitiveType(Class javaClass) {
        return (QName)types.get(javaClass);
    }

    /**
     * The class of a built-in type (a wrapper class for a primitive), null for another type.
     */
    public static Class getPrimitiveClass(String namespace, String localName) {
        return (Class)classes.get(new QName(namespace, localName));
    }

    /**
     * The lexical form of a value, null where its class is not mapped. A QName needs the writer's
     * prefixes, so it is not written here either.
     */
    public static String writePrimitiveObject(Object data) {
        if (data instanceof byte[])
            return Base64.getEncoder().encodeToString((byte[])data);
        if (data instanceof BigDecimal)
            return ((BigDecimal)data).toPlainString();
        // A QName or an unmapped class gives null.
        if (data instanceof QName || getPrimitiveType(data.getClass()) == null)
            return null;
        return data.toString();
    }

    /**
     * Parses the lexical form into the class (a primitive class as its wrapper); null text gives
     * null, and so does a class that is not mapped.
     */
    public static Object getPrimitiveObject(Class javaClass, String text) {
        if (text == null)
            return null;
        QName type = getPrimitiveType(javaClass);
        // An unmapped class gets "", matches no branch and gives null. So does QName.
        String local = type == null ? "" : type.getLocalPart();
        String value = text.trim();
        // Strings keep their whitespace; every other type is parsed from the trimmed text.
        if (local.equals("string"))
            return text;
        if (local.equals("boolean"))
            return Boolean.valueOf(value.equals("true") || value.equals("1"));
        // Malformed numeric text throws NumberFormatException from these parses.
        if (local.equals("byte"))
            return Byte.valueOf(value);
        if (local.equals("short"))
            return Short.valueOf(value);
        if (local.equals("int"))
            return Integer.valueOf(value);
        if (local.equals("long"))
            return Long.valueOf(value);
        if (local.equals("float"))
            return Float.valueOf(value);
        if (local.equals("double"))
            return Double.valueOf(value);
        if (local.equals("decimal"))
            return new BigDecimal(value);
        if (local.equals("integer"))
            return new BigInteger(value);
        if (local.equals("base64Binary"))
            return Base64.getMimeDecoder().decode(value);
        return null;
    }
}
