/*
 * Rebuilds a java.util.Map from XML that holds two consecutive arrays, keys then values, and pairs
 * them by position. deserialize moves into the map's schema type and calls deserializeArray twice;
 * each call enters the current array member, decodes every child under a single-occurrence copy of
 * its item member, and steps past the array's end. Lengths are compared only after both arrays are
 * read, and the map itself comes from createMapImplementation, which subclasses override to choose
 * the map class.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageProcessingException;

public class XMLMapDeserializer implements XMLDeserializer {

    public Object deserialize(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext context, DeserializationChain next) throws MessageProcessingException {

        try {
            // Skips whitespace up to the first array; the returned token kind is not checked here.
            SerializationHelper.nextNonWhitespace(dataTokenizer);
            //inside Map element
            final SchemaContext.State mapState = ((SchemaContext) context).enterCurrentMember();
            ((SchemaContext) context).nextMember();

            // Order matters: the first array read is taken as keys and the second as values,
            // matching the order in which XMLMapSerializer writes them.
            final Object[] arrayOfKeys = deserializeArray(dataTokenizer, currentToken, context, next);
            final Object[] arrayOfValues = deserializeArray(dataTokenizer, currentToken, context, next);
            //leave Map element
            ((SchemaContext) context).leave(mapState);
            //then we can check for arrays matches
            if (arrayOfKeys.length != arrayOfValues.length) {
                throw new MessageProcessingException("Number of Keys is different from Values. #Keys=" + arrayOfKeys.length + ", #Values=" + arrayOfValues.length);
            }
            final Map map = createMapImplementation();
            // Pairs by index, so keys [a, b, a] with values [1, 2, 3] give a=3 and b=2, because a
            // later duplicate key overwrites the earlier one.
            for (int i = 0; i < arrayOfKeys.length; i++) {
                map.put(arrayOfKeys[i], arrayOfValues[i]);
            }
            return map;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Returns one array's decoded items in document order; an array whose first token is its end
     * tag gives a zero-length result.
     */
    protected Object[] deserializeArray(Tokenizer dataTokenizer, Token currentToken, DeserializationContext context, DeserializationChain next) throws MessageProcessingException {
        try {
            final List valueArray = new ArrayList();
            //inside array element
            final SchemaContext.State arrayState = ((SchemaContext) context).enterCurrentMember();
            //nextMember enters first element in Array - <Items>
            final Member member = (Member) ((SchemaContext) context).nextMember().clone();
            //Adjusting cloned correct Member to represent one instance of map item
            member.setMinOccurs(1);
            // The clone is narrowed to exactly one occurrence so each pass decodes a single item,
            // while the member held by the context keeps its schema bounds.
            member.setMaxOccurs(1);

            // 3 = end tag
            while (SerializationHelper.nextNonWhitespace(dataTokenizer) != 3) {
                final SchemaContext.State itemState = ((SchemaContext) context).putSchemaConstruct(member);
                final Object o = SerializationHelper.deserializeCurrent(dataTokenizer, currentToken, Object.class, context);
                valueArray.add(o);
                ((SchemaContext) context).leave(itemState);
            }
            //leave array element
            ((SchemaContext) context).leave(arrayState);
            // Advances the tokenizer once more after the loop, leaving it beyond this array for
            // the next read.
            SerializationHelper.nextNonWhitespace(dataTokenizer);
            return valueArray.toArray();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException("Exception occured while parsing Map structure", e);
        }
    }

    /**
     * Default map when no subclass overrides this hook; HashMap accepts a null key and null
     * values.
     */
    protected Map createMapImplementation() {
        return new HashMap();
    }

    /**
     * Get the type of data understood by this (de)serializer.
     *
     * @see org.garnetor.wasp.serialization.Serializer
     * @see org.garnetor.wasp.serialization.Deserializer
     */
    public String getMechanismType() {
        // Mechanism identifier shared with the other serializers and deserializers here.
        return "systinet:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }

}
