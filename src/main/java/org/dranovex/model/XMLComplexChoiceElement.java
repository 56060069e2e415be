/*
 * Keeps alternative child elements, each reparented to this one, and the chosen one; it counts as
 * empty when nothing is chosen or the chosen element is empty.
 */
package org.dranovex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One of several alternatives; subclasses add them in fillChoices(). The first alternative is
 * chosen until another one is set.
 */
public abstract class XMLComplexChoiceElement extends XMLElement {

    private static final long serialVersionUID = -6541780023338937461L;

    private final List<XMLElement> choices = new ArrayList<>();

    private XMLElement choosen;

    public XMLComplexChoiceElement(XMLElement parent, String name) {
        super(parent, name);
        // Called from this constructor, before a subclass's own field initializers run, so an
        // override must not depend on them; if it adds nothing, choosen stays null.
        fillChoices();
        if (!choices.isEmpty()) {
            choosen = choices.get(0);
        }
    }

    protected void fillChoices() {
    }

    protected void addChoice(XMLElement choice) {
        choice.setParent(this);
        choices.add(choice);
    }

    public List<XMLElement> getChoices() {
        return choices;
    }

    public XMLElement getChoosen() {
        return choosen;
    }

    public void setChoosen(XMLElement choosen) {
        this.choosen = choosen;
    }

    @Override
    public boolean isEmpty() {
        return choosen == null || choosen.isEmpty();
    }

}
