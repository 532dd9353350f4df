/*
 * Static entry points that pass a value to the (de)serializer the context picks for its class,
 * after adjusting the context's current schema type. On writing, the value's class is looked up
 * among registered and built-in types; on reading, the element's xsi:nil and xsi:type attributes
 * decide. Both paths cast the context to SerializationContextImpl and SchemaContext, so they work
 * only with that implementation. Both expect the cursor already on the construct being handled, as
 * set by putSchemaConstruct or nextSchemaConstruct.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.wasp.Constants;

import java.io.IOException;

import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Writes and reads the value of the current schema construct through the (de)serializer of its
 * class.
 */
public class SerializationHelper {
    /**
     * Mechanism requested from every chain; an entry reporting any other mechanism type is
     * skipped.
     */
    private static final String MECHANISM = "systinet:xmlser/1.0";

    /**
     * Moves to the next event that is not whitespace-only text and returns its state.
     */
    public static int nextNonWhitespace(Tokenizer tokenizer) throws IOException, TokenizerException {
        int state;
        do {
            state = tokenizer.next();
        } while (state == 4 && tokenizer.readContent().trim().length() == 0);
        return state;
    }

    public static boolean isNil(Token token) {
        String nil = token.getAttributeValue(Constants.XSI_NIL_QNAME.getNamespaceURI(), Constants.XSI_NIL_QNAME.getLocalPart());
        // Only "true" and "1" count as nil; an absent attribute, "false" or any other text does
        // not.
        return "true".equals(nil) || "1".equals(nil);
    }

    public static void assertCanBeNil(SchemaConstruct construct, Token token) throws MessageProcessingException {
        // Nil is accepted only on a nillable Member, so an Attribute or a Type as the current
        // construct always fails here.
        if (!(construct instanceof Member) || !((Member)construct).isNillable())
            throw new DeserializationException("Element {" + token.getNamespace() + "}" + token.getLocalName() + " is nil but " + construct + " is not nillable");
    }

    /**
     * Writes the value of the current construct. Where the value's class maps to a schema type
     * other than the declared one, that type takes the declared one's place.
     */
    public static void serialize(TokenWriter dataWriter, Object data, SerializationContext context) throws MessageCreatingException {
        // The chain is taken after the current type may have been replaced, so the serializer sees
        // the type of the value's class.
        SerializationChain chain = getSerializationChain(data, context);
        ((XMLSerializer)chain.getNextSerializerAs(MECHANISM)).serialize(dataWriter, data, context, chain);
        context.releaseSerializationChain(chain);
    }

    public static void grabReferences(Object data, SerializationContext context) throws MessageCreatingException {
        SerializationChain chain = getSerializationChain(data, context);
        ((XMLSerializer)chain.getNextSerializerAs(MECHANISM)).grabReferences(data, context, chain);
        context.releaseSerializationChain(chain);
    }

    private static SerializationChain getSerializationChain(Object data, SerializationContext context) {
        // Null data is looked up as Object, which has no type unless registered, so no replacement
        // happens and the reflection serializer is chosen.
        Class javaClass = data == null ? Object.class : data.getClass();
        Type type = ((SerializationContextImpl)context).getSchemaType(javaClass);
        // Replaces the declared type only when the names differ: an Integer under a declared
        // anyType becomes xsd:int, while an Order under a declared Order keeps it.
        if (type != null && !type.getName().equals(((SchemaContext)context).getCurrentConstructSchemaType().getName()))
            ((SerializationContextImpl)context).replaceCurrentType(type);
        return context.getSerializationChain(javaClass);
    }

    /**
     * Reads the current element, the tokenizer on its start tag. xsi:nil gives null; an xsi:type
     * takes the declared type's place, and its class the target class's place where it is one.
     */
    public static Object deserializeCurrent(Tokenizer tokenizer, Token token, Class targetClass, DeserializationContext context) throws MessageProcessingException {
        try {
            // Fills the token with the start tag's name and attributes, which the nil and xsi:type
            // checks read.
            tokenizer.readToken(token);
            if (isNil(token)) {
                assertCanBeNil(((SchemaContext)context).getCurrentSchemaConstruct(), token);
                while (tokenizer.next() != 3);
                return null;
            }
            String typeName = token.getAttributeValue(Constants.XSI_TYPE_QNAME.getNamespaceURI(), Constants.XSI_TYPE_QNAME.getLocalPart());
            // The prefix of the xsi:type value is resolved by the tokenizer; a name that is
            // neither registered nor built in gives null and leaves both the declared type and the
            // target class alone.
            Type type = typeName == null ? null : ((SerializationContextImpl)context).getSchemaType(tokenizer.parseQName(typeName));
            if (type != null) {
                ((SerializationContextImpl)context).replaceCurrentType(type);
                Class typeClass = ((SerializationContextImpl)context).getJavaClass(type);
                // Only narrows: target Object with xsi:type xsd:int becomes Integer, while target
                // String with xsi:type xsd:int keeps String though the type is still replaced.
                if (typeClass != null && targetClass.isAssignableFrom(typeClass))
                    targetClass = typeClass;
            }
            // The chain is chosen for the possibly narrowed class; an ArrayList target, for
            // example, gets XMLListDeserializer.
            DeserializationChain chain = context.getDeserializationChain(targetClass);
            Object ret = ((XMLDeserializer)chain.getNextDeserializerAs(MECHANISM)).deserialize(tokenizer, token, targetClass, context, chain);
            context.releaseDeserializationChain(chain);
            return ret;
        } catch (IOException e) {
            // Reading and tokenizing failures both surface as MessageProcessingException.
            throw new MessageProcessingException(e);
        } catch (TokenizerException e) {
            throw new MessageProcessingException(e);
        }
    }
}
