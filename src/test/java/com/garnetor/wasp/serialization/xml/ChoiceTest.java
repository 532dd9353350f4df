/*
 * Checks round trips of a Holder whose one member has a kind-38 type with two alternatives: a
 * string label, or a Point with one int. Shape reports the chosen alternative through
 * getDiscriminator and has one getter per alternative, each returning null unless the
 * discriminator names it. The tests compare the written text and the Shapes read back, all through
 * a context that each test gets anew.
 */
package com.garnetor.wasp.serialization.xml;

import static com.garnetor.wasp.serialization.Schemas.*;
import static org.junit.Assert.*;

import com.garnetor.wasp.serialization.Schemas;
import com.garnetor.wasp.serialization.SerializationContextImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;
import org.junit.Test;

public class ChoiceTest {
    public static class Point {
        public int x;
    }

    public static class Shape {
        public String id;
        /**
         * Name of the chosen alternative; getLabel and getPoint check it before casting value, so
         * a getter never casts a value of the other alternative.
         */
        private String discriminator;
        private Object value;

        public Shape(String discriminator, Object value) {
            this.discriminator = discriminator;
            this.value = value;
        }

        public String getDiscriminator() {
            return discriminator;
        }

        public String getLabel() {
            // For Shape("point", p) this gives null; only a "label" discriminator reaches the
            // String cast.
            return "label".equals(discriminator) ? (String)value : null;
        }

        public Point getPoint() {
            return "point".equals(discriminator) ? (Point)value : null;
        }
    }

    public static class Holder {
        public Shape shape;
    }

    /**
     * JUnit makes a new instance for each test, so the registration in the first test does not
     * carry into the others.
     */
    private SerializationContextImpl context = new SerializationContextImpl();
    /**
     * Both alternatives are built with the constructor flag true, unlike member(...); the nil test
     * reads each of them with xsi:nil.
     */
    private Type shapeType = type("Shape", 38, new Member(new QName("label"), xsd("string"), true), new Member(new QName("point"), type("Point", 32, member("x", xsd("int"), 1, 1)), true));
    /**
     * Anonymous kind-32 top type with one required shape member, written as the t:holder element.
     */
    private Member holder = new Member(new QName(NS, "holder"), type(null, 32, member("shape", shapeType, 1, 1)), false);

    private String write(Shape shape) throws Exception {
        Holder data = new Holder();
        data.shape = shape;
        return Schemas.write(context, holder, data);
    }

    private Shape read(String xml) throws Exception {
        return ((Holder)Schemas.read(context, holder, xml, Holder.class)).shape;
    }

    /**
     * The shape element always carries xsi:type t:Shape, also when the choice inside it is empty.
     */
    private static String holderXml(String shape) {
        return "<t:holder " + DECLARATIONS + "><shape xsi:type=\"t:Shape\">" + shape + "</shape></t:holder>";
    }

    @Test
    public void eachAlternativeIsWrittenAndReadBack() throws Exception {
        // Registers Shape as the Java class for shapeType in this context before writing and
        // reading.
        context.registerType(shapeType, Shape.class);
        String xml = write(new Shape("label", "hi"));
        assertEquals(holderXml("<label xsi:type=\"xsd:string\">hi</label>"), xml);
        assertEquals("hi", read(xml).getLabel());

        Point point = new Point();
        point.x = 4;
        xml = write(new Shape("point", point));
        assertEquals(holderXml("<point xsi:type=\"t:Point\"><x xsi:type=\"xsd:int\">4</x></point>"), xml);
        Shape read = read(xml);
        assertEquals("point", read.getDiscriminator());
        assertEquals(4, read.getPoint().x);
    }

    @Test
    public void baseTypeMembersComeBeforeTheAlternative() throws Exception {
        // Adds a base type to shapeType; the expected string has its id member written before the
        // label alternative.
        shapeType.setBaseType(type("Base", 32, member("id", xsd("string"), 1, 1)));
        Shape shape = new Shape("label", "hi");
        shape.id = "s1";
        assertEquals(holderXml("<id xsi:type=\"xsd:string\">s1</id><label xsi:type=\"xsd:string\">hi</label>"), write(shape));
    }

    @Test
    public void nilAlternativesAndEmptyChoice() throws Exception {
        // Both alternatives appear as nil elements, with whitespace between them; the read keeps
        // label as the discriminator and a null label, so the first of them sets the choice.
        Shape read = read(holderXml("<label xsi:nil=\"1\"/> <point xsi:nil=\"true\"></point>"));
        assertEquals("label", read.getDiscriminator());
        assertNull(read.getLabel());

        // With no child elements the discriminator stays null, and writing that Shape again gives
        // an empty shape element.
        read = read(holderXml(""));
        assertNull(read.getDiscriminator());
        assertEquals(holderXml(""), write(read));
    }
}
