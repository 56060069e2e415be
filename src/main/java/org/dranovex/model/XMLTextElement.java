package org.dranovex.model;

/**
 * A child element with text content only.
 */
public class XMLTextElement extends XMLElement {

    private static final long serialVersionUID = 7384226614402591012L;

    /**
     * Only passes parent and name on; this class adds no structure of its own.
     */
    public XMLTextElement(XMLElement parent, String name) {
        super(parent, name);
    }

}
