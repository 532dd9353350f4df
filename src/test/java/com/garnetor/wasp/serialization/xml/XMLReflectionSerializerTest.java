/*
 * Drives a reflection-based round trip of a Bean through a schema that mixes plain elements,
 * attributes, an attribute group, a decimal with an attribute, a type with named constants
 * (Color), a space-separated attribute of such constants, a repeated element, a nested anonymous
 * group, an optional member and one built with the flag true. beanMember and bean build a fresh
 * schema and sample on every call. The tests compare exact output, read it back and check refusals
 * for an unknown element, a schema member with no Java field, nil on a member built with the flag
 * false, and occurrence limits. Two static switches, the call context and private-field access,
 * are set by some tests and cleared in reset after each one.
 */
package com.garnetor.wasp.serialization.xml;

import static com.garnetor.wasp.serialization.Schemas.*;
import static org.junit.Assert.*;

import com.garnetor.wasp.serialization.SerializationContextImpl;
import com.garnetor.wasp.serialization.WaspSerializationHelper;

import java.math.BigDecimal;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.SimpleTypeListExtension;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.junit.After;
import org.junit.Test;
import org.systinet.wasp.webservice.CallContext;
import org.systinet.wasp.webservice.Current;
import org.systinet.xml.schema.validation.ValidationConfig;
import org.systinet.xml.schema.validation.ValidationException;

public class XMLReflectionSerializerTest {
    /**
     * The private constructor leaves RED and GREEN as the only instances; the round-trip test uses
     * assertSame on GREEN, so reading must return these constants rather than new objects.
     */
    public static class Color {
        public static final Color RED = new Color("red");
        public static final Color GREEN = new Color("green");
        private String value;

