/*
 * Builds a small order schema by hand, registers Java classes for its named types in one
 * SerializationContextImpl, writes a filled Order as XML with SerializationHelper, then reads that
 * XML back into a new Order and prints both. The helpers member, type and xsd only assemble schema
 * constructs for main. Writing and reading each place the top member on the context's cursor with
 * putSchemaConstruct and restore it with leave around the helper call. The writer's prefixes are
 * bound before serializing, and the tokenizer is moved onto the first non-whitespace event before
 * deserializing.
 */
import com.garnetor.wasp.serialization.SerializationContextImpl;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.xml.TokenWriterImpl;
import com.garnetor.xml.TokenizerImpl;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.Token;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.Type;

/**
 * Writes an order as XML laid out by a small schema, then reads it back.
 */
public class Example {
    /**
     * Namespace of the built-in types made by xsd(); bound to the prefix "xsd" before writing.
     */
    static final String XSD = "http://www.w3.org/2001/XMLSchema";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    /**
     * Namespace of the example's named types and of the top element; member and attribute names
     * made here carry no namespace.
     */
    static final String NS = "urn:example:orders";

    /**
     * Typesafe enumeration: the private constructor leaves SHIPPED and OPEN as the only instances,
     * both public static fields, and their values match the constants added to the Status schema
     * type in main.
     */
    public static class Status {
        public static final Status OPEN = new Status("open");
        public static final Status SHIPPED = new Status("shipped");
        private String value;

        private Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Field names match the id attribute and the customer, quantities, status, notes and prices
     * members of the Order schema type built in main.
     */
    public static class Order {
        public int id;
        public String customer;
        public int[] quantities;
        public Status status;
        public List notes;
        public Map prices;
    }

    /**
     * minOccurs and maxOccurs pass through unchanged; main gives -1 as maxOccurs for the repeated
     * anyType and quantity elements.
     */
    static Member member(String name, Type type, int minOccurs, int maxOccurs) {
        Member member = new Member(new QName(name), type, true);
        member.setMinOccurs(minOccurs);
        member.setMaxOccurs(maxOccurs);
        return member;
    }

    /**
     * The children become the type's subconstructs, which
     * SerializationContextImpl.enterCurrentMember later lists through
     * XMLSchemaUtil.getAllSubconstructs.
     */
    static Type type(String name, int kind, SchemaConstruct[] children) {
        Type type = new Type(new QName(NS, name), kind);
        type.setSubconstructs(children);
        return type;
    }

    /**
     * Kind 16 is the same kind SerializationContextImpl gives to the built-in types it creates in
     * getSchemaType.
     */
    static Type xsd(String name) {
        return new Type(new QName(XSD, name), 16);
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        // The schema: a sequence type with an attribute, an enumeration, and the .NET layout of
        // Lists (Items of anyType) and Maps (Keys and Values of anyType).
        Type arrayOfAnyType = type("ArrayOfAnyType", 32, new SchemaConstruct[] {
            member("anyType", new Type(new QName(XSD, "anyType"), 32), 0, -1)});
        // A List is an element holding one Items child, whose type repeats anyType entries; the
        // map below keeps keys and values in two parallel lists.
        Type list = type("ArrayList", 32, new SchemaConstruct[] {member("Items", arrayOfAnyType, 1, 1)});
        Type map = type("Hashtable", 32, new SchemaConstruct[] {member("Keys", arrayOfAnyType, 1, 1), member("Values", arrayOfAnyType, 1, 1)});
        // EnumHelper.deserializeEnumeration uses this extension to map a read value back to a
        // field: "shipped" gives the field name SHIPPED, whose static value is Status.SHIPPED.
        Type status = new Type(new QName(NS, "Status"), 20);
        SimpleTypeEnumExtension statusValues = new SimpleTypeEnumExtension();
        statusValues.addConstant("OPEN", "open");
        statusValues.addConstant("SHIPPED", "shipped");
        // The key must be "SimpleTypeEnumExtension", the name EnumHelper passes to getExtension.
        status.setExtension("SimpleTypeEnumExtension", statusValues);
        Type quantities = type("ArrayOfInt", 32, new SchemaConstruct[] {member("quantity", xsd("int"), 0, -1)});
        Type order = type("Order", 32, new SchemaConstruct[] {
            member("customer", xsd("string"), 1, 1),
            member("quantities", quantities, 1, 1),
            member("status", status, 1, 1),
            member("notes", list, 0, 1),
            member("prices", map, 0, 1)});
        // id is written as an attribute of the order element, not as a child element.
        order.setAttributes(new Attribute[] {new Attribute(new QName("id"), xsd("int"))});
        Member top = new Member(new QName(NS, "order"), order, false);

        // The context of one message, with the caller's types registered.
        SerializationContextImpl context = new SerializationContextImpl();
        // Each call fills the class-to-type, name-to-type and type-to-class maps; writing Order
        // then finds the order type, whose name equals the top member's declared type, so no type
        // replacement happens.
        context.registerType(order, Order.class);
        context.registerType(status, Status.class);
        // ArrayList and HashMap get their serializers from the context's tables by interface:
        // XMLListSerializer and XMLMapSerializer, while Order falls to XMLReflectionSerializer.
        context.registerType(list, ArrayList.class);
        context.registerType(map, HashMap.class);

        Order data = new Order();
        data.id = 42;
        data.customer = "Ada";
        data.quantities = new int[] {3, 1};
        data.status = Status.SHIPPED;
        data.notes = new ArrayList();
        data.notes.add("fragile");
        // String, Integer and BigDecimal all have built-in types in PrimitiveTypeAccessor; the
        // BigDecimal is written with toPlainString as 1.25.
        data.notes.add(Integer.valueOf(7));
        data.prices = new HashMap();
        data.prices.put("pen", new java.math.BigDecimal("1.25"));

        // Write: the xsd and xsi prefixes are bound before the first element.
        StringWriter xml = new StringWriter();
        TokenWriterImpl writer = new TokenWriterImpl(xml);
        writer.setPrefixForNamespace("xsd", XSD);
        writer.setPrefixForNamespace("xsi", XSI);
        // The prefix "o" is bound to the orders namespace as well.
        writer.setPrefixForNamespace("o", NS);
        // Saves the empty cursor and makes the top member current; the returned state must go back
        // to leave once writing ends.
        SchemaContext.State state = context.putSchemaConstruct(top);
        SerializationHelper.serialize(writer, data, context);
        // Restores the cursor saved above, so the same context can be reused for reading.
        context.leave(state);
        System.out.println(xml);

        // Read it back.
        TokenizerImpl tokenizer = new TokenizerImpl(new StringReader(xml.toString()));
        // deserializeCurrent expects the tokenizer on the element's start tag, so leading
        // whitespace text is passed over first.
        SerializationHelper.nextNonWhitespace(tokenizer);
        state = context.putSchemaConstruct(top);
        // The fresh Token is filled by deserializeCurrent from the start tag; Order.class is
        // narrowed only if an xsi:type names a registered subclass.
        Order read = (Order)SerializationHelper.deserializeCurrent(tokenizer, new Token(), Order.class, context);
        context.leave(state);
        System.out.println("id=" + read.id + " customer=" + read.customer + " quantities=" + java.util.Arrays.toString(read.quantities)
            + " status=" + read.status.getValue() + " notes=" + read.notes + " prices=" + read.prices);
    }
}
