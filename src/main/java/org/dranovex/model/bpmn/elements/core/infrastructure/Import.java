/*
 * Describes one import of the definitions as three attributes, namespace, location and importType.
 * fillStructure registers them as XMLAttribute children, and each getter reads its attribute back
 * by that same name through get(...).toValue().
 */
package org.dranovex.model.bpmn.elements.core.infrastructure;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;

/**
 * An &lt;import namespace location importType&gt; of the definitions: a BPMN, WSDL or XSD
 * document the model refers to.
 */
public class Import extends XMLComplexElement {

    private static final long serialVersionUID = -5040244452377283297L;

    public Import(XMLElement parent) {
        super(parent, "import");
    }

    @Override
    protected void fillStructure() {
        add(new XMLAttribute(this, "namespace"));
        add(new XMLAttribute(this, "location"));
        add(new XMLAttribute(this, "importType"));
    }

    public final String getNamespace() {
        return get("namespace").toValue();
    }

    public final String getLocation() {
        return get("location").toValue();
    }

    public final String getImportType() {
        return get("importType").toValue();
    }

}
