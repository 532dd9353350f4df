package org.garnetor.xml.schema;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A named or anonymous type, or a model group nested in another type. Its kind: 16 a built-in
 * simple type, 17 a list type, 19 a complex type with simple content, 20 an enumeration, 32 a
 * sequence, 38 a choice. Its children are Members and nested Types.
 */
public class Type extends RepeatableSchemaConstruct {
    private int kind;
    private Type baseType;
    /**
     * Starts empty so that containsInFirst and toIndentedString can walk it without a null check.
     */
    private SchemaConstruct[] subconstructs = new SchemaConstruct[0];
    /**
     * Null until setAttributes is called.
     */
    private Attribute[] attributes;
    private AttributeGroup[] attributeGroups;
    /**
     * Keyed by names such as "SimpleTypeEnumExtension" and "SimpleTypeListExtension".
     */
    private Map extensions = new HashMap();

    public Type(QName name, int kind) {
        super(name);
        this.kind = kind;
    }

    public int getKind() {
        return kind;
    }

    public Type getBaseType() {
        return baseType;
    }

    public void setBaseType(Type baseType) {
        this.baseType = baseType;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public SchemaConstruct[] getSubconstructs() {
        return subconstructs;
    }

    public void setSubconstructs(SchemaConstruct[] subconstructs) {
        this.subconstructs = subconstructs;
    }

    public Attribute[] getAttributes() {
        return attributes;
    }

    public void setAttributes(Attribute[] attributes) {
        this.attributes = attributes;
    }

    public AttributeGroup[] getAttributeGroups() {
        return attributeGroups;
    }

    public void setAttributeGroups(AttributeGroup[] attributeGroups) {
        this.attributeGroups = attributeGroups;
    }

    public Object getExtension(String name) {
        return extensions.get(name);
    }

    public void setExtension(String name, Object extension) {
        extensions.put(name, extension);
    }

    public ConstructType getConstructType() {
        return ConstructType.TYPE;
    }

    /**
     * A sequence looks at its children in order up to and including the first that may not be
     * empty; a choice looks at every child. With null: the type may be empty when its minOccurs is
     * 0, or when every child of a sequence, or some child of a choice, may be empty.
     */
    public boolean containsInFirst(String localName) {
        // An optional type may always be empty, whatever its children.
        if (localName == null && getMinOccurs() == 0)
            return true;
        // Every kind other than 38 is walked as a sequence. So a type with no children may be
        // empty, unless it is a choice.
        boolean choice = kind == 38;
        for (int i = 0; i < subconstructs.length; i++) {
            boolean mayBeEmpty = subconstructs[i].containsInFirst(null);
            if (localName == null) {
                // For a sequence, the first child that may not be empty makes the whole non-empty.
                // For a choice, the first child that may be empty makes the whole possibly empty.
                if (mayBeEmpty == choice)
                    return choice;
            } else if (subconstructs[i].containsInFirst(localName)) {
                return true;
            } else if (!choice && !mayBeEmpty) {
                return false;
            }
        }
        // Every child was passed: a sequence whose children may all be empty may be empty, while a
        // choice with no empty child, or with no children, may not.
        return localName == null && !choice;
    }

    public String toIndentedString(int indent, Set visited) {
        String ret = super.toIndentedString(indent, visited) + " kind " + kind;
        // Guards against recursive types: a type already printed shows only its header line.
        if (!visited.add(this))
            return ret;
        for (int i = 0; i < subconstructs.length; i++)
            ret += "\n" + subconstructs[i].toIndentedString(indent + 1, visited);
        return ret;
    }
}
