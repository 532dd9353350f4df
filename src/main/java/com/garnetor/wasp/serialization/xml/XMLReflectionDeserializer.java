/*
 * Turns XML read from a Tokenizer into Java objects, guided by the XML Schema construct that a
 * SchemaContext currently points at. deserialize routes each call by construct and class: an
 * attribute, a single-occurrence simple member, an array, a structure, or a choice when a
 * structure cannot be allocated. Structure, array, choice and attribute members are filled through
 * reflection, by bean property write methods or fields. Each member's value comes from a
 * deserializer fetched from a DeserializationChain for the member's class. Two things are shared
 * across these calls: the SchemaContext's stack of constructs and the tokenizer's position. Every
 * putSchemaConstruct or enterCurrentMember returns a State that must be passed to leave in reverse
 * order, and each method leaves the tokenizer where its caller expects to resume.
 */
package com.garnetor.wasp.serialization.xml;

import com.garnetor.wasp.serialization.ChoiceHelper;
import com.garnetor.wasp.serialization.DeserializationChainImpl;
import com.garnetor.wasp.serialization.DeserializationException;
import com.garnetor.wasp.serialization.DuplicateAccessException;
import com.garnetor.wasp.serialization.EnumHelper;
import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;
import com.garnetor.wasp.serialization.SerializationHelper;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SimpleTypeListExtension;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.systinet.wasp.webservice.CallContext;
import org.systinet.wasp.webservice.Current;
import org.systinet.xml.schema.validation.ValidationConfig;
import org.systinet.xml.schema.validation.ValidationException;

/**
 * Holds no per-instance state; the only field is a static empty Class array, so one instance can
 * serve any number of nested calls.
 */
public class XMLReflectionDeserializer implements XMLDeserializer {
    /**
     * Dispatch order matters. Attributes are tested first. A member with maxOccurs 1 whose type
     * resolves to a primitive class, or has bit 0x10 set in its kind, goes to
     * deserializePrimitive. Anything else goes to the array or structure path by Java class. For
     * example, kind 20 (0x14), 17 (0x11) and 19 (0x13) all have bit 0x10 set, but kind 38 (0x26)
     * does not and reaches deserializeStructure.
     */
    public Object deserialize(Tokenizer dataTokenizer, Token token, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
        try {
            // The context is always cast to SchemaContext; a context of another kind fails with a
            // ClassCastException, which the RuntimeException clause passes through unwrapped.
            Type typeToDeserialize = ((SchemaContext) context).getCurrentConstructSchemaType();

            SchemaConstruct.ConstructType t = ((SchemaContext) context).getCurrentConstructType();
            if (t == SchemaConstruct.ConstructType.ATTRIBUTE) {
                return deserializeAttribute(dataTokenizer, token, targetClass, context);
            } else if (t == SchemaConstruct.ConstructType.MEMBER) {
                Member member = (Member) ((SchemaContext) context).getCurrentSchemaConstruct();
                // A repeated member skips the primitive test even if its type is simple, so it
                // falls through to deserializeArray when the target class is an array.
                if (member.getMaxOccurs() == 1) {
                    if (getPrimitiveClass(typeToDeserialize) != null || (typeToDeserialize.getKind() & 0x10) != 0) {
                        return deserializePrimitive(dataTokenizer, token, targetClass, context);
                    }
                }
            }
            if (targetClass.isArray()) {
                return deserializeArray(dataTokenizer, token, targetClass, context);
            } else {
                return deserializeStructure(dataTokenizer, token, targetClass, typeToDeserialize, context);
            }
        } catch (MessageProcessingException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            // Checked exceptions other than MessageProcessingException are wrapped so the failure
            // names the target class; MessageProcessingException and runtime exceptions propagate
            // unchanged.
            throw new MessageProcessingException("Failed to deserialize target class " + targetClass.getName(), e);
        }
    }

