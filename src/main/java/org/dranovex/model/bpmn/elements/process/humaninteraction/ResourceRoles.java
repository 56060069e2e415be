/*
 * One collection class serves every resource-role kind: the element name passed in becomes the
 * member tag and the role type of each generated ResourceRole.
 */
package org.dranovex.model.bpmn.elements.process.humaninteraction;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

/**
 * The resource roles of one kind of a user task, e.g. its &lt;potentialOwner&gt; elements.
 */
public class ResourceRoles extends XMLCollectionElement {

    private static final long serialVersionUID = 4471925360178214093L;

    private final String elementName;

    public ResourceRoles(XMLElement parent, String elementName) {
        // The collection's type is the name plus "s", e.g. "potentialOwner" gives
        // "potentialOwners", the key UserTask passes to get.
        super(parent, elementName + "s");
        this.elementName = elementName;
    }

    @Override
    public XMLElement generateNewElement() {
        return new ResourceRole(this, elementName);
    }

    @Override
    public String getElementName() {
        return elementName;
    }

}
