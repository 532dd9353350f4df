/*
 * Reuses the inherited map deserialization with a Properties map, a Hashtable, so a null key or
 * value raises NullPointerException.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Map;
import java.util.Properties;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

public class XMLPropertiesDeserializer extends XMLMapDeserializer implements XMLDeserializer {

    protected Map createMapImplementation() {
        return new Properties();
    }

    public void init(Configurable conf) {
    }
}
