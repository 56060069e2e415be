/*
 * A reference to another DMN element, held as a single href attribute such as "#d1".
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

public class DMNElementReference extends XMLComplexElement {

    private static final long serialVersionUID = -5058629773205590273L;

    public DMNElementReference(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        add(new XMLAttribute(this, "href"));
    }

    public final String getHref() {
        // Returns the raw attribute text, including any leading "#" that callers strip before
        // lookup.
        return get("href").toValue();
    }

    public final void setHref(String href) {
        set("href", href);
    }
}
