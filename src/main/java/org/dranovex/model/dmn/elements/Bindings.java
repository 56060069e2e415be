/*
 * Holds the parameter bindings of an invocation and creates new binding children with this
 * collection as parent.
 */
package org.dranovex.model.dmn.elements;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLElement;

public class Bindings extends XMLCollectionElement {

    private static final long serialVersionUID = -377477972883626685L;

    public Bindings(Invocation parent) {
        super(parent, "bindings");
    }

    @Override
    public XMLElement generateNewElement() {
        return new Binding(this);
    }

    @Override
    public String getElementName() {
        return "binding";
    }

    @Override
    public final Invocation getParent() {
        return (Invocation) parent;
    }

    /**
     * Creates one binding with an empty literal expression per parameter name; they are not added.
     */
    public List<XMLElement> createBindings(List<String> parameterNames) {
        // Each binding gets this collection as parent but is left out of it, so the caller adds
        // them. For example, ["a", "b"] yields two bindings in that order, with parameters "a" and
        // "b".
        List<XMLElement> bindings = new ArrayList<>();
        for (String parameterName : parameterNames) {
            Binding binding = new Binding(this);
            binding.setParameter(parameterName);
            binding.createExpression();
            bindings.add(binding);
        }
        return bindings;
    }
}
