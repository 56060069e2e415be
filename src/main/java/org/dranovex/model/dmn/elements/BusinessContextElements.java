/*
 * Creates performance indicators or organization units, depending on the type currently set on
 * this factory.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLFactoryElement;

public class BusinessContextElements extends XMLFactoryElement {

    private static final long serialVersionUID = -8241915003675487898L;

    public static final String TYPE_PERFORMANCEINDICATOR = "performanceIndicator";
    public static final String TYPE_ORGANIZATIONUNIT = "organizationUnit";

    public BusinessContextElements(XMLElement parent) {
        super(parent, "businessContextElements");
    }

    @Override
    public XMLElement generateNewElement() {
        // The type must equal one of the two constants; any other value returns null, and nothing
        // is added here.
        if (type.equals(TYPE_PERFORMANCEINDICATOR)) {
            return new PerformanceIndicator(this);
        } else if (type.equals(TYPE_ORGANIZATIONUNIT)) {
            return new OrganizationUnit(this);
        }
        return null;
    }
}