    /**
     * Reached only from deserializeStructure when the choice class cannot be allocated. It reads
     * the child elements, picks the alternative by element local name, builds the instance through
     * ChoiceHelper, then skips anything left up to the parent's closing token.
     */
    private Object deserializeChoice(Tokenizer dataTokenizer, Token token, Class targetClass, Type typeToDeserialize, DeserializationContext context) throws MessageProcessingException {
        Object instance = null;
        try {
            SchemaContext.State state = null;
            // Positions on the first child; the loop below then consumes leading nil children one
            // at a time.
            SerializationHelper.nextNonWhitespace(dataTokenizer);
            dataTokenizer.readToken(token);
            String tokenName = null;
            // tokenName stays null only when the first token is not of type 2. When there are nil
            // children, the first one's name is kept unless a later non-nil child overwrites it,
            // and that non-nil child then ends the loop.
            while (token.getType() == 2) {
                if (!SerializationHelper.isNil(token)) {
                    tokenName = token.getLocalName();
                    break;
                }
                SchemaConstruct choiceMember = ChoiceHelper.getChoiceConstruct(typeToDeserialize, token.getLocalName());
                // Each skipped nil child must be nillable by its own choice member, or
                // assertCanBeNil rejects the message.
                SerializationHelper.assertCanBeNil(choiceMember, token);
                if (tokenName == null) {
                    tokenName = token.getLocalName();
                }
                //Skip this nil
                dataTokenizer.next();
                // Advances until the tokenizer rests on a state 2 or state 3 token, so the next
                // readToken loads either the following sibling or the parent's closing token.
                do {
                    dataTokenizer.next();
                } while (dataTokenizer.currentState() != 2 && dataTokenizer.currentState() != 3);
                dataTokenizer.readToken(token);
            }
            //If all null elements:
            if (tokenName == null) {
                instance = ChoiceHelper.newEmptyInstance(targetClass);
            } else {
                //If not all null:
                if (token.getType() == 3) {
                    instance = ChoiceHelper.newInstance(targetClass, ChoiceHelper.getChoiceClassDiscriminator(targetClass, tokenName), null);
                } else {
                    SchemaConstruct choiceMember = ChoiceHelper.getChoiceConstruct(typeToDeserialize, tokenName);
                    Class choiceClass = ChoiceHelper.getChoiceClass(targetClass, tokenName, null);
                    //Now grab the property...
                    state = ((SchemaContext) context).putSchemaConstruct(choiceMember);
                    DeserializationChain next = context.getDeserializationChain(choiceClass);
                    XMLDeserializer deserializer = (XMLDeserializer) next.getNextDeserializerAs("systinet:xmlser/1.0");
                    Object o = deserializer.deserialize(dataTokenizer, token, choiceClass, context, next);
                    context.releaseDeserializationChain(next);
                    ((SchemaContext) context).leave(state);
                    // Moves past the chosen element's closing token so the skip loop starts at the
                    // next sibling or at the parent's closing token.
                    SerializationHelper.nextNonWhitespace(dataTokenizer);
                    instance = ChoiceHelper.newInstance(targetClass, ChoiceHelper.getChoiceClassDiscriminator(targetClass, tokenName), o);
                }
            }
            //Skip not processed elements:
            int level = 0;
            // Counts nesting so nested children are skipped whole: state 2 raises level and state
            // 3 lowers it. The loop stops at a state 3 seen at level 0. For the sequence 2,2,3,3,3
            // the level goes 1,2,1,0 and the loop stops on the fifth token.
            while (level > 0 || dataTokenizer.currentState() != 3) {
                if (dataTokenizer.currentState() == 2) level++;
                else if (dataTokenizer.currentState() == 3) level--;
                dataTokenizer.next();
            }
            // Loads the parent's closing token into token, so the caller sees the same position as
            // after a structure.
            dataTokenizer.readToken(token);
            return instance;
        } catch (MessageProcessingException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageProcessingException("Couldn't deserialize a choosable class " + targetClass.getName(), e);
        }
    }

    /**
     * Walks from the type through its base types and returns the first class PrimitiveTypeAccessor
     * maps for a named type. Unnamed types are skipped, but their base types are still examined.
     * It returns null when the chain ends without a match.
     */
    private Class getPrimitiveClass(Type type) {
        while (type != null) {
            QName qname = type.getName();
            if (qname != null) {
                Class ret = PrimitiveTypeAccessor.getPrimitiveClass(qname.getNamespaceURI(), qname.getLocalPart());
                if (ret != null) return ret;
            }
            type = type.getBaseType();
        }
        return null;
    }

    /**
     * The attribute value is taken from the owning element's start token, which readToken reloads.
     * An absent attribute yields null, so the target member receives null.
     */
    private Object deserializeAttribute(Tokenizer dataTokenizer, Token token, Class targetClass, DeserializationContext context) throws MessageProcessingException, IOException, TokenizerException {
        Attribute attr = (Attribute) ((SchemaContext) context).getCurrentSchemaConstruct();
        dataTokenizer.readToken(token);
        String value = token.getAttributeValue(attr.getName().getNamespaceURI(), attr.getName().getLocalPart());
        if (value == null) {
            //TODO: what about default value?
            return null;
        }
        // QName values go through the tokenizer, which resolves the prefix against the document's
        // namespace declarations rather than treating the text as plain characters.
        if (targetClass == QName.class) {
            return dataTokenizer.parseQName(value);
        }
        Type contextType = ((SchemaContext) context).getCurrentConstructSchemaType();
        // Kind 20 is converted through EnumHelper and kind 17 through deserializeList; any other
        // kind is converted as a primitive value.
        if (contextType.getKind() == 20) {
            return EnumHelper.deserializeEnumeration(targetClass, value, contextType);
        } else if (contextType.getKind() == 17) {
            //List
            return deserializeList(targetClass, contextType, value);
        }
        return PrimitiveTypeAccessor.getPrimitiveObject(targetClass, value);
    }

