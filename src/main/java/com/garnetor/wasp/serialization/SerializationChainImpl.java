/*
 * Hands out, in array order, the serializers whose mechanism type matches the one requested,
 * keeping a position so each call resumes after the last entry examined; the position can be read
 * and restored.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.XMLSerializer;

/**
 * The serializers that apply to one class, in order.
 */
public class SerializationChainImpl implements SerializationChain {
    private XMLSerializer[] serializers;
    /**
     * Index of the next entry to examine; starts at 0 and only grows inside getNextSerializerAs.
     */
    private int serializerState;

    public SerializationChainImpl(XMLSerializer[] serializers) {
        this.serializers = serializers;
    }

    /**
     * Skipped entries are consumed as well; once the array is exhausted every further call returns
     * null.
     */
    public Object getNextSerializerAs(String mechanismType) {
        while (serializerState < serializers.length) {
            XMLSerializer serializer = serializers[serializerState++];
            if (mechanismType.equals(serializer.getMechanismType()))
                return serializer;
        }
        return null;
    }

    public int getSerializerState() {
        return serializerState;
    }

    public void setSerializerState(int serializerState) {
        this.serializerState = serializerState;
    }
}
