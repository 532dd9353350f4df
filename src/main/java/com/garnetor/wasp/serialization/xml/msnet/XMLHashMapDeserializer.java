/*
 * Reuses the inherited map deserialization unchanged and only swaps in a HashMap as the map that
 * it fills.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

public class XMLHashMapDeserializer extends XMLMapDeserializer implements XMLDeserializer {

    protected Map createMapImplementation() {
        return new HashMap();
    }

    public void init(Configurable conf) {
    }
}
