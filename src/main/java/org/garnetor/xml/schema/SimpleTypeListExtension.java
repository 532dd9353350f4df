package org.garnetor.xml.schema;

/**
 * Stored on a list type (kind 17) under "SimpleTypeListExtension": the type of its items.
 */
public class SimpleTypeListExtension {
    /**
     * Each whitespace-separated item of a list value has this type.
     */
    private Type itemType;

    public SimpleTypeListExtension(Type itemType) {
        this.itemType = itemType;
    }

    public Type getItemType() {
        return itemType;
    }
}
