package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * Writes the value of the current schema construct of the context as XML.
 */
public interface XMLSerializer {
    void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next)
        throws MessageCreatingException;

    void grabReferences(Object data, SerializationContext context, SerializationChain next)
        throws MessageCreatingException;

    /**
     * Names the kind that a chain is asked for in getNextSerializerAs.
     */
    String getMechanismType();

    void init(Configurable conf);
}
