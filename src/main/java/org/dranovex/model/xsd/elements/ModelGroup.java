package org.dranovex.model.xsd.elements;

import java.util.List;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/**
 * An xsd:sequence, xsd:choice or xsd:all: its element declarations and nested groups in order.
 */
public class ModelGroup extends XMLComplexElement {

    private static final long serialVersionUID = 3142348618582931272L;

    public ModelGroup(XMLElement parent, String name) {
        super(parent, name);
    }

    @Override
    protected void fillStructure() {
        // This maxOccurs belongs to the group itself, separate from the maxOccurs of the elements
        // inside it.
        add(new XMLAttribute(this, "maxOccurs"));
        add(new Particles(this));
    }

    /**
     * The maxOccurs attribute as written; "" when absent, which means 1. Left without a default so
     * that an absent declaration stays empty.
     */
    public final String getMaxOccurs() {
        return get("maxOccurs").toValue();
    }

    /**
     * True when the group may occur more than once; every element inside it then repeats too.
     */
    public boolean isRepeating() {
        // Same rule as Element.isRepeating: "unbounded", or a trimmed integer above 1; anything
        // unparsable counts as once.
        String maxOccurs = getMaxOccurs();
        if (maxOccurs.equals("unbounded")) {
            return true;
        }
        try {
            return Integer.parseInt(maxOccurs.trim()) > 1;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Elements and nested groups, in document order.
     */
    public List<XMLElement> getParticleList() {
        return ((Particles) get("particles")).getXMLElements();
    }

    /**
     * The first of the owner's sequence, choice and all that holds anything, or null.
     */
    static ModelGroup getModelGroup(XMLComplexElement owner) {
        // Order matters: when more than one group holds content, sequence wins over choice, and
        // choice wins over all.
        for (String name : new String[] { "sequence", "choice", "all" }) {
            ModelGroup group = (ModelGroup) owner.get(name);
            if (!group.isEmpty()) {
                return group;
            }
        }
        return null;
    }
}
