/*
 * Reuses XMLSetDeserializer's reading and only overrides the set factory to build a TreeSet. Items
 * come back sorted and must be mutually comparable.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Set;
import java.util.TreeSet;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

public class XMLSortedSetDeserializer extends XMLSetDeserializer implements XMLDeserializer {
    protected Set createSetImplementation() {
        return new TreeSet();
    }

    public void init(Configurable conf) {
    }
}
