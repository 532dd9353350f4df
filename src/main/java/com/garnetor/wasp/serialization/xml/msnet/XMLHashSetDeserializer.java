/*
 * Returns a new HashSet from the factory hook inherited from XMLSetDeserializer, and ignores any
 * configuration passed to init.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.HashSet;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

public class XMLHashSetDeserializer extends XMLSetDeserializer implements XMLDeserializer {

    protected Set createSetImplementation() {
        return new HashSet();
    }

    public void init(Configurable conf) {
    }
}
