package org.dranovex.model.xsd.elements;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/**
 * An xsd:complexType, named or anonymous: a model group (sequence, choice or all) or an extension
 * of a simple or complex content, and attributes.
 */
public class ComplexType extends XMLComplexElement {

    private static final long serialVersionUID = -3829867520903017290L;

    public ComplexType(XMLElement parent) {
        super(parent, "complexType");
    }

    @Override
    protected void fillStructure() {
        add(new XMLAttribute(this, "name"));
        add(new Content(this, "simpleContent"));
        add(new Content(this, "complexContent"));
        add(new ModelGroup(this, "sequence"));
        add(new ModelGroup(this, "choice"));
        add(new ModelGroup(this, "all"));
        add(new Attributes(this));
    }

    public final String getName() {
        return get("name").toValue();
    }

    /**
     * The sequence, choice or all present in the XML, or null.
     */
    public ModelGroup getModelGroup() {
        return ModelGroup.getModelGroup(this);
    }

    /**
     * The extension of the simple or complex content, or null.
     */
    public Extension getExtension() {
        // Complex content is checked first; if both contents hold an extension, the simple content
        // one is never returned.
        Extension extension = ((Content) get("complexContent")).getExtension();
        if (extension == null) {
            extension = ((Content) get("simpleContent")).getExtension();
        }
        return extension;
    }

    public List<Attribute> getAttributeList() {
        // A new list on each call; adding to or removing from it leaves the collection unchanged.
        List<Attribute> list = new ArrayList<>();
        for (XMLElement e : ((Attributes) get("attributes")).getXMLElements()) {
            list.add((Attribute) e);
        }
        return list;
    }
}
