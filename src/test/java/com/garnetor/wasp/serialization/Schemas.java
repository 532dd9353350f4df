/*
 * Builds schema Type and Member trees in the test namespace and runs one top-level value through
 * the serializer in either direction. write binds three prefixes on a TokenWriterImpl, pushes the
 * top member onto the given context, serializes, then leaves the pushed state. read tokenizes a
 * string, moves to the first non-whitespace token, pushes the top member, deserializes the current
 * element into the target class and leaves the state again. After a normal return the context's
 * schema position is back where it was, so one context can serve several calls in a test.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.xml.TokenWriterImpl;
import com.garnetor.xml.TokenizerImpl;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.Token;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * Builds test schemas, and writes and reads a top element as a caller does.
 */
public class Schemas {
    /**
     * Namespace of the built-in types made by xsd(...), bound to the prefix xsd in write.
     */
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    /**
     * Named types from type(...) and the top element names in the tests use this namespace, while
     * member(...) names carry none.
     */
    public static final String NS = "urn:test";
    /** The prefixes the caller binds on the top element. */
    public static final String DECLARATIONS = "xmlns:xsd=\"" + XSD + "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:t=\"" + NS + "\"";

    /**
     * Each call returns a new Type of kind 16, so two xsd("string") results are separate objects.
     */
    public static Type xsd(String localName) {
        return new Type(new QName(XSD, localName), 16);
    }

    /**
     * A null name gives an anonymous type, as used for nested groups and top elements; children
     * keep the given order, and no children passes an empty array.
     */
    public static Type type(String name, int kind, SchemaConstruct... children) {
        Type type = new Type(name == null ? null : new QName(NS, name), kind);
        type.setSubconstructs(children);
        return type;
    }

    /**
     * Members built here use the constructor flag false, unlike the note, choice and anyType
     * members that the tests build directly with true.
     */
    public static Member member(String name, Type type, int minOccurs, int maxOccurs) {
        Member member = new Member(new QName(name), type, false);
        member.setMinOccurs(minOccurs);
        member.setMaxOccurs(maxOccurs);
        return member;
    }

    /**
     * The three prefixes are bound before serialize so element and xsi:type names come out as t:,
     * xsd: and xsi:, matching DECLARATIONS in the expected strings; the State from
     * putSchemaConstruct is what leave takes to step back out.
     */
    public static String write(SerializationContextImpl context, Member top, Object data) throws Exception {
        StringWriter out = new StringWriter();
        TokenWriterImpl writer = new TokenWriterImpl(out);
        writer.setPrefixForNamespace("xsd", XSD);
        writer.setPrefixForNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        writer.setPrefixForNamespace("t", NS);
        SchemaContext.State state = context.putSchemaConstruct(top);
        SerializationHelper.serialize(writer, data, context);
        context.leave(state);
        return out.toString();
    }

    /**
     * nextNonWhitespace places the tokenizer on the top start tag before deserializeCurrent reads
     * from it; targetClass is the Java class the top element is turned into.
     */
    public static Object read(SerializationContextImpl context, Member top, String xml, Class targetClass) throws Exception {
        TokenizerImpl tokenizer = new TokenizerImpl(new StringReader(xml));
        SerializationHelper.nextNonWhitespace(tokenizer);
        SchemaContext.State state = context.putSchemaConstruct(top);
        Object ret = SerializationHelper.deserializeCurrent(tokenizer, new Token(), targetClass, context);
        context.leave(state);
        return ret;
    }
}
