/*
 * Describes an attribute, either declared with its own name and type or pointing at a declared
 * attribute.
 */
package org.garnetor.xml.schema;

import javax.xml.namespace.QName;

/**
 * An attribute declaration, or a reference to one.
 */
public class Attribute extends SchemaConstruct {
    private Type type;
    private Attribute referenced;

    public Attribute(QName name, Type type) {
        super(name);
        this.type = type;
    }

    /**
     * A reference to a declared attribute.
     */
    public Attribute(Attribute referenced) {
        // A reference has no name or type of its own; only getReferencedConstruct leads to them.
        super(null);
        this.referenced = referenced;
    }

    public Type getType() {
        return type;
    }

    public SchemaConstruct getReferencedConstruct() {
        return referenced;
    }

    public ConstructType getConstructType() {
        return ConstructType.ATTRIBUTE;
    }

    /**
     * An attribute never begins with an element and always counts as possibly empty, so a sequence
     * scan passes over it.
     */
    public boolean containsInFirst(String localName) {
        return localName == null;
    }
}
