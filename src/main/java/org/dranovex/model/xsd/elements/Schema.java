package org.dranovex.model.xsd.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/**
 * An xsd:schema: its target namespace and the top-level element and complex type declarations.
 */
public class Schema extends XMLComplexElement {

    private static final long serialVersionUID = -7495727082712572979L;

    public Schema() {
        // The root of the tree has no parent, which is where getSchema stops walking.
        super(null, "schema");
    }

    @Override
    protected void fillStructure() {
        add(new XMLAttribute(this, "targetNamespace"));
        add(new SchemaContents(this));
    }

    public final String getTargetNamespace() {
        return get("targetNamespace").toValue();
    }

    public final SchemaContents getSchemaContents() {
        return (SchemaContents) get("schemaContents");
    }

    /**
     * The top-level element declaration of that name, or null.
     */
    public Element getElement(String name) {
        // This is a linear scan in document order; with duplicate names the first declaration
        // wins.
        for (XMLElement e : getSchemaContents().getXMLElements()) {
            if (e instanceof Element && ((Element) e).getName().equals(name)) {
                return (Element) e;
            }
        }
        return null;
    }

    /**
     * The top-level complex type of that name, or null.
     */
    public ComplexType getComplexType(String name) {
        for (XMLElement e : getSchemaContents().getXMLElements()) {
            if (e instanceof ComplexType && ((ComplexType) e).getName().equals(name)) {
                return (ComplexType) e;
            }
        }
        return null;
    }

    /**
     * The schema an xsd declaration belongs to: its parents are walked up to the schema. Null for
     * a detached declaration.
     */
    public static Schema getSchema(XMLElement element) {
        XMLElement e = element;
        // Stops at the nearest Schema ancestor, or at the element itself if it is one; null when
        // the chain ends without one.
        while (e != null && !(e instanceof Schema)) {
            e = e.getParent();
        }
        return (Schema) e;
    }

    /**
     * "tns:Order" becomes "Order"; a name without a prefix is returned as it is.
     */
    static String getLocalPart(String qname) {
        // Without a colon indexOf gives -1, so substring(0) returns the whole string; "a:b:c"
        // gives "b:c".
        return qname.substring(qname.indexOf(':') + 1);
    }
}