        private Color(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * value has only accessors while currency is a public field; in the schema value is the
     * element's decimal content and currency its attribute.
     */
    public static class Price {
        private BigDecimal value;
        public String currency;

        public BigDecimal getValue() {
            return value;
        }

        public void setValue(BigDecimal value) {
            this.value = value;
        }
    }

    /**
     * Field names match the member and attribute names in beanMember; bean() leaves optional and
     * note null, and the expected output has no optional element but a nil note.
     */
    public static class Bean {
        public String name;
        public int count;
        public int[] numbers;
        public String[] tags;
        public int id;
        public String lang;
        public Price price;
        public Color color;
        public Color tone;
        public Color[] palette;
        public QName qname;
        public byte[] data;
        public int x;
        public String optional;
        public String note;
    }

    private SerializationContextImpl context = new SerializationContextImpl();

    /**
     * Built anew on each call, so color, tone and palette each refer to a separate Color type
     * object of the same name; the constants map RED to "red" and GREEN to "green", the text that
     * is written.
     */
    private static Type colorType() {
        Type color = type("Color", 20);
        color.setBaseType(xsd("string"));
        SimpleTypeEnumExtension ext = new SimpleTypeEnumExtension();
        ext.addConstant("RED", "red");
        ext.addConstant("GREEN", "green");
        color.setExtension("SimpleTypeEnumExtension", ext);
        return color;
    }

    private static Member beanMember() {
        // Kind 19 over a decimal base with a currency attribute, written as <price
        // currency="EUR">9.50</price>.
        Type price = type("Price", 19);
        price.setBaseType(xsd("decimal"));
        price.setAttributes(new Attribute[] {new Attribute(new QName("currency"), xsd("string"))});
        // Anonymous kind-17 type over Color; the palette attribute holding RED and GREEN is
        // written as "red green".
        Type palette = type(null, 17);
        palette.setExtension("SimpleTypeListExtension", new SimpleTypeListExtension(colorType()));
        // Built with the flag true; with a null field it is written as <note xsi:nil="1"></note>.
        Member note = new Member(new QName("note"), xsd("string"), true);
        // The member order here is the element order in the output. numbers goes through an
        // ArrayOfInt wrapper with one item per entry, while tags, with max -1, repeats the tags
        // element itself for each entry. The anonymous kind-32 child puts x straight inside bean
        // with no wrapper element.
        Type bean = type("Bean", 32,
            member("name", xsd("string"), 1, 1),
            member("count", xsd("int"), 1, 1),
            member("numbers", type("ArrayOfInt", 32, member("item", xsd("int"), 0, -1)), 1, 1),
            member("tags", xsd("string"), 0, -1),
            member("price", price, 1, 1),
            member("color", colorType(), 1, 1),
            member("qname", xsd("QName"), 1, 1),
            member("data", xsd("base64Binary"), 1, 1),
            type(null, 32, member("x", xsd("int"), 1, 1)),
            member("optional", xsd("string"), 0, 1),
            note);
        // lang enters the attribute group through the Attribute copy constructor; attributes are
        // written as id, tone, then the group's lang and palette.
        Attribute lang = new Attribute(new QName("lang"), xsd("string"));
        bean.setAttributes(new Attribute[] {new Attribute(new QName("id"), xsd("int")), new Attribute(new QName("tone"), colorType())});
        bean.setAttributeGroups(new AttributeGroup[] {new AttributeGroup(new Attribute[] {new Attribute(lang), new Attribute(new QName("palette"), palette)}, null)});
        return new Member(new QName(NS, "bean"), bean, false);
    }

    private static Bean bean() {
        Bean bean = new Bean();
        bean.name = "a<b";
        bean.count = 3;
        bean.numbers = new int[] {1, 2};
        bean.tags = new String[] {"p", "q"};
        bean.id = 7;
        bean.lang = "en";
        bean.price = new Price();
        // "9.50" keeps scale 2, so the trailing zero appears in the written price.
        bean.price.setValue(new BigDecimal("9.50"));
        bean.price.currency = "EUR";
        bean.color = Color.GREEN;
        bean.tone = Color.RED;
        bean.palette = new Color[] {Color.RED, Color.GREEN};
        // Written as t:local because write binds t to NS.
        bean.qname = new QName(NS, "local");
        // The bytes 1, 2, 3 are written in base64 as AQID.
        bean.data = new byte[] {1, 2, 3};
        bean.x = 5;
        return bean;
    }

    /**
     * Runs after every test so the static call context and private-field switch don't carry into
     * later tests.
     */
    @After
    public void reset() {
        Current.setCallContext(null);
        WaspSerializationHelper.setSerializePrivateFields(false);
    }

    @Test
    public void beanIsWrittenAndReadBack() throws Exception {
        String xml = write(context, beanMember(), bean());
        // The name a<b is escaped as a&lt;b, and optional has no element since its field is null.
        assertEquals("<t:bean " + DECLARATIONS + " xsi:type=\"t:Bean\" id=\"7\" tone=\"red\" lang=\"en\" palette=\"red green\">"
            + "<name xsi:type=\"xsd:string\">a&lt;b</name><count xsi:type=\"xsd:int\">3</count>"
            + "<numbers xsi:type=\"t:ArrayOfInt\"><item xsi:type=\"xsd:int\">1</item><item xsi:type=\"xsd:int\">2</item></numbers>"
            + "<tags xsi:type=\"xsd:string\">p</tags><tags xsi:type=\"xsd:string\">q</tags>"
            + "<price xsi:type=\"t:Price\" currency=\"EUR\">9.50</price><color xsi:type=\"t:Color\">green</color>"
            + "<qname xsi:type=\"xsd:QName\">t:local</qname><data xsi:type=\"xsd:base64Binary\">AQID</data>"
            + "<x xsi:type=\"xsd:int\">5</x><note xsi:nil=\"1\"></note></t:bean>", xml);

        Bean read = (Bean)read(context, beanMember(), xml, Bean.class);
        assertEquals("a<b", read.name);
        assertArrayEquals(new int[] {1, 2}, read.numbers);
        assertSame(Color.GREEN, read.color);
        assertArrayEquals(new Color[] {Color.RED, Color.GREEN}, read.palette);
        assertEquals(new QName(NS, "local"), read.qname);
        assertNull(read.note);
        // Writing the Bean that was read gives the same text, so every written field survives the
        // round trip.
        assertEquals(xml, write(context, beanMember(), read));
    }

    @Test
    public void unexpectedElementIsRefused() throws Exception {
        // Puts an empty bogus element just before count, right after name; the read must fail with
        // a message naming it.
        String xml = write(context, beanMember(), bean()).replace("<count", "<bogus/><count");
        try {
            read(context, beanMember(), xml, Bean.class);
            fail();
        } catch (MessageProcessingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("bogus"));
        }
    }

