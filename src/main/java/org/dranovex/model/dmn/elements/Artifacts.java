/*
 * Holds a mixed list of text annotations and associations. It creates either kind from the type
 * currently set on the factory, and filters the stored children back out by class on request.
 */
package org.dranovex.model.dmn.elements;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLFactoryElement;

public class Artifacts extends XMLFactoryElement {

    private static final long serialVersionUID = -7803366553178371678L;

    public static final String TYPE_TEXTANNOTATION = "textAnnotation";
    public static final String TYPE_ASSOCIATION = "association";

    public Artifacts(XMLElement parent) {
        super(parent, "artifacts");
    }

    @Override
    public XMLElement generateNewElement() {
        // The inherited type field picks the kind and must hold one of the two constants above.
        // Any other value, such as "group", makes this return null.
        if (type.equals(TYPE_TEXTANNOTATION)) {
            return new TextAnnotation(this);
        } else if (type.equals(TYPE_ASSOCIATION)) {
            return new Association(this);
        } else {
            return null;
        }
    }

    /**
     * Scans every child in stored order and keeps only text annotations, so associations are
     * skipped; with none present the result is an empty list.
     */
    public List<TextAnnotation> getTextAnnotations() {
        List<TextAnnotation> nl = new ArrayList<>();
        for (XMLElement e : getXMLElements()) {
            if (e instanceof TextAnnotation) {
                nl.add((TextAnnotation) e);
            }
        }
        return nl;
    }

    /**
     * Mirror of the text-annotation filter: only associations are kept.
     */
    public List<Association> getAssociations() {
        List<Association> nl = new ArrayList<>();
        for (XMLElement e : getXMLElements()) {
            if (e instanceof Association) {
                nl.add((Association) e);
            }
        }
        return nl;
    }
}
