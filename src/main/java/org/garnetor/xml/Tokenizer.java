package org.garnetor.xml;

import java.io.IOException;

import javax.xml.namespace.QName;

/**
 * Reads XML event by event. States: 2 start tag, 3 end tag, 4 text (whitespace-only text too).
 */
public interface Tokenizer {
    /**
     * Moves to the next event and returns its state.
     */
    int next() throws IOException, TokenizerException;

    int currentState();

    void readToken(Token token) throws IOException, TokenizerException;

    /**
     * Meaningful only in state 4, text.
     */
    String readContent() throws IOException, TokenizerException;

    String getNamespace();

    String getLocalName();

    /**
     * Resolves "prefix:local" against the namespaces in scope.
     */
    QName parseQName(String qname);
}
