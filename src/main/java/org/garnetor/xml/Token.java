package org.garnetor.xml;

import java.util.Map;

import javax.xml.namespace.QName;

/**
 * One XML event, copied from a Tokenizer by readToken.
 */
public class Token {
    private int type;
    private String namespace;
    private String localName;
    /**
     * Keyed by QName, so lookups compare namespace and local name and ignore the prefix.
     */
    private Map attributes;

    /**
     * Sets the event; attributes maps each attribute's QName to its value.
     */
    public void set(int type, String namespace, String localName, Map attributes) {
        this.type = type;
        this.namespace = namespace;
        this.localName = localName;
        this.attributes = attributes;
    }

    public int getType() {
        return type;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getLocalName() {
        return localName;
    }

    /**
     * The attribute's value, null when absent; a null and an empty namespace are the same.
     */
    public String getAttributeValue(String namespace, String localName) {
        // Only valid after set has been called with a non-null map.
        return (String)attributes.get(new QName(namespace, localName));
    }
}
