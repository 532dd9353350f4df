/*
 * Tests the serialization helpers. It checks that a public field and a property with one name are
 * refused, that an XML name which is no Java identifier still reaches its field both ways, the
 * lexical forms of primitive values, that an unknown enumeration value is refused, and that the
 * token writer generates prefixes.
 */
package com.garnetor.wasp.serialization;

import static com.garnetor.wasp.serialization.Schemas.*;
import static org.junit.Assert.*;

import com.garnetor.xml.TokenWriterImpl;

import java.io.StringWriter;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.junit.Test;

public class HelpersTest {
    /**
     * Has a public field and a getter both named name, which getProperties refuses with
     * DuplicateAccessException.
     */
    public static class Both {
        public String name;

        public String getName() {
            return name;
        }
    }

    /**
     * The field firstName is meant to be reached from the XML name first-name.
     */
    public static class Dashed {
        public String firstName;
    }

    @Test(expected = DuplicateAccessException.class)
    public void publicFieldAndPropertyOfOneNameAreRefused() throws Exception {
        WaspSerializationHelper.getProperties(Both.class);
    }

    @Test
    public void xmlNameThatIsNoJavaIdentifierFindsItsMember() throws Exception {
        // A sequence type (kind 32) with a single child element whose name contains a dash.
        Member top = new Member(new QName(NS, "dashed"), type(null, 32, member("first-name", xsd("string"), 1, 1)), false);
        Dashed dashed = new Dashed();
        dashed.firstName = "Ada";
        SerializationContextImpl context = new SerializationContextImpl();
        String xml = write(context, top, dashed);
        assertTrue(xml, xml.contains("<first-name xsi:type=\"xsd:string\">Ada</first-name>"));
        // The same schema and context read the written XML back, so this checks the name mapping
        // in both directions.
        assertEquals("Ada", ((Dashed)read(context, top, xml, Dashed.class)).firstName);
    }

    @Test
    public void lexicalFormsFollowXmlSchema() throws Exception {
        // Expects "1" to mean true, the whitespace around a number to be dropped, a line break
        // inside base64 text to be ignored, a BigDecimal to be written without an exponent, and an
        // unknown class to give null.
        assertEquals(Boolean.TRUE, PrimitiveTypeAccessor.getPrimitiveObject(boolean.class, "1"));
        assertEquals(Integer.valueOf(5), PrimitiveTypeAccessor.getPrimitiveObject(int.class, " 5\n"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[])PrimitiveTypeAccessor.getPrimitiveObject(byte[].class, "AQ\nID"));
        assertEquals("100", PrimitiveTypeAccessor.writePrimitiveObject(new java.math.BigDecimal("1E+2")));
        assertNull(PrimitiveTypeAccessor.writePrimitiveObject(new Object()));
    }

    @Test(expected = MessageProcessingException.class)
    public void unknownEnumerationValueIsRefused() throws Exception {
        Type type = new Type(new QName(NS, "Color"), 20);
        // The extension holds no constants, so no field name matches "purple" and the value has to
        // be refused.
        type.setExtension("SimpleTypeEnumExtension", new SimpleTypeEnumExtension());
        EnumHelper.deserializeEnumeration(Boolean.class, "purple", type);
    }

    @Test
    public void writerDeclaresPrefixForUnboundNamespace() throws Exception {
        StringWriter out = new StringWriter();
        TokenWriterImpl writer = new TokenWriterImpl(out);
        writer.enter("urn:a", "x");
        writer.writeAttribute("urn:b", "y", "1");
        writer.enter("urn:a", "z");
        writer.leave();
        writer.leave();
        // urn:a becomes ns0 and urn:b becomes ns1, both declared on x; z reuses ns0 because it is
        // already in scope.
        assertEquals("<ns0:x xmlns:ns0=\"urn:a\" xmlns:ns1=\"urn:b\" ns1:y=\"1\"><ns0:z></ns0:z></ns0:x>", out.toString());
    }
}
