package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;

/**
 * A root element &lt;dataStore name capacity isUnlimited itemSubjectRef&gt;: data shared by the
 * process instances of one global key.
 */
public class DataStore extends ItemAwareElement {

    private static final long serialVersionUID = 4135106961553931045L;

    public DataStore(XMLElement parent) {
        super(parent, "dataStore");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // capacity and isUnlimited are kept as text without defaults; nothing here parses them.
        add(new XMLAttribute(this, "capacity"));
        add(new XMLAttribute(this, "isUnlimited"));
    }

}