    /**
     * A String target receives the whole text unchanged. Any other target must be an array class,
     * whose component type receives one converted item per whitespace-separated token.
     */
    private Object deserializeList(Class targetClass, Type type, String value) throws MessageProcessingException {
        if (value == null) {
            return null;
        }
        if (String.class.isAssignableFrom(targetClass)) {
            return value;
        }
        SimpleTypeListExtension ext = (SimpleTypeListExtension) type.getExtension("SimpleTypeListExtension");
        Type itemType = ext.getItemType();
        // StringTokenizer's default delimiters are space, tab, newline, carriage return and form
        // feed. So "1 2  3" gives 3 tokens and a three-element array, and an empty string gives a
        // zero-length array.
        StringTokenizer tokenizer = new StringTokenizer(value);
        int tokens = tokenizer.countTokens();
        Class componentClass = targetClass.getComponentType();
        Object ret = Array.newInstance(componentClass, tokens);
        for (int i = 0; i < tokens; i++) {
            String processedToken = tokenizer.nextToken();
            Object compValue;
            // The item type decides the conversion, so a list of enumerated items uses EnumHelper
            // for each token.
            if (itemType.getKind() == 20) {
                compValue = EnumHelper.deserializeEnumeration(componentClass, processedToken, itemType);
            } else {
                compValue = PrimitiveTypeAccessor.getPrimitiveObject(componentClass, processedToken);
            }
            Array.set(ret, i, compValue);
        }
        return ret;
    }

    /**
     * Works in two modes. In primitive mode (the target class has a primitive accessor, or the
     * schema kind is 20 or 17), the converted element text is returned directly. Otherwise the
     * target is allocated as a wrapper. Its attributes are filled first, and the text is then
     * written into its member named value.
     */
    private Object deserializePrimitive(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext context) throws MessageProcessingException, DuplicateAccessException, IOException, TokenizerException, IntrospectionException, IllegalAccessException, NoSuchFieldException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        boolean primitive = PrimitiveTypeAccessor.getPrimitiveType(targetClass) != null;
        Object ret = null;
        Class classToDeserialize = null;
        Type typeToDeserialize = ((SchemaContext) context).getCurrentConstructSchemaType();

        boolean deserializingEnumeration = false;
        Type enumTypeToDeserialize = typeToDeserialize;
        if (typeToDeserialize.getKind() == 20) {
            deserializingEnumeration = true;
            primitive = true;
        } else if (typeToDeserialize.getKind() == 19) {
            enumTypeToDeserialize = typeToDeserialize.getBaseType();
            if (enumTypeToDeserialize != null && enumTypeToDeserialize.getKind() == 20) {
                deserializingEnumeration = true;
            }
        }

        boolean deserializingList = false;
        Type listTypeToDeserialize = typeToDeserialize;
        if (typeToDeserialize.getKind() == 17) {
            deserializingList = true;
            primitive = true;
        } else if (typeToDeserialize.getKind() == 19) {
            listTypeToDeserialize = typeToDeserialize.getBaseType();
            if (listTypeToDeserialize != null && listTypeToDeserialize.getKind() == 17) {
                deserializingList = true;
            }
        }


        Map props = null;
        PropertyDescriptor prop = null;
        Field field = null;
        if (!primitive) {
            props = WaspSerializationHelper.getProperties(targetClass);
            // The value member is looked up first by its plain name and then by the name
            // mapElementName produces; if neither exists, the message cannot be mapped.
            Object o = props.get("value");
            if (o == null) {
                o = props.get(WaspSerializationHelper.mapElementName("value"));
                if (o == null) {
                    throw new NoSuchFieldException("Don't know how to map <value> in " + targetClass);
                }
            }
            if (o instanceof PropertyDescriptor) {
                prop = (PropertyDescriptor) o;
                classToDeserialize = prop.getPropertyType();
            } else {
                field = (Field) o;
                classToDeserialize = field.getType();
            }
            ret = allocate(targetClass);
            // Attributes are read while the tokenizer still sits on the element's start token,
            // before the text loop below moves past it.
            deserializeAttributes(dataTokenizer, ret, context, null, currentToken, typeToDeserialize);
        } else {
            classToDeserialize = targetClass;
        }

