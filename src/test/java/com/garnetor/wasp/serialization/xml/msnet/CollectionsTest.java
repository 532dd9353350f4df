/*
 * Checks how List, Set and Map values are written in the shape of ArrayList and Hashtable types: a
 * list becomes an Items wrapper of anyType elements, and a map becomes Keys and Values wrappers of
 * equal length. One test round-trips a Bean holding all three, and one reads the same two
 * documents into many declared collection classes and checks which implementation comes back. The
 * others check that a list met twice while gathering references, and malformed input, are refused.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import static com.garnetor.wasp.serialization.Schemas.*;
import static org.junit.Assert.*;

import com.garnetor.wasp.serialization.SerializationContextImpl;
import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.junit.Test;

public class CollectionsTest {
    public static class Bean {
        public List list;
        public Set set;
        public Map map;
    }

    /**
     * These schema objects are static and shared by all tests; only the per-test context changes,
     * for instance by registering LIST.
     */
    private static final Type ARRAY_OF_ANY_TYPE = type("ArrayOfAnyType", 32, anyTypeItems());
    private static final Type LIST = type("ArrayList", 32, member("Items", ARRAY_OF_ANY_TYPE, 1, 1));
    /**
     * Keys and Values pair by position, the i-th key with the i-th value, so the round-trip map
     * gives k to 3 and 4 to null.
     */
    private static final Type MAP = type("Hashtable", 32, member("Keys", ARRAY_OF_ANY_TYPE, 1, 1), member("Values", ARRAY_OF_ANY_TYPE, 1, 1));
    /**
     * set uses the LIST type too, so a Set is written like a list and read back to compare equal
     * as a set.
     */
    private static final Member BEAN = new Member(new QName(NS, "bean"), type(null, 32, member("list", LIST, 0, 1), member("set", LIST, 0, 1), member("map", MAP, 0, 1)), false);

    /**
     * Items are built with the flag true, and null entries come out as xsi:nil="1".
     */
    private static Member anyTypeItems() {
        // Items are of xsd anyType, so each entry carries its own xsi:type, such as xsd:string for
        // "a" and xsd:int for 1.
        Member items = new Member(new QName("anyType"), new Type(new QName(XSD, "anyType"), 32), true);
        items.setMinOccurs(0);
        items.setMaxOccurs(-1);
        return items;
    }

    private SerializationContextImpl context = new SerializationContextImpl();

    @Test
    public void listSetAndMapAreWrittenAndReadBack() throws Exception {
        Bean bean = new Bean();
        // The null entry checks that a nil item survives; LinkedHashSet and LinkedHashMap fix the
        // iteration order the expected string depends on.
        bean.list = new ArrayList(Arrays.asList(new Object[] {"a", Integer.valueOf(1), null}));
        bean.set = new LinkedHashSet(Arrays.asList(new Object[] {"s", Integer.valueOf(2)}));
        bean.map = new LinkedHashMap();
        bean.map.put("k", Integer.valueOf(3));
        bean.map.put(Integer.valueOf(4), null);
        String xml = write(context, BEAN, bean);
        assertEquals("<t:bean " + DECLARATIONS + ">"
            + "<list xsi:type=\"t:ArrayList\"><Items><anyType xsi:type=\"xsd:string\">a</anyType><anyType xsi:type=\"xsd:int\">1</anyType><anyType xsi:nil=\"1\"></anyType></Items></list>"
            + "<set xsi:type=\"t:ArrayList\"><Items><anyType xsi:type=\"xsd:string\">s</anyType><anyType xsi:type=\"xsd:int\">2</anyType></Items></set>"
            + "<map xsi:type=\"t:Hashtable\"><Keys><anyType xsi:type=\"xsd:string\">k</anyType><anyType xsi:type=\"xsd:int\">4</anyType></Keys>"
            + "<Values><anyType xsi:type=\"xsd:int\">3</anyType><anyType xsi:nil=\"1\"></anyType></Values></map></t:bean>", xml);

        Bean read = (Bean)read(context, BEAN, xml, Bean.class);
        // Collections compare with equals, so the classes read back need not match the ones
        // written.
        assertEquals(bean.list, read.list);
        assertEquals(bean.set, read.set);
        assertEquals(bean.map, read.map);
    }

    @Test
    public void declaredClassPicksTheImplementation() throws Exception {
        context.registerType(LIST, ArrayList.class);
        Member list = new Member(new QName(NS, "list"), LIST, false);
        Member map = new Member(new QName(NS, "map"), MAP, false);
        // Arrays.asList("b", "a") gives two items in that order, so each read below must have size
        // 2 for list and set classes and 1 for maps.
        String listXml = write(context, list, Arrays.asList(new Object[] {"b", "a"}));
        String mapXml = write(context, map, new HashMap(java.util.Collections.singletonMap("k", "v")));
        // Pairs of declared class and expected result class: concrete classes come back as
        // themselves, while List, Set, SortedSet, Map and SortedMap come back as ArrayList,
        // HashSet, TreeSet, HashMap and TreeMap.
        Class[] declaredAndRead = {
            ArrayList.class, ArrayList.class, LinkedList.class, LinkedList.class, Vector.class, Vector.class, List.class, ArrayList.class,
            HashSet.class, HashSet.class, TreeSet.class, TreeSet.class, SortedSet.class, TreeSet.class, Set.class, HashSet.class,
            HashMap.class, HashMap.class, Hashtable.class, Hashtable.class, Properties.class, Properties.class,
            TreeMap.class, TreeMap.class, SortedMap.class, TreeMap.class, Map.class, HashMap.class};
        // Steps by 2 over the pairs; isMap picks both the schema member and the document, so
        // Properties, being a Map, reads the map XML.
        for (int i = 0; i < declaredAndRead.length; i += 2) {
            boolean isMap = Map.class.isAssignableFrom(declaredAndRead[i]);
            Object read = read(context, isMap ? map : list, isMap ? mapXml : listXml, declaredAndRead[i]);
            assertEquals(declaredAndRead[i].getName(), declaredAndRead[i + 1], read.getClass());
            assertEquals(isMap ? 1 : 2, isMap ? ((Map)read).size() : ((java.util.Collection)read).size());
        }
    }

    @Test(expected = MessageCreatingException.class)
    public void listMetTwiceIsRefused() throws Exception {
        context.registerType(LIST, ArrayList.class);
        List inner = new ArrayList(Arrays.asList(new Object[] {"x"}));
        // outer holds the same inner list twice; grabReferences must throw
        // MessageCreatingException when it meets inner the second time.
        List outer = new ArrayList(Arrays.asList(new Object[] {inner, inner}));
        // No leave follows because the context is not used again in this test.
        context.putSchemaConstruct(new Member(new QName(NS, "list"), LIST, false));
        SerializationHelper.grabReferences(outer, context);
    }

    @Test
    public void malformedInputIsRefused() throws Exception {
        String open = "<t:bean " + DECLARATIONS + ">";
        // The first document has one key and no values, the second an unknown element after Items;
        // each message must contain the reason at the same index.
        String[] malformed = {
            open + "<map><Keys><anyType xsi:type=\"xsd:int\">1</anyType></Keys><Values></Values></map></t:bean>",
            open + "<list><Items></Items><bogus/></list></t:bean>"};
        String[] reasons = {"Number of Keys", "bogus"};
        for (int i = 0; i < malformed.length; i++) {
            try {
                read(context, BEAN, malformed[i], Bean.class);
                fail(malformed[i]);
            } catch (MessageProcessingException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(reasons[i]));
            }
        }
    }
}
