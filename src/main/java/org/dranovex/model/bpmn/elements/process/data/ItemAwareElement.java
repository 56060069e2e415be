package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.ItemDefinition;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * An element that holds data of the item definition itemSubjectRef names: data inputs and
 * outputs, data objects and data stores.
 */
public abstract class ItemAwareElement extends BaseElement {

    private static final long serialVersionUID = -3557342962618426788L;

    public ItemAwareElement(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // Added first in the chain below BaseElement, so every subclass has name and
        // itemSubjectRef before its own attributes.
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "itemSubjectRef"));
    }

    public final String getName() {
        return get("name").toValue();
    }

    /**
     * The raw itemSubjectRef.
     */
    public final String getItemSubjectRef() {
        return get("itemSubjectRef").toValue();
    }

    /**
     * The item definition itemSubjectRef names, or null.
     */
    public ItemDefinition getItemDefinition() {
        Definitions definitions = BPMNModelUtils.getDefinitions(this);
        String ref = getItemSubjectRef();
        // An empty ref or a detached element with no definitions gives null without a lookup; the
        // ref is passed untrimmed.
        return (ref.isEmpty() || definitions == null) ? null : definitions.getItemDefinition(ref);
    }

    /**
     * The structureRef of the item definition, e.g. "tns:Order" or "xsd:string"; "" without one.
     */
    public String getStructureRef() {
        ItemDefinition itemDefinition = getItemDefinition();
        // A missing item definition maps to "", so callers need no null check.
        return (itemDefinition == null) ? "" : itemDefinition.getStructureRef();
    }

    /**
     * The schema element declaration of the item, from the imported schemas, or null.
     */
    public XMLComplexElement getStructure() {
        ItemDefinition itemDefinition = getItemDefinition();
        return (itemDefinition == null) ? null : itemDefinition.getStructure();
    }

    /**
     * Data with a schema structure is held as XML; anything else is a plain value.
     */
    public boolean isComplexData() {
        // The item definition and its structure are resolved again on every call; nothing is
        // cached.
        return getStructure() != null;
    }

}
