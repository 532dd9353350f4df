/*
 * Reads an array element from the token stream into a java.util.List, walking the schema context
 * in step with the XML. deserialize enters the array's schema type, moves to the items wrapper
 * member, and decodes each child element under a single-occurrence copy of the item member until
 * the end tag, adding results in document order. createListImplementation picks the concrete list,
 * and createFromTargetClass lets subclasses honour a requested list class. Each enter on the
 * schema context is paired with a leave in reverse order, so the context is back where it started
 * when the method returns.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Deserializes arrays as {@link List}, by default an {@link ArrayList}.
 */

public class XMLListDeserializer implements XMLDeserializer {

    /**
     * Passed to reflection to select and then call the public no-argument constructor.
     */
    private static final Class[] EMPTY_CLASS_ARRAY = new Class[0];
    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /**
     * Deserialize an array to a {@link List}.
     */
    public Object deserialize(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext context, DeserializationChain next) throws MessageProcessingException {
        List list = null;

        try {
            // The context must be a SchemaContext; otherwise the cast throws ClassCastException,
            // which the handler below rethrows unchanged.
            final SchemaConstruct currentSchemaConstruct = ((SchemaContext) context).getCurrentSchemaConstruct();
            boolean isMember;
            // When the array is a member, the first non-whitespace token must open the items
            // wrapper, and an immediate end tag means the wrapper is missing.
            if (currentSchemaConstruct instanceof Member) {
                isMember = true;
                // 3 = end tag
                if (SerializationHelper.nextNonWhitespace(dataTokenizer) == 3) {
                    throw new MessageProcessingException("<Items> element is expected");
                }
            } else {
                isMember = false;
            }
            //inside array wrapper
            final SchemaContext.State arrayState = ((SchemaContext) context).enterCurrentMember(); //enter array
            ((SchemaContext) context).nextMember(); //to next member which should represent <Items> element
            // targetClass only chooses the list type; every item is decoded with Object as its
            // target.
            list = createListImplementation(targetClass);
            //enter array items representant - <Items> element
            final SchemaContext.State itemState = ((SchemaContext) context).enterCurrentMember();
            // The clone is narrowed to exactly one occurrence so each loop pass decodes one item,
            // while the member returned by the context keeps its schema bounds.
            Member itemMember = (Member) ((SchemaContext) context).nextMember().clone();
            //Adjusting cloned correct Member to represent one instance of list item
            itemMember.setMinOccurs(1);
            itemMember.setMaxOccurs(1);

            // An empty wrapper, whose first non-whitespace token is already the end tag, yields an
            // empty list.
            while (SerializationHelper.nextNonWhitespace(dataTokenizer) != 3) {
                // Pushed for the duration of one item so the nested deserializer sees the item
                // member as current, then popped before the next item.
                final SchemaContext.State state = ((SchemaContext) context).putSchemaConstruct(itemMember);
                final Object o = SerializationHelper.deserializeCurrent(dataTokenizer, currentToken, Object.class, context);
                list.add(o);
                //and then leave current member (the one put instead of array member)
                ((SchemaContext) context).leave(state);
            }
            ((SchemaContext) context).leave(itemState);

            // A member array also owns its outer element, so that element's end tag must come
            // next; any other token is read into currentToken only to name it in the error.
            if (isMember) {
                if (SerializationHelper.nextNonWhitespace(dataTokenizer) != 3) {
                    dataTokenizer.readToken(currentToken);
                    throw new MessageProcessingException("Unexpected token " + currentToken.getLocalName() + ", end token was expected");
                }
            } else {
                // A standalone array just advances the tokenizer once past the wrapper's end.
                dataTokenizer.next();
            }
            ((SchemaContext) context).leave(arrayState);

            return list;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Builds targetClass reflectively when it is homeClass or a subtype, using its public
     * no-argument constructor. Every reflective failure, such as an abstract class or a throwing
     * constructor, is swallowed and yields null so callers fall back to their default. Example:
     * targetClass List with homeClass ArrayList is not assignable, giving null.
     */
    protected List createFromTargetClass(Class targetClass, Class homeClass) {
        if (!homeClass.isAssignableFrom(targetClass)) {
            return null;
        }
        try {
            final Constructor constructor = targetClass.getConstructor(EMPTY_CLASS_ARRAY);
            return (List) constructor.newInstance(EMPTY_OBJECT_ARRAY);
        } catch (NoSuchMethodException e) {
        } catch (SecurityException e) {
        } catch (InstantiationException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return null;
    }

    /**
     * An instance of targetClass when it is an ArrayList subtype, otherwise a new ArrayList, for
     * example when the target is List or Collection.
     */
    protected List createListImplementation(Class targetClass) {
        final List fromTargetClass = createFromTargetClass(targetClass, ArrayList.class);
        if (fromTargetClass != null) {
            return fromTargetClass;
        }
        return new ArrayList();
    }

    /**
     * Get the type of data understood by this (de)serializer.
     *
     * @see org.garnetor.wasp.serialization.Serializer
     * @see org.garnetor.wasp.serialization.Deserializer
     */
    public String getMechanismType() {
        // Mechanism identifier under which this deserializer is registered; the other serializers
        // and deserializers here return the same value.
        return "systinet:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }

}
