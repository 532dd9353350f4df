/*
 * Writes Java objects as XML through a TokenWriter by reflection, guided by the schema construct
 * on top of a SchemaContext stack, for the mechanism "systinet:xmlser/1.0". serialize dispatches
 * on the construct's kind: attributes become attribute text, members become elements, and types
 * become the content of an element already opened. Arrays go through writeArray, writeArrayContent
 * and writeRepeatedSequence; other objects go through writeStructure and writeStructureContent,
 * which read members with getSerializedObject and hand each value to a serializer taken from a
 * chain for its class. Every construct pushed onto the context is popped with the returned state,
 * and every chain fetched is released after use.
 */
package com.garnetor.wasp.serialization.xml;

import com.garnetor.wasp.Constants;
import com.garnetor.wasp.serialization.ChoiceHelper;
import com.garnetor.wasp.serialization.DuplicateAccessException;
import com.garnetor.wasp.serialization.EnumHelper;
import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;
import com.garnetor.wasp.serialization.SerializationChainImpl;
import com.garnetor.wasp.serialization.SerializationException;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.systinet.wasp.webservice.CallContext;
import org.systinet.wasp.webservice.Current;
import org.systinet.xml.schema.validation.ValidationConfig;
import org.systinet.xml.schema.validation.ValidationException;

/**
 * Holds no instance fields; all per-call state lives in the SchemaContext, the serialization
 * chains and the TokenWriter passed into each call.
 */
