/*
 * Writes a set as nested XML elements. The outer element takes the current member's name and an
 * xsi:type attribute naming its schema type. The inner element is named by the next schema member,
 * and each item is serialized inside it under the item member's name and type. grabReferences
 * walks the same schema nesting to register the set and its items, and it refuses a set that was
 * already registered. Writer enter/leave calls and schema-context enter/leave calls are
 * interleaved and must stay balanced in mirror order.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;

public class XMLSetSerializer implements XMLSerializer {
    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        try {
            QName memberQName = null;
            String prefix = null;
            Member setMember = (Member)((SchemaContext)context).getCurrentSchemaConstruct();
            memberQName = setMember.getName();
            dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());
            memberQName = ((SchemaContext)context).getCurrentConstructSchemaType().getName();
            prefix = dataWriter.getPrefixForNamespace(memberQName.getNamespaceURI());
            // If the type's namespace has no prefix bound yet, "msn" is bound to it. For a type
            // with local part ArrayOfInt, the attribute is then written as msn:ArrayOfInt.
            if (prefix == null) {
                prefix = "msn";
                dataWriter.setPrefixForNamespace(prefix, memberQName.getNamespaceURI());
            }

            dataWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "type", prefix + ":" + memberQName.getLocalPart());
            SchemaContext.State arrayState = ((SchemaContext)context).enterCurrentMember();
            Member arrayMember = ((SchemaContext)context).nextMember();
            memberQName = arrayMember.getName();
            dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());
            SchemaContext.State itemState = ((SchemaContext)context).enterCurrentMember();
            Member itemMember = ((SchemaContext)context).nextMember();
            memberQName = itemMember.getName();

            Set set = (Set)data;
            Iterator setIter = set.iterator();
            // One member is built from the item's name and type and reused for every item, instead
            // of passing the schema's item member itself.
            Member fakeMember = new Member(memberQName, itemMember.getType(), true);

            while(setIter.hasNext()) {
                Object item = setIter.next();
                SchemaContext.State state = ((SchemaContext)context).putSchemaConstruct(fakeMember);
                SerializationHelper.serialize(dataWriter, item, context);
                ((SchemaContext)context).leave(state);
            }

            ((SchemaContext)context).leave(itemState);
            // The inner element is closed before the array schema state is left, and the outer
            // element is closed last. This mirrors the order in which they were opened.
            dataWriter.leave();
            ((SchemaContext)context).leave(arrayState);
            dataWriter.leave();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    /**
     * Only the first registration is allowed: registerReference must return null, and a non-null
     * result means this set object was seen before. The item loop mirrors serialize's nesting so
     * that nested item objects also get their references registered.
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        Member member = (Member)((SchemaContext)context).getCurrentSchemaConstruct();
        Object check = ((ReferenceSerializationContext)context).registerReference(data, member.getType());
        if (check == null) {
            Set set = (Set)data;
            SchemaContext.State arrayState = ((SchemaContext)context).enterCurrentMember();
            ((SchemaContext)context).nextMember();
            SchemaContext.State itemState = ((SchemaContext)context).enterCurrentMember();
            Member itemMember = ((SchemaContext)context).nextMember();
            Iterator setIter = set.iterator();

            while(setIter.hasNext()) {
                // Unlike serialize, the schema's item member is pushed here directly.
                SchemaContext.State state = ((SchemaContext)context).putSchemaConstruct(itemMember);
                SerializationHelper.grabReferences(setIter.next(), context);
                ((SchemaContext)context).leave(state);
            }

            ((SchemaContext)context).leave(itemState);
            ((SchemaContext)context).leave(arrayState);
        } else {
            throw new MessageCreatingException("In document/literal it is not allowed to have multireferences. Data already registered: " + data.getClass().getName());
        }
    }

    public String getMechanismType() {
        return "systinet:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }
}
