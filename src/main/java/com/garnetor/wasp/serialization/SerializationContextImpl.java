/*
 * Holds the per-message state the serialization helpers use: a cursor over schema constructs, maps
 * between schema types and Java classes, an identity map of references, and static tables that
 * pick a (de)serializer per class. Each move that puts or enters a construct first swaps the
 * cursor for a copy and returns the old cursor object as a State; leave puts that object back, so
 * moves and leave calls must nest like brackets. Built-in XML Schema types are never registered;
 * type lookups fall back to PrimitiveTypeAccessor and build a new Type of kind 16 on each call.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.wasp.serialization.xml.XMLReflectionDeserializer;
import com.garnetor.wasp.serialization.xml.XMLReflectionSerializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLHashMapDeserializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLHashSetDeserializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLHashtableDeserializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLLinkedListDeserializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLListDeserializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLListSerializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLMapSerializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLPropertiesDeserializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLSetSerializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLSortedMapDeserializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLSortedSetDeserializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLTreeMapDeserializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLTreeSetDeserializer;
import com.garnetor.wasp.serialization.xml.msnet.XMLVectorDeserializer;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * The context of one message: a cursor over the schema, the mapping between schema types and Java
 * classes, the references met, and which (de)serializer each class gets.
 */
