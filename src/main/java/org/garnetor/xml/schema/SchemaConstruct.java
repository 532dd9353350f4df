package org.garnetor.xml.schema;

import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A piece of an XML Schema: an element (Member), an attribute or a type.
 */
public abstract class SchemaConstruct implements Cloneable {
    /**
     * The private constructor limits the values to these three constants, so compare them with ==.
     */
    public static final class ConstructType {
        public static final ConstructType MEMBER = new ConstructType("member");
        public static final ConstructType ATTRIBUTE = new ConstructType("attribute");
        public static final ConstructType TYPE = new ConstructType("type");

        private String name;

        private ConstructType(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    private QName name;

    protected SchemaConstruct(QName name) {
        this.name = name;
    }

    public QName getName() {
        return name;
    }

    public abstract ConstructType getConstructType();

    /**
     * The declaration a reference points at, or null when this construct is no reference.
     */
    public SchemaConstruct getReferencedConstruct() {
        return null;
    }

    /**
     * Whether this construct can begin with an element of the given local name; with null, whether
     * it may be empty.
     */
    public abstract boolean containsInFirst(String localName);

    /**
     * A shallow copy: the clone shares the name and, in subclasses, the types and child arrays.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen, because the class implements Cloneable.
            throw new InternalError(e.getMessage());
        }
    }

    /**
     * Indents two spaces per level; visited is used by subclasses that recurse.
     */
    public String toIndentedString(int indent, Set visited) {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < indent; i++)
            ret.append("  ");
        // A null name, as for an anonymous type or an attribute reference, prints as "null".
        ret.append(getConstructType()).append(' ').append(name);
        return ret.toString();
    }

    public String toString() {
        // A fresh set on each call, so types seen in an earlier call are printed again.
        return toIndentedString(0, new HashSet());
    }
}
