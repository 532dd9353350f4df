/*
 * Holds an attribute group's attributes and its nested groups, as the arrays given.
 */
package org.garnetor.xml.schema;

public class AttributeGroup {
    private Attribute[] attributes;
    private AttributeGroup[] attributeGroups;

    public AttributeGroup(Attribute[] attributes, AttributeGroup[] attributeGroups) {
        this.attributes = attributes;
        this.attributeGroups = attributeGroups;
    }

    public Attribute[] getAttributes() {
        return attributes;
    }

    public AttributeGroup[] getAttributeGroups() {
        return attributeGroups;
    }
}
