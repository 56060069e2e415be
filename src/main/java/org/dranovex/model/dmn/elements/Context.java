/*
 * A context expression made of ordered entries, each binding a variable to a nested expression. It
 * finds its parameters by climbing to the enclosing function definition, passing through any outer
 * contexts. It finds a decision table through the first entry that holds an invocation.
 */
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

    public final List<XMLElement> getContextEntryList() {
        ContextEntries entries = getContextEntries();
        // Entries are sorted by their order value first. ContextEntry sets that value from the
        // collection size at construction, so this normally gives creation order.
        return entries.sortElements().getXMLElements();
    }

    /**
     * Collects the formal parameter names of the enclosing function definition,
     * walking up through nested context entries.
     */
    public final List<String> getParameters() {
        List<String> nl = new ArrayList<>();
        // The direct parent is the container holding this expression, so one more step reaches the
        // function definition or context entry that owns it.
        XMLElement p = parent.getParent();
        if (p instanceof FunctionDefinition) {
            nl.addAll(((FunctionDefinition) p).getFormalParameterNames());
        }
        else if (p instanceof ContextEntry) {
            // Climbs from the entry through its collection to the outer context and recurses. A
            // context nested two levels inside a function definition therefore still returns that
            // function's parameter names; any other owner gives an empty list.
            Context c = ((ContextEntry) p).getParent().getParent();
            nl.addAll(c.getParameters());
        }
        return nl;
    }

    /**
     * Returns the decision table of the first entry whose expression is an invocation.
     */
    public final DecisionTable getDecisionTable() {
        // The search stops at the first invocation in sorted order and returns its table even when
        // that is null; later entries are not tried.
        for (XMLElement el : getContextEntryList()) {
            ContextEntry c = (ContextEntry) el;
            Expression e = c.getExpression();
            if (e instanceof Invocation) {
                return ((Invocation) e).getDecisionTable();
            }
        }
        return null;
    }
}