public class XMLReflectionSerializer
    implements XMLSerializer {
    /**
     * Qualified names of binary schema types in the 2001, 2000/10 and 1999 XML Schema namespaces.
     * writeArray and extendsBase64 match type names against this set to decide whether an array is
     * written as one base64 text node instead of repeated elements. It is filled once in the
     * static block and only read afterwards.
     */
    private static Set base64SchemaTypes = new HashSet(19);

    static {
        // The older namespaces get both the "binary" and the "base64Binary" local names, so
        // schemas written against any of the three drafts match.
        base64SchemaTypes.add(new QName("http://www.w3.org/2001/XMLSchema", "base64Binary"));
        base64SchemaTypes.add(new QName("http://www.w3.org/2000/10/XMLSchema", "binary"));
        base64SchemaTypes.add(new QName("http://www.w3.org/2000/10/XMLSchema", "base64Binary"));
        base64SchemaTypes.add(new QName("http://www.w3.org/1999/XMLSchema", "base64Binary"));
        base64SchemaTypes.add(new QName("http://www.w3.org/1999/XMLSchema", "binary"));
    }

    /**
     * Real serialization logic
     *
     * @param dataWriter Writer receiving the XML output
     * @param data       Data to serialize
     * @param context    Serialization context. Hints for a serialization such as a
     *                   schema element which will be used to output data or a present of xsi:type construct
     *                   laying on a stack
     * @param next       Serialization chain of this serializer
     * @throws MessageCreatingException
     */
    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next)
        throws MessageCreatingException {
        // The caller must have pushed the construct being written onto the context. ATTRIBUTE
        // writes one attribute on the element that is already open. MEMBER writes a whole element,
        // or nothing or xsi:nil for null. TYPE writes only the content of an element that a caller
        // has already entered.
        try {
            SchemaConstruct.ConstructType typeCt = ((SchemaContext)context).getCurrentConstructType();
            Type type = ((SchemaContext)context).getCurrentConstructSchemaType();

            if (typeCt == SchemaConstruct.ConstructType.ATTRIBUTE) {
                if (data != null) {
                    // The attribute text comes from the object's value property for enumerated
                    // types and from space-joined item values for list types; a String with a list
                    // type is written unchanged. Any other type uses the primitive mapping.
                    String toWrite;
                    // 20: enumerated type, 17: list type
                    if (type.getKind() == 20)
                        toWrite = (String)getValue(data);
                    else if (type.getKind() == 17)
                        toWrite = getListValue(data);
                    else
                        toWrite = PrimitiveTypeAccessor.writePrimitiveObject(data);
                    // Null means the value had no primitive mapping or its value property could
                    // not be read. The call then fails rather than writing an empty attribute.
                    if (toWrite == null) {
                        throw new MessageCreatingException(
                            "No mapping for " +
                            data +
                            " into an attribute");
                    }
                    QName name = ((SchemaContext)context).getCurrentConstructName();
                    dataWriter.writeAttribute(name.getNamespaceURI(), name.getLocalPart(), toWrite);
                }
            } else if (typeCt == SchemaConstruct.ConstructType.MEMBER) {
                // A null member becomes an xsi:nil element only when it is required and single.
                // With minOccurs=1 and maxOccurs=1 it gives <name xsi:nil="1"/>. With minOccurs=0,
                // or with maxOccurs other than 1, nothing is written at all.
                if (data == null) {
                    RepeatableSchemaConstruct member = (RepeatableSchemaConstruct)((SchemaContext)context).getCurrentSchemaConstruct();
                    if (member.getMinOccurs() != 0
                        && member.getMaxOccurs() == 1) {
                        writeNil(dataWriter, ((SchemaContext)context).getCurrentConstructName());
                    }
                    return;
                }
                // A Java array maps to wrapped or repeated elements through writeArray. Any other
                // object becomes one element whose properties form its attributes, text or
                // children.
                if (data.getClass().isArray()) {
                    writeArray(dataWriter, data, context);
                } else {
                    writeStructure(dataWriter, data, context, next);
                }
            } else if (typeCt == SchemaConstruct.ConstructType.TYPE) {
                // Here the enclosing element is already open, so only content is produced: one
                // occurrence per array item, or the object's members.
                if (data.getClass().isArray()) {
                    writeArrayContent(dataWriter, data, context);
                } else {
                    writeStructureContent(dataWriter, data, context, next);
                }
            } else {
                throw new MessageCreatingException(
                    "Can not serialize " + data.getClass().getName() + ", unsupported schema construct on context stack: " + context.toString());
            }
        } catch (MessageCreatingException e) {
            throw e;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            // Checked exceptions from I/O, reflection or introspection are wrapped, so callers see
            // only MessageCreatingException or unchanged runtime exceptions.
            throw new MessageCreatingException(
                "Failed to serialize a class " + data.getClass().getName(),
                e);
        }
    }

    /**
     * Does nothing; this serializer gathers no references ahead of writing.
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain next)
        throws MessageCreatingException {
    }

    /**
     * The same identifier is passed to getNextSerializerAs throughout this class, so nested values
     * are also handed to serializers of this XML mechanism.
     */
    public String getMechanismType() {
        return "systinet:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }

    /**
     * Writes an empty element carrying xsi:nil with the literal "1". Used for required single
     * members whose value is null.
     */
    private void writeNil(TokenWriter dataWriter, QName elementName) throws IOException {
        dataWriter.enter(elementName.getNamespaceURI(), elementName.getLocalPart());
        dataWriter.writeAttribute(
            Constants.XSI_NIL_QNAME.getNamespaceURI(),
            Constants.XSI_NIL_QNAME.getLocalPart(),
            "1");
        dataWriter.leave();
    }

    /**
     * Handles an array bound to a MEMBER construct. If the member is single, the whole array sits
     * inside one element, which is opened here and filled according to its type. Otherwise every
     * array item becomes its own repetition of the member, written by writeArrayContent.
     */
    private void writeArray(TokenWriter dataWriter, Object data, SerializationContext context)
        throws MessageCreatingException, IOException {

        Member member = (Member)((SchemaContext)context).getCurrentSchemaConstruct();
        // A maxOccurs of -1 counts as unbounded. So maxOccurs=1 takes this branch, while 5 or -1
        // fall through to the repeated path at the end.
        if (member.getMaxOccurs() <= 1 && member.getMaxOccurs() != -1) {
            //is this base64 stuff ? member has base64
            QName typeName = member.getType().getName();
            // If the member's own type is one of the binary types, writeBase64 writes the whole
            // array as a single text element with its own xsi:type.
            if (typeName != null && base64SchemaTypes.contains(typeName)) {

                writeBase64(dataWriter, member, typeName, data);
                return;
            }

            QName elementName = member.getName();
            dataWriter.enter(elementName.getNamespaceURI(), elementName.getLocalPart());
            //does member declare anything ?
            if (typeName != null) {
                dataWriter.writeAttribute(
                    Constants.XSI_TYPE_QNAME.getNamespaceURI(),
                    Constants.XSI_TYPE_QNAME.getLocalPart(),
                    dataWriter.getPrefixForNamespace(typeName.getNamespaceURI()) + ":" + typeName.getLocalPart());
            }
            Type t = member.getType();
            // Inside the element there are three cases. A single type derived from a binary type
            // is written as one text node. Any other single type must wrap exactly one child
            // construct, and each item repeats that child. A repeating type (maxOccurs above 1 or
            // -1) is repeated itself through writeRepeatedSequence.
            if (t.getMaxOccurs() <= 1 && t.getMaxOccurs() != -1) {
                if (extendsBase64(t)) {
                    dataWriter.writeContent(PrimitiveTypeAccessor.writePrimitiveObject(data));
                } else {
                    //descend to the first child to check for further array. This is case for arrays
                    //of primitive type when value is in child element
                    SchemaConstruct subconstructs[] = XMLSchemaUtil.getAllSubconstructs(t);
                    // Only a wrapper type with exactly one subconstruct can carry the items. Zero
                    // or several children leave no single place for them, so the call fails and
                    // reports the member's schema text.
                    if (subconstructs == null || subconstructs.length != 1)
                        throw new MessageCreatingException(
                            "Do not know how to serialize array to " + member.toIndentedString(0, new HashSet(0)));

                    // The child stays pushed while writeArrayContent reads it as the current
                    // construct. Popping it with the returned state puts the context back on the
                    // member before the element is closed.
                    SchemaContext.State state = ((SchemaContext)context).putSchemaConstruct(subconstructs[0]);
                    writeArrayContent(dataWriter, data, context);
                    ((SchemaContext)context).leave(state);
                }
            } else {
                writeRepeatedSequence(dataWriter, data, context);
            }
            // Closes the element opened above; the return keeps the repeated-member path below
            // from also running.
            dataWriter.leave();
            return;
        }

        // A repeated member writes its items one after another at the current level, with no
        // wrapper element.
        writeArrayContent(dataWriter, data, context);
    }

    /**
     * Walks the base-type chain upward starting from t's parent; writeArray has already checked
     * t's own name. A named type restricting xsd:base64Binary returns true after one step. A chain
     * that ends without a binary name returns false.
     */
    private boolean extendsBase64(Type t) {
        while (true) {
            t = t.getBaseType();
            if (t == null) {
                return false;
            }
            QName name = t.getName();
            if (name != null && base64SchemaTypes.contains(name)) {
                return true;
            }
        }
    }

    /**
     * Writes each array item as one occurrence of the current construct. For every item it pushes
     * a copy whose minOccurs and maxOccurs are forced to 1. The item serializer therefore sees a
     * single member and writes one element, or xsi:nil for a null item, instead of treating the
     * item as another array level.
     */
    private void writeArrayContent(TokenWriter dataWriter, Object data, SerializationContext context)
        throws MessageCreatingException {
        Type type = ((SchemaContext)context).getCurrentConstructSchemaType();
        SchemaConstruct.ConstructType typeCt = ((SchemaContext)context).getCurrentConstructType();

        // Only members and types carry occurrence bounds, so any other construct on the stack is
        // rejected.
        if (typeCt != SchemaConstruct.ConstructType.MEMBER && typeCt != SchemaConstruct.ConstructType.TYPE) {
            throw new UnsupportedOperationException(
                "Unhandler construct type in schema context: " + type.toString());
        }

        // The bounds are changed on a clone rather than on the construct taken from the context.
        // The original bounds are still read by the minOccurs check below, before they are
        // overwritten.
        SchemaConstruct arraySchemaConstruct = (SchemaConstruct)((SchemaContext)context).getCurrentSchemaConstruct().clone();
        RepeatableSchemaConstruct repeatableSchemaConstruct = ((RepeatableSchemaConstruct)arraySchemaConstruct);

        // The length check runs only when shouldValidateMinOccursOut reports output validation for
        // the current call. With minOccurs=3 and a 2-item array this throws ValidationException;
        // without that setting both items are simply written.
        if (data != null && repeatableSchemaConstruct.getMinOccurs() > Array.getLength(data) && shouldValidateMinOccursOut()) {
            throw new ValidationException(
                "Unable to serialize array according to schema type "
                + repeatableSchemaConstruct
                + ". It declares minOccurs="
                + repeatableSchemaConstruct.getMinOccurs()
                + " but length of an array is "
                + Array.getLength(data));
        }
        repeatableSchemaConstruct.setMinOccurs(1);
        repeatableSchemaConstruct.setMaxOccurs(1);

        // These hold the chain and serializer fetched for previousObjectClass, and they are kept
        // across iterations.
        SerializationChain chain = null;
        XMLSerializer itemSerializer = null;
        Class previousObjectClass = null;

        for (int i = 0; i < Array.getLength(data); i++) {
            Object object = Array.get(data, i);
            // A null item has no class of its own, so java.lang.Object is used to look up its
            // chain.
            Class objectClass = object != null ? object.getClass() : Object.class;

            // The clone is pushed anew for each item and popped after it, so every item starts
            // from the same context position.
            SchemaContext.State state = ((SchemaContext)context).putSchemaConstruct(arraySchemaConstruct);

            // A chain is fetched only when the item class changes. Ten Strings in a row share one
            // chain; a String followed by an Integer releases the String chain and fetches a new
            // one.
            if (objectClass != previousObjectClass || chain == null) {
                if (chain != null) {
                    context.releaseSerializationChain(chain);
                }

                chain = context.getSerializationChain(objectClass);
                itemSerializer = (XMLSerializer)chain.getNextSerializerAs("systinet:xmlser/1.0");
                previousObjectClass = objectClass;
            }

            // The chain's serializer position is saved before each item and restored after it. The
            // next item of the same class reuses this chain and so starts from the same point.
            int chainState = ((SerializationChainImpl)chain).getSerializerState();
            itemSerializer.serialize(dataWriter, object, context, chain);
            ((SerializationChainImpl)chain).setSerializerState(chainState);

            ((SchemaContext)context).leave(state);
        }

        // Releases the last chain once the loop ends. An empty array never fetched one.
        if (chain != null) {
            context.releaseSerializationChain(chain);
        }
    }

    /**
     * Repeats the current schema type rather than a construct. A clone of the type, with its
     * bounds forced to 1, is pushed for each item. Each item is then written as one occurrence of
     * the type's content inside the element that writeArray has opened. Chains are cached per
     * consecutive item class, as in writeArrayContent.
     */
    private void writeRepeatedSequence(TokenWriter dataWriter, Object data, SerializationContext context)
        throws MessageCreatingException {
        Type currentType = ((SchemaContext)context).getCurrentConstructSchemaType();
        Type memberType = (Type)currentType.clone();

        memberType.setMinOccurs(1);
        memberType.setMaxOccurs(1);

        SerializationChain chain = null;
        XMLSerializer schemaConstructSerializer = null;
        Class previousObjectClass = null;

        for (int i = 0; i < Array.getLength(data); i++) {
            Object object = Array.get(data, i);
            Class objectClass = object != null ? object.getClass() : Object.class;

            SchemaContext.State state = ((SchemaContext)context).putSchemaConstruct(memberType);

            if (objectClass != previousObjectClass || chain == null) {
                if (chain != null) {
                    context.releaseSerializationChain(chain);
                }

                chain = context.getSerializationChain(objectClass);
                schemaConstructSerializer = (XMLSerializer)chain.getNextSerializerAs("systinet:xmlser/1.0");
                previousObjectClass = objectClass;
            }

            schemaConstructSerializer.serialize(dataWriter, object, context, chain);
            ((SchemaContext)context).leave(state);
        }

        if (chain != null) {
            context.releaseSerializationChain(chain);
        }
    }

    /**
     * Called by writeStructure after the start tag and before any content, so all attributes land
     * on the open element. The type's own attributes come first, then those of its attribute
     * groups.
     */
    private void writeAttributes(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next, Type type) throws MessageCreatingException, IOException, DuplicateAccessException, IntrospectionException, IllegalAccessException, InvocationTargetException {
        writeAttributes(dataWriter, data, context, type.getAttributes());
        writeAttributeGroups(dataWriter, data, context, next, type.getAttributeGroups());
    }

    /**
     * Recurses depth first, so a group's own attributes come before those of the groups it
     * references. A null array means there are no groups.
     */
    private void writeAttributeGroups(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next, AttributeGroup[] attributeGroups) throws MessageCreatingException, IOException, DuplicateAccessException, IntrospectionException, IllegalAccessException, InvocationTargetException {
        if (attributeGroups == null)
            return;

        for (int i = 0; i < attributeGroups.length; i++) {
            writeAttributes(dataWriter, data, context, attributeGroups[i].getAttributes());
            writeAttributeGroups(dataWriter, data, context, next, attributeGroups[i].getAttributeGroups());
        }
    }

    /**
     * For a ref attribute, the referenced global declaration is pushed; otherwise the local one
     * is. The attribute serializer therefore finds an ATTRIBUTE construct and writes onto the open
     * element. The value is the Java property or field named by the construct, or the whole object
     * when the construct has no Java name.
     */
    private void writeAttributes(TokenWriter dataWriter, Object data, SerializationContext context, Attribute[] attributes) throws MessageCreatingException, DuplicateAccessException, IntrospectionException, IllegalAccessException, InvocationTargetException {
        if (attributes == null)
            return;

        // The class's property map is fetched once for all attributes and searched by
        // getSerializedObject.
        Map props = WaspSerializationHelper.getProperties(data.getClass());
        for (int i = 0; i < attributes.length; i++) {
            SchemaConstruct attributeConstruct = attributes[i].getReferencedConstruct();
            if (attributeConstruct == null)
                attributeConstruct = attributes[i];

            SchemaContext.State state = ((SchemaContext)context).putSchemaConstruct(attributeConstruct);
            String javaName = WaspSerializationHelper.getConstructJavaMemberName(((SchemaContext)context).getCurrentSchemaConstruct());
            Object toSerialize = data;
            if (javaName != null) {

                toSerialize = getSerializedObject(data, props, javaName);
            }
            // A null value has no class, so the chain for Object.class is used.
            Class c = toSerialize != null ? toSerialize.getClass() : Object.class;
            SerializationChain chain = context.getSerializationChain(c);
            XMLSerializer attrSerializer = (XMLSerializer)chain.getNextSerializerAs("systinet:xmlser/1.0");
            attrSerializer.serialize(dataWriter, toSerialize, context, chain);

            // The chain is released and the attribute construct popped right away, leaving the
            // context on the element for the next attribute.
            context.releaseSerializationChain(chain);
            ((SchemaContext)context).leave(state);
        }
    }

    /**
     * Writes one element for a non-array member, in order: start tag, optional xsi:type,
     * attributes, then one kind of content, then end tag. The content is simple text, a choice
     * alternative, or child members. The element's name and type come from the construct the
     * caller pushed.
     */
    private void writeStructure(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        try {
            QName elementName = ((SchemaContext)context).getCurrentConstructName();
            Type elementType =  ((SchemaContext)context).getCurrentConstructSchemaType();
            dataWriter.enter(elementName.getNamespaceURI(), elementName.getLocalPart());

            //see if we must declare type

            // if the element type is replaced by another class
            // find the first named type in the base type chain
            // and declare it
            QName typeQName = elementType.getName();
            // An anonymous type has no name to declare. When the context reports that the member's
            // type was replaced, the nearest named ancestor is declared instead. For example,
            // anonymous, then unnamed base, then named Foo declares Foo. If no ancestor has a
            // name, no xsi:type is written.
            if(typeQName == null && ((SchemaContext)context).typeOfCurrentConstructReplaced()){
                Type type = elementType ;
                while (typeQName == null) {
                    type = type.getBaseType() ;
                    if (type == null) { break; }
                    typeQName = type.getName();
                }
            }

            if (typeQName != null) {
                dataWriter.writeAttribute(
                    Constants.XSI_TYPE_QNAME.getNamespaceURI(),
                    Constants.XSI_TYPE_QNAME.getLocalPart(),
                    dataWriter.getPrefixForNamespace(typeQName.getNamespaceURI()) + ":" + typeQName.getLocalPart());
            }

            // Attributes are written before the content below so they belong to the start tag.
            writeAttributes(dataWriter, data, context, next, elementType);

            //in case of simple content write just content
            if ((elementType.getKind() & 0x10) != 0) {
                // List and enumerated simple types are formatted by writeSimpleTypeObject.
                // Otherwise, a class with a primitive mapping is written directly, and any other
                // class is unwrapped through its value property.
                String toWrite = null;
                StringBuffer buffer = new StringBuffer();
                if (writeSimpleTypeObject(elementType, data, buffer)) {
                    toWrite = buffer.toString();
                } else {
                    //try to get toWrite using primitive type
                    QName ptype = PrimitiveTypeAccessor.getPrimitiveType(data.getClass());
                    if (ptype == null) {
                        //XXX always accessing the value field
                        Object dataValue = getValue(data);
                        // A null value property sets xsi:nil="true" on the element and writes no
                        // text, since toWrite stays null.
                        if (dataValue == null)
                            //if we get null it means that simple type CAN have a NULL value
                            dataWriter.writeAttribute(
                                "http://www.w3.org/2001/XMLSchema-instance",
                                "nil",
                                "true");
                        else {
                            boolean primitiveComplex = false;
                            // this is work around for a situation when the
                            // serialized object is mapped to another XSD type
                            // Instead the type mapping registry should be used
                            // the correct mapping should be resolved
                            if (elementType.getKind() == 19) {
                                // For kind 19 the base type is tried on the unwrapped value. A
                                // base list or enumeration is therefore formatted by
                                // writeSimpleTypeObject. A null or other base leaves
                                // primitiveComplex false, and the primitive mapping is used
                                // instead.
                                Type baseType = elementType.getBaseType();
                                if (baseType != null
                                    && writeSimpleTypeObject(baseType, dataValue, buffer)) {
                                    primitiveComplex = true;
                                    toWrite = buffer.toString();
                                }
                            }
                            if (!primitiveComplex) {

                                toWrite = PrimitiveTypeAccessor.writePrimitiveObject(dataValue);
                            }
                        }
                    } else {
                        //XXX this is just a quick hack - fix for serializing QNAme
                        //we need to extend the mappings...
                        String nsURI = ptype.getNamespaceURI();
                        if (("QName".equals(ptype.getLocalPart()) && "http://www.w3.org/2001/XMLSchema".equals(nsURI))
                            || "http://www.w3.org/2000/10/XMLSchema".equals(nsURI)
                            || "http://www.w3.org/1999/XMLSchema".equals(nsURI)) {

                            // The QName is written as prefix:localPart, using the writer's prefix
                            // for its namespace, or as the bare local part when that prefix is
                            // null or empty. Because the text is written here directly, toWrite is
                            // cleared so the shared write below does not run.
                            QName qName = (QName)data;
                            String prefix = dataWriter.getPrefixForNamespace(qName.getNamespaceURI());
                            if (prefix != null && prefix.length() > 0) {
                                dataWriter.writeContent(prefix + ":" + qName.getLocalPart());
                            } else {
                                dataWriter.writeContent(qName.getLocalPart());
                            }
                            toWrite = null;
                        } else
                            toWrite = PrimitiveTypeAccessor.writePrimitiveObject(data);
                    }
                }

                // Skipped when toWrite is null: text was already written, nil was set, or the
                // mapping produced no text.
                if (toWrite != null)
                    dataWriter.writeContent(toWrite);
            } else if (elementType.getKind() == 38) {
                // A choice type writes only the selected alternative inside the element.
                serializeChoice(data, elementType, context, dataWriter, next);
            } else {
                // Any other complex type writes its members as child elements.
                writeStructureContent(dataWriter, data, context, next);
            }

            // Closes the element on every path that does not throw, including the nil and
            // empty-content ones.
            dataWriter.leave();
        } catch (MessageCreatingException e) {
            throw e;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    /**
     * For list and enumerated simple types, formats data into buffer and returns true. For any
     * other kind it appends nothing and returns false, so the caller's buffer is still empty when
     * it tries other formats.
     */
    private boolean writeSimpleTypeObject(Type elementType, Object data, StringBuffer buffer) throws IllegalAccessException, MessageCreatingException {
        // 17: list type
        if (elementType.getKind() == 17) {
            buffer.append(getListValue(data));
            return true;
        }
        // 20: enumerated type
        if (elementType.getKind() == 20) {
            // The enum extension maps the value's enum field to its XML literal. A value with no
            // literal is an error, not empty text.
            SimpleTypeEnumExtension ste = (SimpleTypeEnumExtension)elementType.getExtension("SimpleTypeEnumExtension");
            String toWrite = ste.getXMLValue(EnumHelper.getEnumField(data));
            if (toWrite == null)
                throw new MessageCreatingException(
                    "Failed to serialize enumerated class "
                    + data.getClass().getName()
                    + ", type: "
                    + elementType);
            buffer.append(toWrite);
            return true;
        }
        return false;
    }

    /**
     * Writes the children of an element that is already open; a choice type goes to
     * serializeChoice. Otherwise each child construct with a Java name is read from data and
     * written by the serializer from that value's chain. A construct without a Java name is
     * written by calling serialize again with the same object.
     */
    private void writeStructureContent(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        try {
            // 38: choice type
            if(((SchemaContext)context).getCurrentConstructSchemaType().getKind() == 38) {
                serializeChoice(data, ((SchemaContext)context).getCurrentConstructSchemaType(), context, dataWriter, next);
                return;
            }

            Map props = WaspSerializationHelper.getProperties(data.getClass());
            // enterCurrentMember moves the context onto the member's children, and
            // nextSchemaConstruct advances through them until it returns null. The saved state is
            // restored afterwards to step back out.
            SchemaContext.State state = ((SchemaContext)context).enterCurrentMember();
            while (((SchemaContext)context).nextSchemaConstruct() != null) {
                String javaName = WaspSerializationHelper.getConstructJavaMemberName(((SchemaContext)context).getCurrentSchemaConstruct());

                Object toSerialize = data;
                if (javaName != null) {

                    toSerialize = getSerializedObject(data, props, javaName);
                    Class c = toSerialize != null ? toSerialize.getClass() : Object.class;
                    SerializationChain chain = context.getSerializationChain(c);
                    XMLSerializer schemaConstructSerializer = (XMLSerializer)chain.getNextSerializerAs("systinet:xmlser/1.0");
                    schemaConstructSerializer.serialize(dataWriter, toSerialize, context, chain);
                    context.releaseSerializationChain(chain);
                } else {
                    // The construct has no Java member of its own, so the whole object is written
                    // against it, and serialize dispatches on that construct's kind.
                    serialize(dataWriter, data, context, next);
                }
            }

            ((SchemaContext)context).leave(state);
        } catch (MessageCreatingException e) {
            throw e;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new MessageCreatingException("Couldn't serialize a class: " + data.getClass().getName(), e);
        }
    }

    /**
     * Reads the validation settings stored in the call context under "validation.config.key".
     * Returns true only when the direction flags contain 2 and the validation-type flags contain
     * 4. With no call context or no config, minOccurs is not checked on output.
     */
    private boolean shouldValidateMinOccursOut() {
        CallContext callContext = Current.getCallContext();
        if (callContext == null)
            return false;
        ValidationConfig conf = (ValidationConfig)callContext.getContextData().get("validation.config.key");
        if (conf == null)
            return false;
        else
            return ((conf.getDirection() & 2) > 0)
                && ((conf.getValidationType() & 4) > 0);
    }

    /**
     * Writes the alternative selected in a choice-mapped object. Members of a base type are
     * written first. The class named by the type mapping is loaded through the object's class
     * loader, falling back to the object's own class. ChoiceHelper then supplies the
     * discriminator, the matching construct and the chosen value. That value is written under the
     * construct by its own chain's serializer.
     */
    private void serializeChoice(Object data, Type elementType, SerializationContext context, TokenWriter dataWriter, SerializationChain next) throws MessageCreatingException {
        try {
            //serialize possible base class
            if(elementType.getBaseType() != null) {
                SchemaContext.State baseState = ((SchemaContext)context).putSchemaConstruct(elementType.getBaseType());
                // The base type is pushed as the current construct and serialize is called with a
                // null chain, so it dispatches on that pushed construct and writes the inherited
                // members into the open element.
                serialize(dataWriter, data, context, null);
                ((SchemaContext)context).leave(baseState);
            }

            //find discriminator string
            String javaName = ((TypeMappingContext) context).getType(elementType);
            Class choiceClass = null;
            try {
                if(javaName != null)
                    choiceClass = data.getClass().getClassLoader().loadClass(javaName);
                else
                    choiceClass = data.getClass();
            } catch (ClassNotFoundException e) {
                //class not found, use the default one
                choiceClass = data.getClass();
            }
            // An empty choice writes nothing beyond the base members already written; no construct
            // has been pushed yet, so nothing needs popping.
            if(ChoiceHelper.isChoiceEmpty(data, javaName))
                return;

            String discrString = ChoiceHelper.getChoiceDiscriminatorString(data, choiceClass);

            SchemaConstruct choiceConstruct = ChoiceHelper.getChoiceConstruct(elementType, discrString);
            //get field value
            Object choiceObject = ChoiceHelper.getChoiceValue(data, WaspSerializationHelper.getConstructJavaMemberName(choiceConstruct));

            SchemaContext.State state = ((SchemaContext)context).putSchemaConstruct(choiceConstruct);
            Class c = choiceObject != null ? choiceObject.getClass() : Object.class;
            // The parameter next is replaced by a chain for the chosen value's class and released
            // after use; a null value uses Object.class.
            next = context.getSerializationChain(c);

            XMLSerializer serializer = (XMLSerializer)next.getNextSerializerAs("systinet:xmlser/1.0");
            serializer.serialize(dataWriter, choiceObject, context, next);
            context.releaseSerializationChain(next);
            ((SchemaContext)context).leave(state);
        } catch (MessageCreatingException e) {
            throw e;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new MessageCreatingException("Couldn't serialize a choosable class", e);
        }
    }

    /**
     * Writes the whole value as one element with an explicit xsi:type of the binary type and the
     * primitive mapping's text as content. Fails when the value's class has no primitive mapping.
     */
    private void writeBase64(TokenWriter dataWriter, Member member, QName typeName, Object data) throws IOException, MessageCreatingException {
        dataWriter.enter(member.getName().getNamespaceURI(), member.getName().getLocalPart());
        dataWriter.writeAttribute(
            Constants.XSI_TYPE_QNAME.getNamespaceURI(),
            Constants.XSI_TYPE_QNAME.getLocalPart(),
            dataWriter.getPrefixForNamespace(typeName.getNamespaceURI()) + ":" + typeName.getLocalPart());
        String toWrite = PrimitiveTypeAccessor.writePrimitiveObject(data);
        if (toWrite == null) {
            throw new MessageCreatingException("not a supported primitive type : " + data.getClass().getName());
        }
        dataWriter.writeContent(toWrite);
        dataWriter.leave();
    }

    /**
     * Resolves a schema member's Java name to an entry of the property map and reads its value.
     * Lookups are tried in order: the name as given, mapElementName of it, then its decapitalized
     * form, which is kept only if it is a bean property. Any hit ends the search; if none matched,
     * a last try is made with the first character upper-cased.
     */
    private Object getSerializedObject(Object data, Map props, String javaName) throws SerializationException, InvocationTargetException, IllegalAccessException {
        Object fieldOrMethod = props.get(javaName);
        if (fieldOrMethod == null) {
            fieldOrMethod = props.get(WaspSerializationHelper.mapElementName(javaName));
            if (fieldOrMethod == null) {
                fieldOrMethod = props.get(WaspSerializationHelper.decapitalizeName(javaName));
                if (!(fieldOrMethod instanceof PropertyDescriptor)) {
                    fieldOrMethod = null;
                }
            }
            // The last try: "price" is retried as mapElementName("Price"). javaName must be
            // non-empty here, since chars[0] is indexed.
            if (fieldOrMethod == null) {
                char[] chars = javaName.toCharArray();
                chars[0] = Character.toUpperCase(chars[0]);
                fieldOrMethod = props.get(WaspSerializationHelper.mapElementName(new String(chars)));
                if (fieldOrMethod == null) {
                    throw new SerializationException("Member "
                        + javaName
                        + " not found within "
                        + data
                        .getClass());
                }
            }
        }
        Object memberObject;
        // A bean property is read through its getter, so a property without one fails. Any other
        // map entry is treated as a Field.
        if (fieldOrMethod instanceof PropertyDescriptor) {
            PropertyDescriptor pd = (PropertyDescriptor)fieldOrMethod;
            Method readMethod = pd.getReadMethod();
            if (readMethod == null) {
                throw new SerializationException("Don't have access to a read method for property "
                    + javaName + " in "
                    + data.getClass());
            }
            memberObject = readMethod.invoke(data);
        } else
            memberObject = getField(data, (Field)fieldOrMethod);
        return memberObject;
    }

    /**
     * With private-field serialization off, the field is read as is, so a field that is not
     * accessible makes Field.get throw IllegalAccessException to the caller.
     */
    private Object getField(Object data, Field field) throws IllegalAccessException {
        // The field is opened only for the duration of the read. Locking on the Field keeps
        // another reader from closing it between the check of the flag, the setAccessible call
        // and the get.
        if (WaspSerializationHelper.serializePrivateFields()) {
            Object memberObject;

            // make the field accessible only for the read; synchronized so that
            // concurrent readers don't reset the accessibility in between
            synchronized (field) {
                boolean accessible = field.isAccessible();
                field.setAccessible(true);
                memberObject = field.get(data);
                field.setAccessible(accessible);
            }
            return memberObject;
        } else
            return field.get(data);
    }

    /**
     * Reads the member named "value" of data; it is used for enumerated attributes, list items and
     * wrapped simple content. Returns null for null data, and also when the member is missing or
     * cannot be read, because checked exceptions are swallowed. Runtime exceptions still
     * propagate.
     */
    private Object getValue(Object data) {
        if(data == null)
            return null;

        try {
            Map props = WaspSerializationHelper.getProperties(data.getClass());
            return getSerializedObject(data, props, "value");
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the space-separated text of an XSD list. A String is taken as already formatted. For
     * an array, the value member of each item is joined with single spaces, so items with values
     * 1, 2 and 3 give "1 2 3", and an empty array gives "". Any other object makes Array.getLength
     * throw IllegalArgumentException.
     */
    private String getListValue(Object data) {
        if (data == null)
            return null;

        if (data instanceof String)
            return (String)data;

        int len = Array.getLength(data);
        StringBuffer ret = new StringBuffer();

        for (int i = 0; i < len; i++) {
            if (i > 0)
                ret.append(' ');

            ret.append(getValue(Array.get(data, i)));
        }

        return ret.toString();
    }
}