    @Test
    public void schemaMemberWithoutJavaMemberIsRefusedBothWays() throws Exception {
        // The schema member missing has no field in Bean: writing fails with
        // MessageCreatingException, reading with a MessageProcessingException whose cause names
        // it.
        Member top = new Member(new QName(NS, "bean"), type(null, 32, member("missing", xsd("string"), 1, 1)), false);
        try {
            write(context, top, bean());
            fail();
        } catch (MessageCreatingException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("missing"));
        }
        try {
            read(context, top, "<t:bean xmlns:t=\"urn:test\"><missing>v</missing></t:bean>", Bean.class);
            fail();
        } catch (MessageProcessingException e) {
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("missing"));
        }
    }

    @Test(expected = MessageProcessingException.class)
    public void nilOnMemberThatIsNotNillableIsRefused() throws Exception {
        // name is built by member(...) with the flag false; replacing its content with xsi:nil
        // must make the read fail.
        String xml = write(context, beanMember(), bean()).replace("<name xsi:type=\"xsd:string\">a&lt;b</name>", "<name xsi:nil=\"true\"/>");
        read(context, beanMember(), xml, Bean.class);
    }

    @Test
    public void occurrencesAreCheckedOnlyWithValidationConfig() throws Exception {
        // item needs at least 3 occurrences and name is required, yet with no call context a
        // two-item array and an empty bean both pass; once a ValidationConfig is stored under
        // validation.config.key in the current call context, the same write and read throw
        // ValidationException.
        Type arrayOfInt = type("ArrayOfInt", 32, member("item", xsd("int"), 3, -1));
        Member numbers = new Member(new QName(NS, "numbers"), arrayOfInt, false);
        Member bean = new Member(new QName(NS, "bean"), type(null, 32, member("name", xsd("string"), 1, 1)), false);
        String empty = "<t:bean xmlns:t=\"urn:test\"></t:bean>";
        assertEquals(2, ((int[])read(context, numbers, write(context, numbers, new int[] {1, 2}), int[].class)).length);
        assertNull(((Bean)read(context, bean, empty, Bean.class)).name);

        CallContext call = new CallContext();
        call.getContextData().put("validation.config.key", new ValidationConfig(3, 4));
        Current.setCallContext(call);
        try {
            write(context, numbers, new int[] {1, 2});
            fail();
        } catch (ValidationException e) {
        }
        try {
            read(context, bean, empty, Bean.class);
            fail();
        } catch (ValidationException e) {
        }
    }

    /**
     * Private field and private constructor; the test below switches private-field access on
     * before round-tripping it, and reset switches it off.
     */
    public static class Hidden {
        private String secret;

        private Hidden() {
        }
    }

    @Test
    public void privateFieldsGoThroughWhenSwitchedOn() throws Exception {
        WaspSerializationHelper.setSerializePrivateFields(true);
        Member top = new Member(new QName(NS, "hidden"), type(null, 32, member("secret", xsd("string"), 1, 1)), false);
        Hidden hidden = new Hidden();
        hidden.secret = "s";
        String xml = write(context, top, hidden);
        assertEquals("<t:hidden " + DECLARATIONS + "><secret xsi:type=\"xsd:string\">s</secret></t:hidden>", xml);
        assertEquals("s", ((Hidden)read(context, top, xml, Hidden.class)).secret);
    }
}
