package org.garnetor.config;

/**
 * Configuration handed to a (de)serializer's init.
 */
public interface Configurable {
}
