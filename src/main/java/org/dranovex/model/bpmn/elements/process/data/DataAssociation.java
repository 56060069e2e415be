package org.dranovex.model.bpmn.elements.process.data;

import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLTextElement;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

/**
 * The base of data input and output associations: sourceRef and targetRef are child elements,
 * followed by the transformation expression and the assignments.
 */
public abstract class DataAssociation extends BaseElement {

    private static final long serialVersionUID = -7431596566812431186L;

    public DataAssociation(XMLElement parent, String type) {
        super(parent, type);
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // Only the first of several sourceRef elements is read.
        add(new XMLTextElement(this, "sourceRef"));
        add(new XMLTextElement(this, "targetRef"));
        // The transformation precedes the assignments, following the schema's element order.
        add(new XMLTextElement(this, "transformation"));
        add(new Assignments(this));
    }

    /**
     * The id in the first sourceRef, "" when there is none.
     */
    public final String getSourceRef() {
        // Trimmed because the id is element text and may carry surrounding whitespace.
        return get("sourceRef").toValue().trim();
    }

    public final String getTargetRef() {
        // Trimmed like getSourceRef; the empty value when there is no targetRef.
        return get("targetRef").toValue().trim();
    }

    /**
     * The transformation element; its value is "" when the XML has none.
     */
    public final XMLTextElement getTransformationExpression() {
        return (XMLTextElement) get("transformation");
    }

    public List<XMLElement> getAssignmentList() {
        // Each entry is an Assignment, made by Assignments.generateNewElement.
        return ((Assignments) get("assignments")).getXMLElements();
    }

}
