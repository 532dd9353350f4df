/*
 * Reads a set from XML whose schema nests a set member, an inner array member and an item member,
 * walking that nesting through the shared schema context. Each child element is deserialized as
 * one item and added to a set from createSetImplementation, so subclasses choose the set type. The
 * set's own equality rules drop duplicate items. The enter and leave calls on the schema context
 * are paired and must unwind in reverse order.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.HashSet;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageProcessingException;

public class XMLSetDeserializer implements XMLDeserializer {
    public Object deserialize(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
        Set set = null;

        try {
            Member setMember = (Member)((SchemaContext)context).getCurrentSchemaConstruct();
            // token type 3 marks the end of an element
            if (SerializationHelper.nextNonWhitespace(dataTokenizer) == 3) {
                throw new MessageProcessingException("<Items> element is expected");
            }

            SchemaContext.State arrayState = ((SchemaContext)context).enterCurrentMember();
            ((SchemaContext)context).nextMember();
            set = this.createSetImplementation();
            SchemaContext.State itemState = ((SchemaContext)context).enterCurrentMember();
            // The shared item member is cloned before its occurrence bounds are changed, so those
            // bounds do not leak back into the schema. Each child element is then read as exactly
            // one occurrence.
            Member itemMember = (Member)((SchemaContext)context).nextMember().clone();
            itemMember.setMinOccurs(1);
            itemMember.setMaxOccurs(1);

            while(SerializationHelper.nextNonWhitespace(dataTokenizer) != 3) {
                // Every item gets the item member pushed for its own deserialization, and leave
                // restores the previous construct before the next element is read.
                SchemaContext.State state = ((SchemaContext)context).putSchemaConstruct(itemMember);
                Object o = SerializationHelper.deserializeCurrent(dataTokenizer, currentToken, Object.class, context);
                set.add(o);
                ((SchemaContext)context).leave(state);
            }

            ((SchemaContext)context).leave(itemState);
            // After the items element closes, the outer wrapper must close too; otherwise the
            // stray token is read so its name can go in the error.
            if (SerializationHelper.nextNonWhitespace(dataTokenizer) != 3) {
                dataTokenizer.readToken(currentToken);
                throw new MessageProcessingException("Unexpected token " + currentToken.getLocalName() + ", end token was expected");
            }

            ((SchemaContext)context).leave(arrayState);
            return set;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Hook for subclasses. The sorted variants return a TreeSet instead.
     */
    protected Set createSetImplementation() {
        return new HashSet();
    }

    public String getMechanismType() {
        return "systinet:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }
}
