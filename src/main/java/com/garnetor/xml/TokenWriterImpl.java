/*
 * Writes XML through a StAX stream writer, keeping track of which namespace prefixes are bound and
 * where their declarations can still go. enter, writeAttribute and setPrefixForNamespace decide
 * whether a start tag is still open; if it is, a new binding is declared on it at once, and if
 * not, it waits in pending until the next enter writes it. New bindings get the prefixes ns0, ns1
 * and so on from one counter. leave counts elements down and flushes once the outermost one
 * closes.
 */
package com.garnetor.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.garnetor.xml.TokenWriter;

/**
 * A TokenWriter over the JDK's XMLStreamWriter. New prefixes are "ns0", "ns1" ...; the output is
 * flushed when the outermost element is closed.
 */
public class TokenWriterImpl implements TokenWriter {
    private XMLStreamWriter out;
    /** Prefix and namespace pairs bound while no start tag was open, declared on the next one. */
    private List pending = new ArrayList();
    /**
     * True after a start tag has been written, false after text or an end tag, which means
     * namespace declarations can no longer go on that tag.
     */
    private boolean open;
    /**
     * The number of open elements; when it drops back to 0, the document's root is closed.
     */
    private int depth;
    /**
     * The number used in the next generated prefix; it only grows, so ns0, ns1 and the rest are
     * each bound once.
     */
    private int prefixCount;

    public TokenWriterImpl(Writer output) throws IOException {
        try {
            out = XMLOutputFactory.newInstance().createXMLStreamWriter(output);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    public void enter(String namespace, String localName) throws IOException {
        try {
            if (namespace == null || namespace.length() == 0) {
                out.writeStartElement(localName);
            } else {
                // An unbound namespace gets a prefix built from the counter before the increment,
                // so the tag and its declaration share one number; in the test, x in urn:a becomes
                // ns0:x.
                String prefix = out.getPrefix(namespace);
                out.writeStartElement(prefix == null ? "ns" + prefixCount : prefix, localName, namespace);
                if (prefix == null)
                    setPrefixForNamespace("ns" + prefixCount++, namespace);
            }
            // open is set only after the binding at 134 has been queued or written, and the drain
            // below then puts any queued declaration on this new tag.
            open = true;
            depth++;
            for (int i = 0; i < pending.size(); i += 2)
                out.writeNamespace((String)pending.get(i), (String)pending.get(i + 1));
            pending.clear();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    public void writeAttribute(String namespace, String localName, String value) throws IOException {
        try {
            if (namespace == null || namespace.length() == 0) {
                out.writeAttribute(localName, value);
            } else {
                // The binding is made before the attribute is written so the stream writer can
                // find a prefix for it; in the test, urn:b gets ns1, declared on the open x tag.
                if (out.getPrefix(namespace) == null)
                    setPrefixForNamespace("ns" + prefixCount++, namespace);
                out.writeAttribute(namespace, localName, value);
            }
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    public void writeContent(String text) throws IOException {
        try {
            out.writeCharacters(text);
            // Text closes the start tag, so any later binding waits for the next element.
            open = false;
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    public void leave() throws IOException {
        try {
            out.writeEndElement();
            open = false;
            // Flushing only at depth 0 pushes the finished document out to the Writer.
            if (--depth == 0)
                out.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    public String getPrefixForNamespace(String namespace) throws IOException {
        try {
            return out.getPrefix(namespace);
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    public void setPrefixForNamespace(String prefix, String namespace) throws IOException {
        try {
            out.setPrefix(prefix, namespace);
            if (open) {
                out.writeNamespace(prefix, namespace);
            } else {
                pending.add(prefix);
                pending.add(namespace);
            }
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }
}
