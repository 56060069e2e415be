/*
 * Models a text annotation artifact with a text element and a textFormat attribute.
 */
package org.dranovex.model.dmn.elements;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLTextElement;

public class TextAnnotation extends Artifact {

    private static final long serialVersionUID = 9075594797454921846L;

    public TextAnnotation(Artifacts parent) {
        super(parent, "textAnnotation");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        // textFormat is created with the value text/plain rather than left empty.
        add(new XMLAttribute(this, "textFormat", "text/plain"));
        add(new XMLTextElement(this, "text"));
    }
}
