package org.garnetor.xml;

import java.io.IOException;

/**
 * Writes XML element by element.
 */
public interface TokenWriter {
    /**
     * Opens an element, declaring a prefix for its namespace when none is in scope.
     */
    void enter(String namespace, String localName) throws IOException;

    /**
     * Writes an attribute while the start tag is still open.
     */
    void writeAttribute(String namespace, String localName, String value) throws IOException;

    /**
     * Writes character data. After it, the element can take no more attributes or namespace
     * declarations.
     */
    void writeContent(String text) throws IOException;

    /**
     * Closes the innermost element.
     */
    void leave() throws IOException;

    /**
     * The prefix in scope for the namespace, or null.
     */
    String getPrefixForNamespace(String namespace) throws IOException;

    /**
     * Declares the binding on the open start tag, or on the next element when none is open.
     */
    void setPrefixForNamespace(String prefix, String namespace) throws IOException;
}
