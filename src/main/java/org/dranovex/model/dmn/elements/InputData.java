package org.dranovex.model.dmn.elements;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A DRG input whose single variable gives both its name and its type.
 */
public class InputData extends DRGElement {

    private static final long serialVersionUID = 6559606101413504935L;

    public InputData(DRGElements parent) {
        super(parent, "inputData");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new InformationItem(this, "variable"));
    }

    /**
     * Maps the name of the variable to its typeRef, e.g. "Weight" to "double". The map is new on
     * every call.
     */
    public Map<String, String> getItemDefinitions() {
        // A LinkedHashMap with exactly one entry, the variable. Callers may change it without
        // touching this element.
        Map<String, String> itemDefinitions = new LinkedHashMap<>();
        InformationItem variable = getVariable();
        itemDefinitions.put(variable.getName(), variable.getTypeRef());
        return itemDefinitions;
    }
}