        String value = null;
        int tok;
        // A nil element must be nillable by its construct. Its content is then skipped up to the
        // closing state 3 token, with any state 2 token rejected, and value stays null.
        if (SerializationHelper.isNil(currentToken)) {
            SerializationHelper.assertCanBeNil(((SchemaContext) context).getCurrentSchemaConstruct(), currentToken);
            while (true) {
                tok = dataTokenizer.next();
                switch (tok) {
                    case 2:
                        throw new MessageProcessingException("Bad message : expected text, got start of element {" + dataTokenizer.getNamespace() + "}" + dataTokenizer.getLocalName());
                    case 3:
                        break;
                }
                if (tok == 3) {
                    break;
                }
            }
        } else {
            // Text chunks of state 4 are joined until the closing token, so content delivered as
            // "ab" and "c" becomes "abc". A nested start element is rejected.
            do {
                tok = dataTokenizer.next();
                switch (tok) {
                    case 2:
                        throw new MessageProcessingException("Bad message : expected text, got start of element {" + dataTokenizer.getNamespace() + "}" + dataTokenizer.getLocalName());
                    case 4:
                        if (value != null) {
                            value += dataTokenizer.readContent();
                        } else {
                            value = dataTokenizer.readContent();
                        }
                        break;
                }
            } while (tok != 3);
            // An empty element gives "" rather than null, so converters tell an empty value apart
            // from a nil one.
            if (value == null) {
                value = "";
            }
        }
        Object r;
        // The checks run in order: enumeration first, then list, then QName, then the primitive
        // accessor.
        if (deserializingEnumeration) {
            r = EnumHelper.deserializeEnumeration(classToDeserialize, value, enumTypeToDeserialize);
        } else if (deserializingList) {
            r = deserializeList(classToDeserialize, listTypeToDeserialize, value);
        } else
            //TODO:code duplicate!
        if (classToDeserialize == QName.class) {
            r = dataTokenizer.parseQName(value);
        } else {
            r = PrimitiveTypeAccessor.getPrimitiveObject(classToDeserialize, value);
        }

