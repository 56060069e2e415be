package org.dranovex.model.xsd.elements;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLFactoryElement;

/**
 * The top-level declarations of a schema. Only elements and complex types are kept; any other
 * top-level declaration is skipped.
 */
public class SchemaContents extends XMLFactoryElement {

    private static final long serialVersionUID = -2505734116827752680L;

    public static final String TYPE_ELEMENT = "element";
    public static final String TYPE_COMPLEXTYPE = "complexType";

    public SchemaContents(XMLElement parent) {
        super(parent, "schemaContents");
    }

    @Override
    public XMLElement generateNewElement() {
        // Only top-level elements and complex types get a model, so Schema.getElement and
        // getComplexType never find anything else, such as a top-level simpleType.
        if (type.equals(TYPE_ELEMENT)) {
            return new Element(this);
        } else if (type.equals(TYPE_COMPLEXTYPE)) {
            return new ComplexType(this);
        } else {
            return null;
        }
    }
}
