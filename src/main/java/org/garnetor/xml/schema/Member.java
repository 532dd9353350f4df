/*
 * Describes an element declaration: its name, its type and whether it may be nil, with the
 * occurrence bounds it inherits.
 */
package org.garnetor.xml.schema;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * An element declaration.
 */
public class Member extends RepeatableSchemaConstruct {
    private Type type;
    private boolean nillable;

    public Member(QName name, Type type, boolean nillable) {
        super(name);
        this.type = type;
        this.nillable = nillable;
    }

    public Type getType() {
        return type;
    }

    public boolean isNillable() {
        return nillable;
    }

    public ConstructType getConstructType() {
        return ConstructType.MEMBER;
    }

    public boolean containsInFirst(String localName) {
        // With null, the element may be missing only when minOccurs is 0.
        if (localName == null)
            return getMinOccurs() == 0;
        // Only the local part is compared; the namespace plays no part in the match.
        return localName.equals(getName().getLocalPart());
    }

    public String toIndentedString(int indent, Set visited) {
        // The type is printed one level deeper; the shared visited set keeps a type that has
        // already been printed from being expanded again.
        return super.toIndentedString(indent, visited) + "\n" + type.toIndentedString(indent + 1, visited);
    }
}
