/*
 * Writes a java.util.Map as one element holding two arrays, all keys and then all values, which
 * line up by position. serialize copies the entries into parallel arrays, writes the member
 * element with an xsi:type attribute, and calls serializeArray once per array while the schema
 * context sits inside the map's type. grabReferences registers the map and then visits keys and
 * values under the same two array members. Every enter on the schema context and on the writer is
 * matched by a leave, and XMLMapDeserializer relies on the index pairing to rebuild the map.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;
import java.util.Map;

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

public class XMLMapSerializer implements XMLSerializer {

    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        try {
            QName memberQName = null;
            String prefix = null;
            final Map map = (Map) data;
            final int size = map.size();
            // Both arrays are sized from one size() call and filled in a single pass over
            // entrySet, so key j and value j always come from the same entry.
            final Object[] arrayOfKeys = new Object[size];
            final Object[] arrayOfValues = new Object[size];

            final Iterator entryIter = map.entrySet().iterator();
            // Example: entries x=1 and y=2 met in that order give keys [x, y] and values [1, 2];
            // another iteration order reorders both arrays alike.
            for (int j = 0; entryIter.hasNext(); j++) {
                Map.Entry entry = (Map.Entry) entryIter.next();
                arrayOfKeys[j] = entry.getKey();
                arrayOfValues[j] = entry.getValue();
            }

            final SchemaConstruct schemaConstruct = ((SchemaContext) context).getCurrentSchemaConstruct();
            // Unlike the list serializer, a standalone map is refused; the map must be a schema
            // member so that it has an element to open.
            if ((schemaConstruct.getConstructType() == SchemaConstruct.ConstructType.MEMBER)) {
                final Member mapMember = (Member) schemaConstruct;
                memberQName = mapMember.getName();
                dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());
                // Here the xsi:type name is taken from the member's own type.
                final QName schemaTypeQName = mapMember.getType().getName();
                // Reuses a prefix already bound to the type namespace and binds the fixed prefix
                // only when none exists.
                if ((prefix = dataWriter.getPrefixForNamespace(schemaTypeQName.getNamespaceURI())) == null) {
                    prefix = "msn";
                    dataWriter.setPrefixForNamespace(prefix, schemaTypeQName.getNamespaceURI());
                }
                dataWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "type", prefix + ":" + schemaTypeQName.getLocalPart());
            } else {
                throw new MessageCreatingException("Only elements are supported in XML serialization.");
            }

            //inside Map element
            final SchemaContext.State mapState = ((SchemaContext) context).enterCurrentMember();
            ((SchemaContext) context).nextMember();
            // Keys must be written before values, since the deserializer takes the first array as
            // keys.
            serializeArray(dataWriter, arrayOfKeys, context, next);
            serializeArray(dataWriter, arrayOfValues, context, next);
            //leave Map element
            ((SchemaContext) context).leave(mapState);
            // Closes the member element opened above.
            dataWriter.leave(); // MAP Element
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    /**
     * Writes one array: an element named after the current construct, then one child per entry of
     * data under a new Member made from the item member's name and type. It then advances the
     * context to the next schema construct, so the values call that follows the keys call finds
     * the values array current. A zero-length array still writes its empty element.
     */
    protected void serializeArray(TokenWriter dataWriter, Object[] data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        try {
            QName memberQName = ((SchemaContext) context).getCurrentConstructName();
            dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());
            final SchemaContext.State arrayState = ((SchemaContext) context).enterCurrentMember();
            final Member member = ((SchemaContext) context).nextMember();
            final Member fakeMember = new Member(member.getName(), member.getType(), true);

            for (int i = 0; i < data.length; i++) {
                // Pushed and popped around each item so the nested serializer sees the item member
                // and the context returns to the array state.
                final SchemaContext.State itemState = ((SchemaContext) context).putSchemaConstruct(fakeMember);
                SerializationHelper.serialize(dataWriter, data[i], context);
                ((SchemaContext) context).leave(itemState);
            }
            ((SchemaContext) context).leave(arrayState);
            dataWriter.leave(); // array Element
            ((SchemaContext) context).nextSchemaConstruct();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Runtime exceptions pass through unchanged; checked ones are wrapped with a message
            // naming map serialization.
            throw new MessageCreatingException("Exception occured while serializing Map", e);
        }
    }

    /**
     * Grab references for Map.
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        // Requires the current construct to be a Member; a map already registered fails, because
        // document-style output has no way to refer back to it.
        Member member = (Member) ((SchemaContext) context).getCurrentSchemaConstruct();
        //doc/lit like xml output does not allow multireferences.
        if (((ReferenceSerializationContext) context).registerReference(data, member.getType()) == null) {
            //we have to grab references for each value [key,value]
            Map map = (Map) data;

            //####### Enter MAP Element #############
            final SchemaContext.State mapState = ((SchemaContext) context).enterCurrentMember(); //enter map
            ((SchemaContext) context).nextMember();  //move to keys array
            // Entering the keys array lets nextMember return its item member, which is put as the
            // current construct for each key.
            final SchemaContext.State keysState = ((SchemaContext) context).enterCurrentMember();
            member = ((SchemaContext) context).nextMember();

            Iterator entryIterator = map.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIterator.next();

                final SchemaContext.State itemState = ((SchemaContext) context).putSchemaConstruct(member);
                SerializationHelper.grabReferences(entry.getKey(), context);
                ((SchemaContext) context).leave(itemState);
            }
            ((SchemaContext) context).leave(keysState);
            //#######
            ((SchemaContext) context).nextMember();
            //####### Enter values array #############
            final SchemaContext.State valuesState = ((SchemaContext) context).enterCurrentMember();
            // The context was first moved from the keys array to the values array; the same item
            // lookup then applies to values.
            member = ((SchemaContext) context).nextMember();

            // The map must not change during the call, so this second pass meets the values in the
            // same order as the keys.
            entryIterator = map.entrySet().iterator();
            while (entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry) entryIterator.next();
                final SchemaContext.State itemState = ((SchemaContext) context).putSchemaConstruct(member);
                SerializationHelper.grabReferences(entry.getValue(), context);
                ((SchemaContext) context).leave(itemState);
            }
            ((SchemaContext) context).leave(valuesState);

            //#######  Leave MAP
            ((SchemaContext) context).leave(mapState);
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
