/*
 * Hands out, in array order, the deserializers whose mechanism type matches the one requested,
 * keeping a position so each call resumes after the last entry examined; the position can be read
 * and restored through its getter and setter.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.XMLDeserializer;

/**
 * The deserializers that apply to one class, in order.
 */
public class DeserializationChainImpl implements DeserializationChain {
    private XMLDeserializer[] deserializers;
    /**
     * Index of the next entry to examine; starts at 0 and only grows inside getNextDeserializerAs.
     */
    private int deserializerState;

    public DeserializationChainImpl(XMLDeserializer[] deserializers) {
        this.deserializers = deserializers;
    }

    /**
     * Non-matching entries are consumed too, so a later request for another mechanism will not see
     * them. With one matching entry, the first call returns it and the second returns null.
     */
    public Object getNextDeserializerAs(String mechanismType) {
        while (deserializerState < deserializers.length) {
            XMLDeserializer deserializer = deserializers[deserializerState++];
            if (mechanismType.equals(deserializer.getMechanismType()))
                return deserializer;
        }
        return null;
    }

    public int getDeserializerState() {
        return deserializerState;
    }

    public void setDeserializerState(int deserializerState) {
        this.deserializerState = deserializerState;
    }
}
