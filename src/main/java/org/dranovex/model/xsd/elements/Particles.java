package org.dranovex.model.xsd.elements;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLFactoryElement;

/**
 * The children of a model group: element declarations and nested sequence, choice and all
 * groups. Anything else (any, group references) is skipped.
 */
public class Particles extends XMLFactoryElement {

    private static final long serialVersionUID = 3392617114228889127L;

    public static final String TYPE_ELEMENT = "element";
    public static final String TYPE_SEQUENCE = "sequence";
    public static final String TYPE_CHOICE = "choice";
    public static final String TYPE_ALL = "all";

    public Particles(XMLElement parent) {
        super(parent, "particles");
    }

    @Override
    public XMLElement generateNewElement() {
        if (type.equals(TYPE_ELEMENT)) {
            return new Element(this);
        } else if (type.equals(TYPE_SEQUENCE) || type.equals(TYPE_CHOICE) || type.equals(TYPE_ALL)) {
            // A nested group takes type as its name, so sequence, choice and all can nest inside
            // each other to any depth.
            return new ModelGroup(this, type);
        } else {
            // Null for every other type, such as any or group.
            return null;
        }
    }
}
