package org.dranovex.model;

/**
 * A collection of items of several kinds: generateNewElement() builds the kind named by the
 * current type, which is also the tag name of the item.
 */
public abstract class XMLFactoryElement extends XMLCollectionElement {

    private static final long serialVersionUID = 4207305590312066394L;

    /**
     * Starts empty. While decoding, it is set to each child's local name before
     * generateNewElement.
     */
    protected String type = "";

    public XMLFactoryElement(XMLElement parent, String name) {
        super(parent, name);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    public String getElementName() {
        // The item tag follows the current type, so it changes with every setType.
        return type;
    }

}
