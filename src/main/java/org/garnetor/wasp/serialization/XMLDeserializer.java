package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Reads the current schema construct of the context from XML. It starts on the element's start
 * tag and ends on its end tag.
 */
public interface XMLDeserializer {
    /**
     * Must leave the tokenizer on the element's end tag, or the caller's next read is out of step.
     */
    Object deserialize(Tokenizer dataTokenizer, Token token, Class targetClass, DeserializationContext context, DeserializationChain chain)
        throws MessageProcessingException;

    String getMechanismType();

    void init(Configurable conf);
}