        if (primitive) {
            return r;
        } else {
            // In wrapper mode the converted value goes through the value property's write method
            // when one was found, or else directly into the field.
            if (prop != null) {
                Method writeMethod = prop.getWriteMethod();
                if (writeMethod == null) {
                    throw new DeserializationException("No write method for property " + prop.getName() + ", class " + targetClass);
                }
                Exception exc = null;
                try {
                    writeMethod.invoke(ret, new Object[]{r});
                } catch (IllegalAccessException e) {
                    exc = e;
                } catch (IllegalArgumentException e) {
                    exc = e;
                } catch (InvocationTargetException e) {
                    exc = e;
                }
                if (exc != null) {
                    throw new MessageProcessingException("Exception thrown while setting value of class " + (r != null ? r.getClass().getName() : "<null>") + " into " + writeMethod, exc);
                }
            } else {
                Exception exc = null;
                try {
                    setField(ret, field, r);
                } catch (IllegalAccessException e) {
                    exc = e;
                } catch (MessageProcessingException e) {
                    exc = e;
                }
                if (exc != null) {
                    throw new MessageProcessingException("Exception thrown while setting value of class " + (r != null ? r.getClass().getName() : "<null>") + " into " + field, exc);
                }
            }
        }
        return ret;
    }

    /**
     * Fills fillInto from the type's own attributes first and then from its attribute groups,
     * nested ones included.
     */
    private void deserializeAttributes(Tokenizer dataTokenizer, Object fillInto, DeserializationContext context, DeserializationChain next, Token currentToken, Type type) throws MessageProcessingException, IOException, DuplicateAccessException, IntrospectionException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        deserializeAttributes(dataTokenizer, fillInto, context, currentToken, type.getAttributes());
        deserializeAttributeGroups(dataTokenizer, currentToken, fillInto, context, next, type.getAttributeGroups());
    }

    /**
     * Recurses depth first: each group's attributes are set before those of the groups it
     * contains. A null array ends that branch.
     */
    private void deserializeAttributeGroups(Tokenizer dataTokenizer, Token currentToken, Object fillInto, DeserializationContext context, DeserializationChain next, AttributeGroup[] attributeGroups) throws MessageProcessingException, IOException, DuplicateAccessException, IntrospectionException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        if (attributeGroups == null) return;
        for (int i = 0; i < attributeGroups.length; i++) {
            deserializeAttributes(dataTokenizer, fillInto, context, currentToken, attributeGroups[i].getAttributes());
            deserializeAttributeGroups(dataTokenizer, currentToken, fillInto, context, next, attributeGroups[i].getAttributeGroups());
        }
    }

    /**
     * For each attribute it finds the matching Java member, pushes the attribute's construct (the
     * referenced one for an attribute reference), and deserializes the value through the member
     * class's chain. It then pops the construct and writes the result. A null array does nothing.
     */
    private void deserializeAttributes(Tokenizer dataTokenizer, Object fillInto, DeserializationContext context, Token currentToken, Attribute[] attributes) throws MessageProcessingException, DuplicateAccessException, IntrospectionException, IllegalAccessException, InvocationTargetException, NoSuchFieldException {
        if (attributes == null) return;
        Map props = WaspSerializationHelper.getProperties(fillInto.getClass());
        for (int i = 0; i < attributes.length; i++) {
            SchemaConstruct attributeConstruct = attributes[i].getReferencedConstruct();
            if (attributeConstruct == null) attributeConstruct = attributes[i];
            SchemaContext.State state = ((SchemaContext) context).putSchemaConstruct(attributeConstruct);
            // The Java name comes from the pushed construct, so a referenced attribute is looked
            // up by the referenced declaration's name.
            String name = WaspSerializationHelper.getConstructJavaMemberName(((SchemaContext) context).getCurrentSchemaConstruct());
            Object o = props.get(name);
            PropertyDescriptor prop = null;
            Field field = null;
            // Four lookups are tried in turn. For the name "id" these are "id",
            // mapElementName("id"), decapitalizeName("id") (accepted only if it is a bean
            // property) and mapElementName("Id"). If all four miss, NoSuchFieldException is
            // thrown.
            if (o == null) {
                o = props.get(WaspSerializationHelper.mapElementName(name));
                if (o == null) {
                    o = props.get(WaspSerializationHelper.decapitalizeName(name));
                    if (!(o instanceof PropertyDescriptor)) {
                        o = null;
                    }
                }
                if (o == null) {
                    char[] chars = name.toCharArray();
                    chars[0] = Character.toUpperCase(chars[0]);
                    o = props.get(WaspSerializationHelper.mapElementName(new String(chars)));
                }
                if (o == null) {
                    throw new NoSuchFieldException("Don't know how to map <" + name + "> in " + fillInto.getClass());
                }
            }
            if (o instanceof PropertyDescriptor) {
                prop = (PropertyDescriptor) o;
            } else {
                field = (Field) o;
            }

            Class memberClass;
            if (prop == null) {
                memberClass = field.getType();
            } else {
                memberClass = prop.getPropertyType();
            }

            DeserializationChain chain = context.getDeserializationChain(memberClass);
            XMLDeserializer memberDeserializer = (XMLDeserializer) chain.getNextDeserializerAs("systinet:xmlser/1.0");
            try {
                // Reloads the element's start token before each attribute, because a previous
                // member deserializer may have overwritten currentToken.
                dataTokenizer.readToken(currentToken);
            } catch (TokenizerException e) {
                throw new MessageProcessingException(e);
            } catch (IOException e) {
                throw new MessageProcessingException(e);
            }
            Object member = memberDeserializer.deserialize(dataTokenizer, currentToken, memberClass, context, chain);
            // The chain is released and the construct popped before the write, so a failing write
            // method leaves the context stack balanced.
            context.releaseDeserializationChain(chain);
            ((SchemaContext) context).leave(state);

            if (prop != null) {
                Method writeMethod = prop.getWriteMethod();
                if (writeMethod == null) {
                    throw new DeserializationException("No write method for property " + prop.getName() + ", class " + fillInto.getClass());
                }
                writeMethod.invoke(fillInto, new Object[]{member});
            } else {
                setField(fillInto, field, member);
            }
        }
    }

    /**
     * Allocates the target, reads a member's attributes, and then matches child elements against
     * the schema context's constructs one by one. Each matched construct that has a Java member is
     * filled. Constructs without one are entered as nested levels.
     */
    private Object deserializeStructure(Tokenizer dataTokenizer, Token currentToken, Class targetClass, Type typeToDeserialize, DeserializationContext context) throws MessageProcessingException, DuplicateAccessException, IOException, TokenizerException, IntrospectionException, IllegalAccessException, NoSuchFieldException, InvocationTargetException {
        Object ret = null;
        Exception exc = null;
        try {
            ret = allocate(targetClass);
        } catch (IllegalAccessException e) {
            exc = e;
        } catch (InstantiationException e) {
            exc = e;
        } catch (NoSuchMethodException e) {
            exc = e;
        } catch (InvocationTargetException e) {
            exc = e;
        }

        if (exc != null) {
            // An allocation failure is turned into choice deserialization only when the current
            // construct's type has kind 38; for any other kind it is reported as an instantiation
            // failure.
            if (((SchemaContext) context).getCurrentConstructSchemaType().getKind() == 38) {
                return deserializeChoice(dataTokenizer, currentToken, targetClass, typeToDeserialize, context);
            }
            throw new MessageProcessingException("Failed to create an instance of class '" + targetClass + "'", exc);
        }

        int tok;
        // For a member, the tokenizer is still on the element's own start token, so attributes are
        // read and it moves to the first child. In any other case the caller has already
        // positioned it.
        boolean deserializingMember = ((SchemaContext) context).getCurrentConstructType() == SchemaConstruct.ConstructType.MEMBER;
        if (deserializingMember) {
            deserializeAttributes(dataTokenizer, ret, context, null, currentToken, typeToDeserialize);
            tok = SerializationHelper.nextNonWhitespace(dataTokenizer);
        } else {
            tok = dataTokenizer.currentState();
        }
        dataTokenizer.readToken(currentToken);

        // An element that closes immediately is checked only when validation is configured. It is
        // rejected unless its construct, or for a member that member's type, accepts empty content
        // (containsInFirst(null)).
        if (currentToken.getType() == 3 && shouldValidateMinOccursIn()) {
            SchemaConstruct currentSchemaConstruct = ((SchemaContext) context).getCurrentSchemaConstruct();
            if (currentSchemaConstruct.getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
                currentSchemaConstruct = ((Member) currentSchemaConstruct).getType();
            }

            if (!currentSchemaConstruct.containsInFirst(null)) {
                String namespace = currentToken.getNamespace();
                if (namespace == null) {
                    namespace = "";
                }
                String tokenName = "{" + namespace + "}" + currentToken.getLocalName();
                throw new ValidationException("Element \"" + tokenName + "\" is empty but it cannot be according to XML Schema definition: " + currentSchemaConstruct);
            }
        }

        // Each entry is a State to leave. The first covers the structure's own content model, and
        // more are pushed for nested constructs that have no Java member. When no further
        // construct matches at the top level, that level is left and matching resumes in the
        // enclosing one, until the stack is empty.
        List states = new ArrayList(2);
        states.add(((SchemaContext) context).enterCurrentMember());
        while (states.size() > 0) {
            // nextSchemaConstruct both tests whether the current element fits the next construct
            // in the model and makes that construct current for getFieldAccessor and the member's
            // deserializer.
            while (tok != 3 &&
                    ((SchemaContext) context).nextSchemaConstruct(dataTokenizer.getNamespace(), dataTokenizer.getLocalName()) != null) {
                Object fieldAccessor = getFieldAccessor(targetClass, context);
                if (fieldAccessor != null) {
                    boolean gotoNextToken = XMLSchemaUtil.representsElement(((SchemaContext) context).getCurrentSchemaConstruct());
                    if (gotoNextToken) {
                        // Only a single-occurrence element leaves the tokenizer on its own closing
                        // token and needs an explicit advance. A repeated element or a non-element
                        // construct is handled by a deserializer that already stops at the next
                        // unconsumed token.
                        gotoNextToken = ((RepeatableSchemaConstruct) ((SchemaContext) context).getCurrentSchemaConstruct()).getMaxOccurs() == 1;
                    }
                    deserializeField(fieldAccessor, context, dataTokenizer, currentToken, targetClass, ret);
                    if (gotoNextToken) {
                        tok = SerializationHelper.nextNonWhitespace(dataTokenizer);
                    } else {
                        tok = dataTokenizer.currentState();
                    }
                } else {
                    // A construct with no Java member (name null) is entered so its children are
                    // matched at the next level down and filled into the same object.
                    states.add(((SchemaContext) context).enterCurrentMember());
                }
            }
            ((SchemaContext) context).leave((SchemaContext.State) states.remove(states.size() - 1));
        }

        if (deserializingMember) {
            // A member must end exactly at its closing token; any child that no construct matched
            // is reported as unexpected.
            if (tok != 3) {
                throw new MessageProcessingException("Unexpected input element: {" + dataTokenizer.getNamespace() + "}" + dataTokenizer.getLocalName() + " in " + context);
            }
        }
        return ret;
    }

    /**
     * Returns true only when the thread's current call context carries a ValidationConfig under
     * its key, with bit 1 set in the direction and bit 4 set in the validation type. With no call
     * context or no config it returns false.
     */
    private boolean shouldValidateMinOccursIn() {
        CallContext callContext = Current.getCallContext();
        if (callContext == null) {
            return false;
        }

        ValidationConfig conf = (ValidationConfig) callContext.getContextData().get("validation.config.key");
        return conf != null && (conf.getDirection() & 1) > 0 && (conf.getValidationType() & 4) > 0;
    }

    /**
     * Unlike deserializeAttributes, this pushes no construct; the caller's nextSchemaConstruct has
     * already made the member's construct current.
     */
    private void deserializeField(Object fieldAccessor, DeserializationContext context, Tokenizer dataTokenizer, Token currentToken, Class targetClass, Object deserializeInto) throws TokenizerException, IOException, MessageProcessingException, IllegalAccessException, InvocationTargetException {

        PropertyDescriptor prop = null;
        Field field = null;

        if (fieldAccessor instanceof PropertyDescriptor) {
            prop = (PropertyDescriptor) fieldAccessor;
        } else {
            field = (Field) fieldAccessor;
        }

        Class memberClass;
        if (prop == null) {
            memberClass = field.getType();
        } else {
            memberClass = prop.getPropertyType();
        }


        DeserializationChain chain = context.getDeserializationChain(memberClass);
        XMLDeserializer deserializer = (XMLDeserializer) chain.getNextDeserializerAs("systinet:xmlser/1.0");
        // Loads the member's start token so the member deserializer begins on the element it must
        // read.
        dataTokenizer.readToken(currentToken);
        Object member = deserializer.deserialize(dataTokenizer, currentToken, memberClass, context, chain);
        context.releaseDeserializationChain(chain);

        if (prop != null) {
            Method writeMethod = prop.getWriteMethod();
            if (writeMethod == null) {
                throw new DeserializationException("No write method for property " + prop.getName() + ", class " + targetClass);
            }
            // A property with no write method fails before any reflection call. Exceptions from
            // invoke or setField propagate to the caller.
            writeMethod.invoke(deserializeInto, new Object[]{member});
        } else {
            setField(deserializeInto, field, member);
        }
    }

    /**
     * Returns a PropertyDescriptor or a Field for the current construct, or null when the
     * construct maps to no Java member so the caller enters it instead. It uses the same four-step
     * name fallback as attribute lookup.
     */
    private Object getFieldAccessor(Class targetClass, DeserializationContext context) throws IntrospectionException, DuplicateAccessException, NoSuchFieldException {
        Map props = WaspSerializationHelper.getProperties(targetClass);
        String name = WaspSerializationHelper.getConstructJavaMemberName(((SchemaContext) context).getCurrentSchemaConstruct());
        if (name == null) return null; //the current construct has no Java member
        Object o = props.get(name);
        if (o == null) {
            o = props.get(WaspSerializationHelper.mapElementName(name));
            if (o == null) {
                o = props.get(WaspSerializationHelper.decapitalizeName(name));
                if (!(o instanceof PropertyDescriptor)) {
                    o = null;
                }
            }
            if (o == null) {
                char[] chars = name.toCharArray();
                chars[0] = Character.toUpperCase(chars[0]);
                o = props.get(WaspSerializationHelper.mapElementName(new String(chars)));
            }
            if (o == null) {
                throw new NoSuchFieldException("Don't know how to map <" + name + "> in " + targetClass + ", context: " + context.toString());
            }
        }
        return o;
    }

    /**
     * Collects consecutive items that fit the repeated construct and returns them as an array of
     * the component class. It returns a zero-length array when none match.
     */
    private Object deserializeArray(Tokenizer dataTokenizer, Token currentToken, Class
            targetClass, DeserializationContext context) throws
            MessageProcessingException, IOException, TokenizerException {

        SchemaConstruct.ConstructType t = ((SchemaContext) context).getCurrentConstructType();
        SchemaConstruct topConstruct = ((SchemaContext) context).getCurrentSchemaConstruct();
        SchemaContext.State state = null;

        int tok;
        // A single-occurrence member means the array sits inside a wrapper element. Its content
        // model is entered, its first construct becomes the item test, and the tokenizer moves to
        // the wrapper's first child. Otherwise the current construct already repeats and the
        // tokenizer is on the first item.
        if (t == SchemaConstruct.ConstructType.MEMBER &&
                ((RepeatableSchemaConstruct) topConstruct).getMaxOccurs() == 1) {
            state = ((SchemaContext) context).enterCurrentMember();
            topConstruct = ((SchemaContext) context).nextSchemaConstruct();
            tok = SerializationHelper.nextNonWhitespace(dataTokenizer);
        } else {
            tok = dataTokenizer.currentState();
        }

        ArrayList values = new ArrayList();
        Class memberClass = targetClass.getComponentType();

        DeserializationChain chain = null;
        XMLDeserializer deserializer = null;

        boolean gotoNextToken = false;
        // Each item is deserialized against a copy of the construct with minOccurs and maxOccurs
        // set to 1. A simple item therefore takes deserialize's primitive path, and a structure
        // item advances past its own closing token, instead of the array path being re-entered.
        SchemaConstruct arraySchemaItem = (SchemaConstruct) ((SchemaContext) context).getCurrentSchemaConstruct().clone();
        ((RepeatableSchemaConstruct) arraySchemaItem).setMinOccurs(1);
        ((RepeatableSchemaConstruct) arraySchemaItem).setMaxOccurs(1);
        if (XMLSchemaUtil.representsElement(arraySchemaItem)) {
            gotoNextToken = true;
        }
        // The loop ends at a closing token or at the first element that the item construct cannot
        // start with, which leaves that element for the caller.
        while (tok != 3 && topConstruct.containsInFirst(dataTokenizer.getLocalName())) {
            SchemaContext.State arrayState = ((SchemaContext) context).putSchemaConstruct(arraySchemaItem);
            // The chain is fetched once, lazily, and reused for every item. If no item matches, no
            // chain is fetched and none is released.
            if (chain == null) {
                chain = context.getDeserializationChain(memberClass);
                deserializer = (XMLDeserializer) chain.getNextDeserializerAs("systinet:xmlser/1.0");
            }
            dataTokenizer.readToken(currentToken);
            // The chain's position is saved before each item and restored after, so every item
            // starts from the same deserializer in the chain.
            int chainState = ((DeserializationChainImpl) chain).getDeserializerState();
            Object member = deserializer.deserialize(dataTokenizer, currentToken, memberClass, context, chain);
            ((DeserializationChainImpl) chain).setDeserializerState(chainState);

            ((SchemaContext) context).leave(arrayState);
            values.add(member);
            if (gotoNextToken) {
                tok = SerializationHelper.nextNonWhitespace(dataTokenizer);
            } else {
                tok = dataTokenizer.currentState();
            }
        }
        if (chain != null) {
            context.releaseDeserializationChain(chain);
        }
        if (state != null) {
            ((SchemaContext) context).leave(state);
        }

        // Values are gathered in a list first because the count is known only after the loop;
        // Array.set unwraps values for a primitive component type.
        int l = values.size();
        Object arr = Array.newInstance(memberClass, l);
        for (int arri = 0; arri < l; arri++) {
            Array.set(arr, arri, values.get(arri));
        }

        return arr;
    }

    /**
     * When private fields are serialized, the declared no-argument constructor of any visibility
     * is used and made accessible only for the call. Otherwise Class.newInstance requires an
     * accessible no-argument constructor.
     */
    private Object allocate(Class deserializedClass) throws
            IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        if (WaspSerializationHelper.serializePrivateFields()) {
            Constructor c = deserializedClass.getDeclaredConstructor(noArgs);
            Object ret;
            if (!c.isAccessible()) {
                c.setAccessible(true);
                ret = c.newInstance(noArgs);
                c.setAccessible(false);
            } else {
                ret = c.newInstance(noArgs);
            }
            return ret;
        } else {
            return deserializedClass.newInstance();
        }
    }

    /**
     * Writes a field value. When private fields are serialized, access is enabled for the write
     * and the previous flag is then restored.
     */
    private static void setField(Object data, Field field, Object value) throws IllegalAccessException, MessageProcessingException {
        try {
            if (WaspSerializationHelper.serializePrivateFields()) {
                // Locking the Field object keeps the check of the accessible flag, its toggle and
                // the set together for threads sharing that Field, so one thread does not reset
                // the flag during another's set.
                synchronized (field) {
                    boolean accessible = field.isAccessible();
                    field.setAccessible(true);
                    field.set(data, value);
                    field.setAccessible(accessible);
                }
            } else {
                field.set(data, value);
            }
        } catch (IllegalArgumentException e) {
            //nothing to do here:  the field has primitive type
            if (!field.getType().isPrimitive()) {
                throw new MessageProcessingException("Error setting field " + field + " to " + (value != null ? value.getClass().getName() : "<null>") + " : " + e.getMessage(), e);
            }
        }
    }

    /**
     * Being empty, the same array serves both as the parameter-type list for
     * getDeclaredConstructor and as the argument list for newInstance.
     */
    private static Class[] noArgs = new Class[0];

    /**
     * The same string is used for every nested getNextDeserializerAs lookup in this class, so
     * members are always read by deserializers of this mechanism.
     */
    public String getMechanismType() {
        return "systinet:xmlser/1.0";
    }

    /**
     * Takes no configuration; the behaviour depends only on the context, the chain and
     * WaspSerializationHelper settings.
     */
    public void init(Configurable conf) {
    }


}
