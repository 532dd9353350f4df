/*
 * Reuses the inherited map deserializing and only overrides the map factory to build a TreeMap.
 * Keys therefore come back sorted and must be mutually comparable.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Map;
import java.util.TreeMap;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

public class XMLSortedMapDeserializer extends XMLMapDeserializer implements XMLDeserializer {
    protected Map createMapImplementation() {
        return new TreeMap();
    }

    public void init(Configurable conf) {
    }
}
