/*
 * Adds minOccurs and maxOccurs bounds to a schema construct and shows them when the construct is
 * printed.
 */
package org.garnetor.xml.schema;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A construct with occurrence bounds; a maxOccurs of -1 means unbounded.
 */
public abstract class RepeatableSchemaConstruct extends SchemaConstruct {
    /**
     * Both bounds start at 1, so a new construct occurs exactly once until it is set otherwise.
     */
    private int minOccurs = 1;
    private int maxOccurs = 1;

    protected RepeatableSchemaConstruct(QName name) {
        super(name);
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public String toIndentedString(int indent, Set visited) {
        // For minOccurs 0 and maxOccurs -1 this appends " [0..unbounded]".
        return super.toIndentedString(indent, visited) + " [" + minOccurs + ".." + (maxOccurs == -1 ? "unbounded" : String.valueOf(maxOccurs)) + "]";
    }
}
