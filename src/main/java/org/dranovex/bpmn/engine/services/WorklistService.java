package org.dranovex.bpmn.engine.services;

import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.bpmn.elements.process.humaninteraction.UserTask;

/**
 * Worklist service: the work items of user tasks.
 */
public class WorklistService {

    private ServiceManager serviceManager;

    public WorklistService(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    /**
     * Creates the work item of a user task instance. Its owner is the task's human performer (or
     * its only potential owner), and the owner's name comes from the performer service.
     *
     * @return the work item id
     */
    public Long createWorkItem(String globalKey, String processId, String namespace, Long processInstanceId,
            Long outerInstanceId, Long activityInstanceId, Integer external, int loopCounter, UserTask task)
            throws ScriptException, ParseException {
        // Owner rule: the first human performer wins. With no performer, a single potential owner
        // becomes the owner. With several potential owners, the owner stays "" and the item is
        // left unassigned.
        List<String> performers = task.getHumanPerformers();
        List<String> potentialOwners = task.getPotentialOwners();
        String owner = "";
        if (!performers.isEmpty()) {
            owner = performers.get(0);
        } else if (potentialOwners.size() == 1) {
            owner = potentialOwners.get(0);
        }
        String ownerName = serviceManager.getPerformerService().getUsername(owner);
        // A null external is stored as 0. Potential owners are stored comma-joined, for example
        // ["ann","bob"] gives "ann,bob".
        return JdbcDao.getDao().createWorkItem(processInstanceId, outerInstanceId, activityInstanceId, processId,
                globalKey, namespace, external == null ? 0 : external, loopCounter, task.getId(), task.getName(),
                owner, ownerName, String.join(",", potentialOwners));
    }

    /**
     * Lists the work items.
     *
     * @param state the exact state; null for every open item
     * @param owner the actual owner; null for any
     */
    public List<Map<String, Object>> getWorkList(String state, String owner) {
        return JdbcDao.getDao().getWorkList(state, owner);
    }

    /**
     * Lists the distinct owners (keys "owner", "name") of work items.
     *
     * @param state the exact state; null for every open item
     * @param owner the actual owner; null for any assigned item
     */
    public List<Map<String, Object>> getWorkItemOwners(String state, String owner) {
        return JdbcDao.getDao().getWorkItemOwners(state, owner);
    }

    /**
     * Completes a work item: the entries of the map named like a data output (by id or name) of
     * the user task are stored as its outputs, the item is closed and the task completes.
     *
     * @param workItem the work item; "id" is required
     */
    public void completeWorkItem(Map<String, Object> workItem) throws Exception {
        Object idValue = workItem.get("id");
        // The id may come as a Number or as text such as "42". A missing id throws
        // NullPointerException, and non-numeric text throws NumberFormatException.
        Long id = idValue instanceof Number ? ((Number) idValue).longValue() : Long.valueOf(idValue.toString());
        Map<String, Object> item = JdbcDao.getDao().getWorkItem(id);
        // Any state beginning with "open" is accepted. Once the item has been set to
        // "closed.completed" below, a repeated call fails here.
        if (item.isEmpty() || !((String) item.get("state")).startsWith("open")) {
            throw new IllegalStateException("No open work item " + id);
        }
        Long processInstanceId = (Long) item.get("process_instance_id");
        Long activityInstanceId = (Long) item.get("activity_instance_id");
        Definitions definitions = serviceManager.getRepositoryService()
                .getBPMNDefinitionByGlobalKey((String) item.get("global_key"), (String) item.get("namespace"));
        FlowElement task = BPMNModelUtils.getFlowElement(definitions, (String) item.get("activity_id"));
        if (!(task instanceof UserTask)) {
            throw new IllegalStateException("No user task " + item.get("activity_id"));
        }
        for (XMLElement element : BPMNModelUtils.getDataOutputMap((UserTask) task).values()) {
            ItemAwareElement output = (ItemAwareElement) element;
            // When the map holds both the output's id and its name, the id takes precedence.
            String key = workItem.containsKey(output.getId()) ? output.getId() : output.getName();
            if (workItem.containsKey(key)) {
                Object value = workItem.get(key);
                // Bytes for a non-complex output become a String in the platform default charset.
                // Complex data keeps its bytes and is flagged as binary by the last argument.
                if (value instanceof byte[] && !output.isComplexData()) {
                    value = new String((byte[]) value);
                }
                serviceManager.getActivityService().updateActivityInstanceData(activityInstanceId, output.getId(),
                        value, output.isComplexData(), value instanceof byte[]);
            }
        }
        JdbcDao.getDao().changeWorkItemState(id, "closed.completed");
        serviceManager.getActivityService().completeActivity(processInstanceId, (Long) item.get("outer_instance_id"),
                activityInstanceId, (Integer) item.get("loopCounter"), (UserTask) task);
        // The views are notified only after the task has completed without throwing.
        serviceManager.getEngine().fireViewEvent("workItemChange", null);
        serviceManager.getEngine().fireViewEvent("instanceChange", null);
    }
}
