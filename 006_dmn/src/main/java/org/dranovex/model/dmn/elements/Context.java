package org.dranovex.model.dmn.elements;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLElement;

/**
 * Context
 *
 */
public class Context extends Expression {

    private static final long serialVersionUID = -7410003937672105111L;

    public Context(XMLElement parent) {
        super(parent, "context");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new ContextEntries(this));
    }

    public final ContextEntries getContextEntries() {
        return (ContextEntries) get("contextEntries");
    }

    /**
     * Entries are returned in the order given by sortElements, not in insertion order.
     */
    public final List<XMLElement> getContextEntryList() {
        return getContextEntries().sortElements().getXMLElements();
    }

    /**
     * Parameters are inherited from the grandparent. A FunctionDefinition contributes its formal
     * parameter names. A ContextEntry defers to its enclosing Context, so nested contexts reach
     * the outer function's parameters. Otherwise the list is empty.
     */
    public final List<String> getParameters() {
        List<String> parameters = new ArrayList<String>();
        XMLElement parent = this.parent.getParent();
        if (parent instanceof FunctionDefinition) {
            parameters.addAll(((FunctionDefinition) parent).getFormalParameterNames());
        } else if (parent instanceof ContextEntry) {
            parameters.addAll(((ContextEntry) parent).getParent().getParent().getParameters());
        }
        return parameters;
    }

    /**
     * Only the first Invocation entry in sorted order is used. Its decision table is returned even
     * if null, and later entries are not checked.
     */
    public final DecisionTable getDecisionTable() {
        List<XMLElement> contextEntries = getContextEntryList();
        for (XMLElement e : contextEntries) {
            Expression expression = ((ContextEntry) e).getExpression();
            if (expression instanceof Invocation) {
                return ((Invocation) expression).getDecisionTable();
            }
        }
        return null;
    }

}
