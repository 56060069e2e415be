/*
 * Models a message flow whose sourceRef and targetRef name elements by id. getTargetElement
 * resolves targetRef against the enclosing definitions, first among the flow elements of processes
 * and then among the participants of collaboration root elements.
 */
package org.dranovex.model.bpmn.elements.collaboration;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * A &lt;messageFlow name sourceRef targetRef messageRef&gt; of a collaboration.
 */
public class MessageFlow extends BaseElement {

    private static final long serialVersionUID = -7839420919713939404L;

    public MessageFlow(XMLElement parent) {
        super(parent, "messageFlow");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "name"));
        add(new XMLAttribute(this, "sourceRef"));
        add(new XMLAttribute(this, "targetRef"));
        add(new XMLAttribute(this, "messageRef"));
    }

    public final String getSourceRef() {
        return get("sourceRef").toValue();
    }

    public final String getTargetRef() {
        return get("targetRef").toValue();
    }

    /**
     * What targetRef names: a flow element of any process of the definitions, else a participant
     * of a collaboration, else null.
     */
    public XMLElement getTargetElement() {
        Definitions definitions = BPMNModelUtils.getDefinitions(this);
        // A flow with no definitions ancestor has nothing to search, so it resolves to null.
        if (definitions == null) {
            return null;
        }
        // Lookups use only the local part of targetRef, and only this model's definitions, never
        // an imported one.
        String id = BPMNModelUtils.getLocalPart(getTargetRef());
        XMLElement target = BPMNModelUtils.getFlowElement(definitions, id);
        if (target == null) {
            // Collaborations are scanned in document order and the first one holding a participant
            // with that id wins. A flow element with the same id takes precedence over any
            // participant.
            for (XMLElement e : definitions.getRootElements().getXMLElements()) {
                if (e instanceof Collaboration) {
                    target = ((Collaboration) e).getParticipants().getCollectionElement(id);
                    if (target != null) {
                        break;
                    }
                }
            }
        }
        return target;
    }

}
