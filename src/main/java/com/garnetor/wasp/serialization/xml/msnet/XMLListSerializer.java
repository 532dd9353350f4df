/*
 * Writes a java.util.List as XML while walking the schema context alongside the output. serialize
 * opens the member element with an xsi:type attribute when the list is a schema member, then the
 * items wrapper, and serializes each element under a single item member. grabReferences follows
 * the same schema path before writing, registering the list and recursing into its elements, and
 * fails if the list was registered already. Both methods pair every enter on the schema context
 * with a leave, and serialize also pairs each writer enter with a leave.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.ReferenceSerializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageCreatingException;

public class XMLListSerializer implements XMLSerializer {

    /**
     * Serialize a list.
     */
    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        try {
            QName memberQName = null;
            //Check, if data are just array member or  standalone item
            final SchemaConstruct currentSchemaConstruct = ((SchemaContext) context).getCurrentSchemaConstruct();
            boolean isMember;
            // Only a member gets its own element and xsi:type; a standalone list writes just the
            // wrapper, so isMember decides whether one extra writer leave happens at the end.
            if (currentSchemaConstruct instanceof Member) {
                isMember = true;
                final Member listMember = (Member) currentSchemaConstruct;
                memberQName = listMember.getName();
                dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());
                // The xsi:type name comes from the current construct's schema type, not from the
                // member element's name.
                final QName schemaTypeQName = ((SchemaContext) context).getCurrentConstructSchemaType().getName();
                String prefix;
                // Reuses a prefix already bound to the type's namespace; otherwise the fixed
                // prefix is bound so the attribute value can be written as prefix:localName.
                if ((prefix = dataWriter.getPrefixForNamespace(schemaTypeQName.getNamespaceURI())) == null) {
                    prefix = "msn";
                    dataWriter.setPrefixForNamespace(prefix, schemaTypeQName.getNamespaceURI());
                }
                dataWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "type", prefix + ":" + schemaTypeQName.getLocalPart());
            } else {
                isMember = false;
            }
            // Entering the list's type makes nextMember return the wrapper member, whose name
            // becomes the wrapper element.
            final SchemaContext.State arrayState = ((SchemaContext) context).enterCurrentMember();
            memberQName = ((SchemaContext) context).nextMember().getName();
            dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());
            final SchemaContext.State itemState = ((SchemaContext) context).enterCurrentMember();
            // Each element is serialized under a new Member built from this item member's name and
            // type, not under the item member itself.
            final Member itemMember = ((SchemaContext) context).nextMember();
            // A non-List value fails this cast and the exception is rethrown unchanged; an empty
            // list writes an empty wrapper element.
            List list = (List) data;
            final Member fakeMember = new Member(itemMember.getName(), itemMember.getType(), true);
            for (Iterator listIter = list.iterator(); listIter.hasNext();) {
                // Pushed and popped around every element so the nested serializer sees the item
                // member as current and the context is restored for the next element.
                final SchemaContext.State state = ((SchemaContext) context).putSchemaConstruct(fakeMember);
                SerializationHelper.serialize(dataWriter, listIter.next(), context);
                ((SchemaContext) context).leave(state);
            }
            ((SchemaContext) context).leave(itemState);
            // Closes the wrapper element after the item state is left and before the array state
            // is left, mirroring the order in which they were entered.
            dataWriter.leave();
            ((SchemaContext) context).leave(arrayState);
            // Closes the member element opened at the start, which a standalone list never opened.
            if (isMember) {
                dataWriter.leave();
            }
        } catch (RuntimeException e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped in
            // MessageCreatingException.
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    /**
     * Grab references for list.
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        // Unlike serialize, this requires the current construct to be a Member; anything else
        // fails the cast.
        Member member = (Member) ((SchemaContext) context).getCurrentSchemaConstruct();
        //doc/lit like xml output does not allow multireferences.
        if (((ReferenceSerializationContext) context).registerReference(data, member.getType()) == null) {
            List list = (List) data;
            final SchemaContext.State arrayState = ((SchemaContext) context).enterCurrentMember();
            ((SchemaContext) context).nextMember();
            final SchemaContext.State itemState = ((SchemaContext) context).enterCurrentMember();
            final Member itemMember = ((SchemaContext) context).nextMember();
            for (Iterator listIter = list.iterator(); listIter.hasNext();) {
                // Here the item member itself is put for each element, not a new Member as in
                // serialize.
                final SchemaContext.State state = ((SchemaContext) context).putSchemaConstruct(itemMember);
                SerializationHelper.grabReferences(listIter.next(), context);
                ((SchemaContext) context).leave(state);
            }
            ((SchemaContext) context).leave(itemState);
            ((SchemaContext) context).leave(arrayState);
        } else {
            throw new MessageCreatingException("In document/literal it is not allowed to have multireferences. Data already registered: " + data.getClass().getName());
        }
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
