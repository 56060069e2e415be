/*
 * Root of a DMN model: it has no parent, declares the root attributes and three child groups, and
 * answers lookups over the DRG elements. Every lookup scans the drgElements factory's members in
 * document order. The list getters filter by class. The id getters take the first element with
 * that id and then check its class.
 */
package org.dranovex.model.dmn.elements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;

/**
 * The root element "definitions". The DRG elements, artifacts and business context elements are
 * written in this order, after the attributes.
 */
public class Definitions extends NamedElement {

    private static final long serialVersionUID = 1883602888585161314L;

    /**
     * Namespace URI to prefix, as declared on the root element. The codec reads and fills it.
     */
    private Map<String, String> namespaces = new LinkedHashMap<>();

    /**
     * Passing null as parent makes this the top of the element tree.
     */
    public Definitions() {
        super(null, "definitions");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "namespace"));
        add(new XMLAttribute(this, "expressionLanguage"));
        add(new XMLAttribute(this, "typeLanguage"));
        add(new XMLAttribute(this, "exporter"));
        add(new XMLAttribute(this, "exporterVersion"));
        add(new DRGElements(this));
        add(new Artifacts(this));
        add(new BusinessContextElements(this));
    }

    public final Map<String, String> getNamespaces() {
        return namespaces;
    }

    public final String getNamespace() {
        return get("namespace").toValue();
    }

    private DRGElements getDRGElements() {
        return (DRGElements) get("drgElements");
    }

    /**
     * A new list on each call; adding to or removing from it leaves the model unchanged.
     */
    public final List<Decision> getDecisions() {
        List<Decision> nl = new ArrayList<>();
        for (XMLElement e : getDRGElements().getXMLElements()) {
            if (e instanceof Decision) {
                nl.add((Decision) e);
            }
        }
        return nl;
    }

    public final List<BusinessKnowledgeModel> getBusinessKnowledgeModels() {
        List<BusinessKnowledgeModel> nl = new ArrayList<>();
        for (XMLElement e : getDRGElements().getXMLElements()) {
            if (e instanceof BusinessKnowledgeModel) {
                nl.add((BusinessKnowledgeModel) e);
            }
        }
        return nl;
    }

    /**
     * The lookups below return the DRG element of that kind with the given id, or null.
     */
    public final Decision getDecision(String id) {
        // Because only the first element with the id is checked, an id held first by, say, an
        // InputData makes getDecision return null even if a later Decision shares it.
        XMLElement e = getDRGElement(id);
        return (e instanceof Decision) ? (Decision) e : null;
    }

    public final BusinessKnowledgeModel getBusinessKnowledgeModel(String id) {
        XMLElement e = getDRGElement(id);
        return (e instanceof BusinessKnowledgeModel) ? (BusinessKnowledgeModel) e : null;
    }

    public final InputData getInputData(String id) {
        XMLElement e = getDRGElement(id);
        return (e instanceof InputData) ? (InputData) e : null;
    }

    public final KnowledgeSource getKnowledgeSource(String id) {
        XMLElement e = getDRGElement(id);
        return (e instanceof KnowledgeSource) ? (KnowledgeSource) e : null;
    }

    /**
     * Casts every member to DRGElement and compares ids with equals. With duplicate ids only the
     * first is ever returned, and null means no member matched.
     */
    private DRGElement getDRGElement(String id) {
        for (XMLElement e : getDRGElements().getXMLElements()) {
            if (((DRGElement) e).getId().equals(id)) {
                return (DRGElement) e;
            }
        }
        return null;
    }
}
