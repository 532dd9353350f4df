/*
 * QNames of the xsi:nil and xsi:type attributes that SerializationHelper checks when reading an
 * element.
 */
package com.garnetor.wasp;

import javax.xml.namespace.QName;

public class Constants {
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    public static final QName XSI_NIL_QNAME = new QName(XSI_NAMESPACE, "nil");

    public static final QName XSI_TYPE_QNAME = new QName(XSI_NAMESPACE, "type");
}