public class SerializationContextImpl
    implements SchemaContext, SerializationContext, DeserializationContext, TypeMappingContext, ReferenceSerializationContext {

    /** Class and serializer pairs, the first whose class the data's class extends wins. */
    private static final Object[] SERIALIZERS = {
        List.class, new XMLListSerializer(),
        Set.class, new XMLSetSerializer(),
        Map.class, new XMLMapSerializer(),
        Object.class, new XMLReflectionSerializer()
    };

    /** Class and deserializer pairs, the nearest match first. */
    private static final Object[] DESERIALIZERS = {
        LinkedList.class, new XMLLinkedListDeserializer(),
        Vector.class, new XMLVectorDeserializer(),
        List.class, new XMLListDeserializer(),
        TreeSet.class, new XMLTreeSetDeserializer(),
        SortedSet.class, new XMLSortedSetDeserializer(),
        Set.class, new XMLHashSetDeserializer(),
        Properties.class, new XMLPropertiesDeserializer(),
        Hashtable.class, new XMLHashtableDeserializer(),
        TreeMap.class, new XMLTreeMapDeserializer(),
        SortedMap.class, new XMLSortedMapDeserializer(),
        Map.class, new XMLHashMapDeserializer(),
        Object.class, new XMLReflectionDeserializer()
    };

    /** The cursor as it was before a call that moved it. */
    private static class CursorState implements State {
        /**
         * current is the construct being handled; replacedType, when set, overrides its declared
         * type; children and index are the entered type's subconstructs and the position of the
         * last one returned, -1 before the first.
         */
        SchemaConstruct current;
        Type replacedType;
        SchemaConstruct[] children;
        int index;
    }

    /**
     * children stays null until enterCurrentMember runs, so nextSchemaConstruct requires an
     * entered type.
     */
    private CursorState cursor = new CursorState();

    /**
     * Registering the same class or type name again replaces the earlier entry.
     */
    private Map typesByClass = new HashMap();
    private Map typesByName = new HashMap();
    private Map classesByType = new HashMap();
    /**
     * Keyed by identity, so two equal but distinct objects count as different references.
     */
    private Map references = new IdentityHashMap();

    /**
     * Maps a named schema type to its Java class, both ways.
     */
    public void registerType(Type type, Class javaClass) {
        typesByClass.put(javaClass, type);
        typesByName.put(type.getName(), type);
        classesByType.put(type, javaClass);
    }

    /**
     * The schema type registered for a class, else the built-in simple type of a primitive class;
     * null for another class.
     */
    Type getSchemaType(Class javaClass) {
        Type type = (Type)typesByClass.get(javaClass);
        QName name = PrimitiveTypeAccessor.getPrimitiveType(javaClass);
        // The registered type wins over a built-in one. Order.class gives its registered type,
        // int.class gives a new xsd:int type, and Object.class gives null.
        return type != null || name == null ? type : new Type(name, 16);
    }

    /**
     * The schema type of the given name, registered or built-in; null for another name.
     */
    Type getSchemaType(QName name) {
        Type type = (Type)typesByName.get(name);
        // A built-in name gives a new Type on each call, so two lookups of xsd:int return
        // different objects.
        if (type == null && PrimitiveTypeAccessor.getPrimitiveClass(name.getNamespaceURI(), name.getLocalPart()) != null)
            type = new Type(name, 16);
        return type;
    }

    Class getJavaClass(Type type) {
        Class javaClass = (Class)classesByType.get(type);
        QName name = type.getName();
        // A type without a name is only found when registered; xsd:int falls back to
        // Integer.class, the wrapper rather than int.
        if (javaClass == null && name != null)
            javaClass = PrimitiveTypeAccessor.getPrimitiveClass(name.getNamespaceURI(), name.getLocalPart());
        return javaClass;
    }

    /**
     * Puts a type in place of the declared type of the current construct until it is left.
     */
    void replaceCurrentType(Type type) {
        // The override lasts until nextSchemaConstruct or putSchemaConstruct clears it, or leave
        // restores a cursor saved before it was set.
        cursor.replacedType = type;
    }

    /**
     * The class name of the type's Java class, or null when the type maps to none.
     */
    public String getType(Type type) {
        Class javaClass = getJavaClass(type);
        return javaClass == null ? null : javaClass.getName();
    }

    public Object registerReference(Object data, Type type) {
        // The put returns null the first time an object is registered and the object itself
        // afterwards, so a non-null result means the object was met before; the type argument is
        // not used.
        return references.put(data, data);
    }

    public SerializationChain getSerializationChain(Class javaClass) {
        // A new one-entry chain per call, so its position starts at 0; releasing it does nothing.
        return new SerializationChainImpl(new XMLSerializer[] {(XMLSerializer)find(SERIALIZERS, javaClass)});
    }

    public void releaseSerializationChain(SerializationChain chain) {
    }

    public DeserializationChain getDeserializationChain(Class javaClass) {
        return new DeserializationChainImpl(new XMLDeserializer[] {(XMLDeserializer)find(DESERIALIZERS, javaClass)});
    }

    public void releaseDeserializationChain(DeserializationChain chain) {
    }

    private static Object find(Object[] table, Class javaClass) {
        int i = 0;
        // Rows are class and handler pairs, hence the step of 2, so specific classes must precede
        // their supertypes or the supertype row would catch them. ArrayList skips LinkedList and
        // Vector and stops at List, giving XMLListDeserializer. The explicit Object.class check
        // ends the scan for primitive classes, which Object.class.isAssignableFrom rejects.
        while (!((Class)table[i]).isAssignableFrom(javaClass) && table[i] != Object.class)
            i += 2;
        return table[i + 1];
    }

    public SchemaConstruct getCurrentSchemaConstruct() {
        return cursor.current;
    }

    public SchemaConstruct.ConstructType getCurrentConstructType() {
        // Requires a current construct, as set by putSchemaConstruct or nextSchemaConstruct.
        return cursor.current.getConstructType();
    }

    public QName getCurrentConstructName() {
        return cursor.current.getName();
    }

    /**
     * An override comes first, then a Member's or Attribute's declared type; any other current
     * construct is used as the Type itself.
     */
    public Type getCurrentConstructSchemaType() {
        if (cursor.replacedType != null)
            return cursor.replacedType;
        if (cursor.current instanceof Member)
            return ((Member)cursor.current).getType();
        if (cursor.current instanceof Attribute)
            return ((Attribute)cursor.current).getType();
        return (Type)cursor.current;
    }

    public boolean typeOfCurrentConstructReplaced() {
        return cursor.replacedType != null;
    }

    /**
     * The old cursor object is returned untouched and work continues on a copy, so later moves
     * never alter the saved state.
     */
    private State saveCursor() {
        CursorState saved = cursor;
        cursor = new CursorState();
        cursor.current = saved.current;
        cursor.replacedType = saved.replacedType;
        cursor.children = saved.children;
        cursor.index = saved.index;
        return saved;
    }

    public State putSchemaConstruct(SchemaConstruct construct) {
        State saved = saveCursor();
        cursor.current = construct;
        // The new construct starts without an override; any override on the previous construct
        // survives in the saved state and returns with leave.
        cursor.replacedType = null;
        return saved;
    }

    public State enterCurrentMember() {
        // Read before saving, so an override on the current construct decides whose subconstructs
        // are entered, for example the type named by an xsi:type.
        Type type = getCurrentConstructSchemaType();
        State saved = saveCursor();
        cursor.children = XMLSchemaUtil.getAllSubconstructs(type);
        // -1 makes the first nextSchemaConstruct return children[0].
        cursor.index = -1;
        return saved;
    }

    public SchemaConstruct nextSchemaConstruct() {
        // At the end the cursor stays where it is and null is returned.
        if (cursor.index + 1 >= cursor.children.length)
            return null;
        // An override belongs to the previous construct, so it is cleared before moving on.
        cursor.replacedType = null;
        return cursor.current = cursor.children[++cursor.index];
    }

    public SchemaConstruct nextSchemaConstruct(String namespace, String localName) {
        // Searches forward from the first unvisited child; with index -1 and children customer,
        // quantities, status, a match at i = 2 sets index to 1 and the call below returns status
        // with index 2. Children skipped over are not revisited.
        for (int i = cursor.index + 1; i < cursor.children.length; i++) {
            if (cursor.children[i].containsInFirst(localName)) {
                cursor.index = i - 1;
                return nextSchemaConstruct();
            }
        }
        return null;
    }

    public Member nextMember() {
        // Only valid where the next child is a Member; any other construct makes the cast throw.
        return (Member)nextSchemaConstruct();
    }

    public void leave(State state) {
        // Restores exactly the saved object, discarding every move made since that state was
        // taken.
        cursor = (CursorState)state;
    }
}
