package org.dranovex.model.xsd.elements;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/**
 * An xsd:extension: the base type, then the model group and attributes it adds.
 */
public class Extension extends XMLComplexElement {

    private static final long serialVersionUID = 1133716570649414483L;

    public Extension(XMLElement parent) {
        super(parent, "extension");
    }

    @Override
    protected void fillStructure() {
        add(new XMLAttribute(this, "base"));
        add(new ModelGroup(this, "sequence"));
        add(new ModelGroup(this, "choice"));
        add(new ModelGroup(this, "all"));
        add(new Attributes(this));
    }

    public final String getBase() {
        return get("base").toValue();
    }

    /**
     * The complex type named by base in the same schema, or null (a built-in or simple base).
     */
    public ComplexType getBaseType() {
        Schema schema = Schema.getSchema(this);
        if (getBase().isEmpty() || schema == null) {
            return null;
        }
        // The prefix is dropped: base "tns:Address" looks up "Address".
        return schema.getComplexType(Schema.getLocalPart(getBase()));
    }

    public ModelGroup getModelGroup() {
        return ModelGroup.getModelGroup(this);
    }

    public List<Attribute> getAttributeList() {
        // A new list each call; an extension without attributes gives an empty list.
        List<Attribute> list = new ArrayList<>();
        for (XMLElement e : ((Attributes) get("attributes")).getXMLElements()) {
            list.add((Attribute) e);
        }
        return list;
    }
}
