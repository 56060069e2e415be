/*
 * Models an XML attribute as an XMLElement with a parent and a name; the second constructor also
 * sets an initial value.
 */
package org.dranovex.model;

/**
 * An XML attribute of its parent element.
 */
public class XMLAttribute extends XMLElement {

    private static final long serialVersionUID = -4410128474302713592L;

    public XMLAttribute(XMLElement parent, String name) {
        super(parent, name);
    }

    public XMLAttribute(XMLElement parent, String name, String defaultValue) {
        super(parent, name);
        setValue(defaultValue);
    }

}
