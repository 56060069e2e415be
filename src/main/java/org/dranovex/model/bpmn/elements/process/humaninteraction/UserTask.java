package org.dranovex.model.bpmn.elements.process.humaninteraction;

import java.util.ArrayList;
import java.util.List;

import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.process.activities.Task;

/**
 * A &lt;userTask implementation&gt;: a task done by a person through the worklist, with its
 * human performers and potential owners.
 */
public class UserTask extends Task {

    private static final long serialVersionUID = 5318690134727961420L;

    public UserTask(FlowElements parent) {
        super(parent, "userTask");
    }

    @Override
    protected void fillStructure() {
        super.fillStructure();
        add(new XMLAttribute(this, "implementation"));
        // These two collections are registered as "humanPerformers" and "potentialOwners", the
        // keys getFormalExpressions is called with.
        add(new ResourceRoles(this, "humanPerformer"));
        add(new ResourceRoles(this, "potentialOwner"));
    }

    /**
     * The non-empty formal expressions of the human performers, in document order.
     */
    public List<String> getHumanPerformers() {
        return getFormalExpressions("humanPerformers");
    }

    /**
     * The non-empty formal expressions of the potential owners, in document order.
     */
    public List<String> getPotentialOwners() {
        return getFormalExpressions("potentialOwners");
    }

    /**
     * roles must name one of the two ResourceRoles collections added in fillStructure. Every entry
     * is cast to ResourceRole.
     */
    private List<String> getFormalExpressions(String roles) {
        List<String> list = new ArrayList<>();
        for (XMLElement role : ((ResourceRoles) get(roles)).getXMLElements()) {
            String expression = ((ResourceRole) role).getFormalExpression();
            // Roles with a blank expression are skipped, so the list can be shorter than the
            // number of roles, or empty.
            if (!expression.isEmpty()) {
                list.add(expression);
            }
        }
        return list;
    }

}
