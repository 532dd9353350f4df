/*
 * Turns a coalescing StAX reader into tokenizer states: 2 for a start tag, 3 for an end tag, 4 for
 * text, and 0 at the end. next moves forward and remembers the state; readToken, readContent,
 * getNamespace and getLocalName then read the event it stopped on, so they must be called after
 * next. parseQName resolves a prefix using the namespaces in scope at the reader's current
 * position.
 */
package com.garnetor.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.TokenizerException;

/**
 * A Tokenizer over the JDK's coalescing XMLStreamReader. Comments and processing instructions are
 * passed over; the end of the document is state 0.
 */
public class TokenizerImpl implements Tokenizer {
    private XMLStreamReader reader;
    /**
     * The value next returned last, which currentState and readToken read back.
     */
    private int state;

    public TokenizerImpl(Reader input) throws TokenizerException {
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            // With coalescing on, neighbouring text and CDATA come as one event, so readContent
            // returns the whole text.
            factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
            reader = factory.createXMLStreamReader(input);
        } catch (XMLStreamException e) {
            throw new TokenizerException(e);
        }
    }

    public int next() throws IOException, TokenizerException {
        try {
            // Any other event, such as comments, processing instructions or document start and
            // end, is passed over; when no events remain, the state becomes 0.
            do {
                switch (reader.next()) {
                    case XMLStreamConstants.START_ELEMENT:
                        return state = 2;
                    case XMLStreamConstants.END_ELEMENT:
                        return state = 3;
                    case XMLStreamConstants.CHARACTERS:
                    case XMLStreamConstants.CDATA:
                    case XMLStreamConstants.SPACE:
                        return state = 4;
                }
            } while (reader.hasNext());
            return state = 0;
        } catch (XMLStreamException e) {
            throw new TokenizerException(e);
        }
    }

    public int currentState() {
        return state;
    }

    public void readToken(Token token) {
        Map attributes = new HashMap();
        // Attributes are collected only on a start tag; every other state gets an empty map.
        if (state == 2) {
            for (int i = 0; i < reader.getAttributeCount(); i++)
                attributes.put(reader.getAttributeName(i), reader.getAttributeValue(i));
        }
        // Only tags carry a namespace and local name; a text token gets null for both.
        boolean element = state == 2 || state == 3;
        token.set(state, element ? reader.getNamespaceURI() : null, element ? reader.getLocalName() : null, attributes);
    }

    public String readContent() {
        return reader.getText();
    }

    public String getNamespace() {
        return reader.getNamespaceURI();
    }

    public String getLocalName() {
        return reader.getLocalName();
    }

    public QName parseQName(String qname) {
        int colon = qname.indexOf(':');
        // With no colon the prefix is "", the default namespace, and substring(0) keeps the whole
        // name; "xsd:string" gives the prefix xsd and the local name string.
        String prefix = colon < 0 ? "" : qname.substring(0, colon);
        String namespace = reader.getNamespaceContext().getNamespaceURI(prefix);
        return new QName(namespace, qname.substring(colon + 1), prefix);
    }
}
