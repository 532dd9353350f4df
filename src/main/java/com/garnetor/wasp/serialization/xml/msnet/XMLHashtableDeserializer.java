/*
 * Reuses the inherited map deserialization but fills a Hashtable, so a null key or value decoded
 * from the message raises NullPointerException.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Hashtable;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

public class XMLHashtableDeserializer extends XMLMapDeserializer implements XMLDeserializer {

    protected Map createMapImplementation() {
        return new Hashtable();
    }

    public void init(Configurable conf) {
    }
}
