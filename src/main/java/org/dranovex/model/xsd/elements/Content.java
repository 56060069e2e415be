package org.dranovex.model.xsd.elements;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/**
 * An xsd:simpleContent or xsd:complexContent. Only its extension is read.
 */
public class Content extends XMLComplexElement {

    private static final long serialVersionUID = 6119607549766245642L;

    public Content(XMLElement parent, String name) {
        super(parent, name);
    }

    @Override
    protected void fillStructure() {
        // An Extension is always added here, so getExtension can cast without a null check and
        // uses isEmpty to tell absence.
        add(new Extension(this));
    }

    /**
     * The extension present in the XML, or null.
     */
    public Extension getExtension() {
        Extension extension = (Extension) get("extension");
        return extension.isEmpty() ? null : extension;
    }
}
