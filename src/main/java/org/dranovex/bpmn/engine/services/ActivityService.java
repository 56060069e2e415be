package org.dranovex.bpmn.engine.services;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.w3c.dom.Document;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElementsContainer;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.common.Message;
import org.dranovex.model.bpmn.elements.core.common.SequenceFlow;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.events.CatchEvent;
import org.dranovex.model.bpmn.elements.events.CompensateEventDefinition;
import org.dranovex.model.bpmn.elements.events.ConditionalEventDefinition;
import org.dranovex.model.bpmn.elements.events.Event;
import org.dranovex.model.bpmn.elements.events.MessageEventDefinition;
import org.dranovex.model.bpmn.elements.events.StartEvent;
import org.dranovex.model.bpmn.elements.gateways.EventBasedGateway;
import org.dranovex.model.bpmn.elements.gateways.ExclusiveGateway;
import org.dranovex.model.bpmn.elements.gateways.InclusiveGateway;
import org.dranovex.model.bpmn.elements.gateways.ParallelGateway;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.CallActivity;
import org.dranovex.model.bpmn.elements.process.activities.MultiInstanceLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.ReceiveTask;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.util.XMLModelUtils;

/**
 * Activity service: creates, starts, completes and aborts activity instances, moves the process
 * along its sequence flows, and keeps the gateway and event waits of running instances.
 * <p>
 * An activity instance lives under an outer instance: the enclosing subprocess instance or
 * multi-instance body, 0 at process level. A multi-instance activity has a body instance (loop
 * counter 0) whose iterations are instances of the same node with the body as outer instance and
 * loop counters 1..n.
 * <p>
 * The methods that move processes on are synchronized, so a timer job and a web service call do
 * not run the engine at the same time.
 */
public class ActivityService {

    /**
     * State of an event subprocess instance that waits for its start event; such instances neither
     * keep a container open nor receive messages.
     */
    private static final String NOT_STARTED = "open.notRunning.notStarted";

    private ServiceManager serviceManager;

    public ActivityService(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    private JdbcDao dao() {
        return JdbcDao.getDao();
    }

    private BPMEngine engine() {
        return serviceManager.getEngine();
    }

    /* Activity instances */

    public List<String> getActiveActivities(Long processInstanceId) {
        return dao().getActiveActivities(processInstanceId);
    }

    public Map<String, Object> getActivityInstance(Long activityInstanceId) {
        return dao().getActivityInstance(activityInstanceId);
    }

    /**
     * Gets the first instance of an activity in a process instance.
     *
     * @param processInstanceId the process instance id
     * @param activityId        the activity id
     * @return the instance, empty when there is none
     */
    public Map<String, Object> getActivityInstance(Long processInstanceId, String activityId) {
        return dao().getActivityInstance(processInstanceId, activityId);
    }

    public synchronized void changeActivityInstanceState(Long activityInstanceId, String state) {
        dao().changeActivityInstanceState(activityInstanceId, state);
    }

    /**
     * Sets the state of the open instance of a node, creating the instance (with its data items)
     * when there is none. A non-null data map (data name to value) is written into the node's data
     * outputs of those names.
     *
     * @return the activity instance id
     */
    public synchronized Long changeActivityInstanceState(Long processInstanceId, Long outerInstanceId, FlowNode node,
            int loopCounter, String state, Map<String, Object> data) {
        // A null outer instance means process level, stored as 0.
        Long outerId = outerInstanceId == null ? 0L : outerInstanceId;
        // At most one open instance per outer instance, node and loop counter is kept; a second
        // call reuses it, including one left waiting with a message.
        Map<String, Object> instance = dao().getActivityInstance(processInstanceId, outerId, node.getId(), loopCounter,
                "open");
        Long activityInstanceId;
        // Data rows for every input and output are created only with a new instance; a reused
        // instance keeps its rows and values.
        if (instance.isEmpty()) {
            activityInstanceId = dao().createActivityInstance(processInstanceId, outerId, node, loopCounter, state);
            for (XMLElement element : BPMNModelUtils.getDataInputMap(node).values()) {
                dao().createActivityInstanceData(processInstanceId, activityInstanceId, loopCounter,
                        (ItemAwareElement) element);
            }
            for (XMLElement element : BPMNModelUtils.getDataOutputMap(node).values()) {
                dao().createActivityInstanceData(processInstanceId, activityInstanceId, loopCounter,
                        (ItemAwareElement) element);
            }
        } else {
            activityInstanceId = (Long) instance.get("id");
            dao().changeActivityInstanceState(activityInstanceId, state);
        }
        // Only outputs whose name is a key of the map are written; others keep their values.
        if (data != null) {
            for (XMLElement element : BPMNModelUtils.getDataOutputMap(node).values()) {
                ItemAwareElement output = (ItemAwareElement) element;
                if (data.containsKey(output.getName())) {
                    updateData(activityInstanceId, output, data.get(output.getName()));
                }
            }
        }
        return activityInstanceId;
    }

    /**
     * Starts a node: its instance runs, gets its data inputs, and is executed; a node that needs
     * no waiting is completed at once, which moves the process on.
     */
    public void startActivity(Long processInstanceId, Long outerInstanceId, int loopCounter, SequenceFlow sourceFlow,
            FlowNode node) throws ScriptException, ParseException {
        startActivity(processInstanceId, outerInstanceId, loopCounter, sourceFlow, node, null);
    }

    /**
     * Starts a node with data for its data outputs (data name to value), as a caught error passes
     * the thrower's data.
     */
    public synchronized void startActivity(Long processInstanceId, Long outerInstanceId, int loopCounter,
            SequenceFlow sourceFlow, FlowNode node, Map<String, Object> data) throws ScriptException, ParseException {
        if (node == null) {
            return;
        }
        Long outerId = outerInstanceId == null ? 0L : outerInstanceId;
        // A message that came through a message flow before the node was reached waits on an
        // "open.notRunning" instance; the node then completes at once.
        Map<String, Object> instance = dao().getActivityInstance(processInstanceId, outerId, node.getId(), loopCounter,
                "open");
        // Read the state before changeActivityInstanceState below, which sets the same instance to
        // "open.running" and would hide that a message was waiting.
        boolean messageArrived = "open.notRunning".equals(instance.get("state"))
                && (node instanceof ReceiveTask || node instanceof CatchEvent);

        Long activityInstanceId = changeActivityInstanceState(processInstanceId, outerId, node, loopCounter,
                "open.running", data);
        engine().getLogger().logStartActivity(processInstanceId, activityInstanceId, node);
        highLightActiveActivity(processInstanceId, node, true);
        // A waiting message skips data input association, multi-instance setup and execution; the
        // node completes with the message already in its data output.
        if (messageArrived) {
            completeActivity(processInstanceId, outerId, activityInstanceId, loopCounter, node);
            return;
        }

        DataProcessor.processDataInputAssociation(processInstanceId, outerId, activityInstanceId, node, loopCounter);

        MultiInstanceLoopCharacteristics multiInstance = getMultiInstance(node);
        // Loop counter 0 on a multi-instance node is the body instance, which never executes
        // itself; iterations come back here with counters 1..n and run like plain nodes.
        if (multiInstance != null && loopCounter == 0) {
            startMultiInstance(processInstanceId, outerId, activityInstanceId, (Activity) node, multiInstance);
            return;
        }

        engine().getLogger().logExecuteActivity(processInstanceId, activityInstanceId, node);
        // execute gives true when the node needs no waiting; otherwise a later message, timer or
        // work item completes it.
        if (ActivityExecutor.execute(processInstanceId, outerId, activityInstanceId, sourceFlow, node, loopCounter)) {
            completeActivity(processInstanceId, outerId, activityInstanceId, loopCounter, node);
        }
    }

    /**
     * Completes a node instance: its data outputs are written, its waits are dropped and the
     * process moves on along the outgoing sequence flows. A path that ends here completes the
     * enclosing subprocess, or the process, once nothing in it is open any more. An instance that
     * is no longer open is left alone.
     */
    public synchronized void completeActivity(Long processInstanceId, Long outerInstanceId, Long activityInstanceId,
            int loopCounter, FlowNode node) throws ScriptException, ParseException {
        // A node can be completed from several places (its own execution, a message, a timer, an
        // iteration), so an instance already closed is not completed twice.
        String state = (String) dao().getActivityInstance(activityInstanceId).get("state");
        if (state == null || !state.startsWith("open")) {
            return;
        }
        Long outerId = outerInstanceId == null ? 0L : outerInstanceId;

        DataProcessor.processDataOutputAssociation(processInstanceId, outerId, activityInstanceId, node, loopCounter);
        // A condition event fired by these outputs may have interrupted this instance.
        if (!((String) dao().getActivityInstance(activityInstanceId).get("state")).startsWith("open")) {
            return;
        }
        // Closed before moving on, so getOpenInstances in completeContainer no longer counts this
        // instance when the path ends here.
        dao().changeActivityInstanceState(activityInstanceId, "closed.completed");
        // Waits and timers go before the outgoing flows start, so a boundary timer or message
        // cannot fire for an instance that has already completed.
        dropWaits(processInstanceId, activityInstanceId);
        if (node instanceof SubProcess) {
            closeIdleEventSubProcesses(activityInstanceId);
            engine().getLogger().logCompleteSubProcess(activityInstanceId, (SubProcess) node);
        }
        engine().getLogger().logCompleteActivity(processInstanceId, activityInstanceId, node);
        highLightActiveActivity(processInstanceId, node, false);

        MultiInstanceLoopCharacteristics multiInstance = getMultiInstance(node);
        // An iteration does not follow the outgoing flows; only the body does, once
        // completeIteration completes it with loop counter 0.
        if (multiInstance != null && loopCounter > 0) {
            completeIteration(processInstanceId, outerId, loopCounter, (Activity) node, multiInstance);
            return;
        }

        // No flow taken means this path ends here, so the enclosing container may be complete.
        if (!followOutgoingFlows(processInstanceId, outerId, node)) {
            completeContainer(processInstanceId, outerId, node);
        }
    }

    /**
     * Ends an open node instance with the given state, together with its inner instances, its
     * work item, its waits and timers, and the process it called.
     */
    public synchronized void abortActivity(Long processInstanceId, Long activityInstanceId, FlowNode node,
            String state) {
        if (activityInstanceId == null) {
            return;
        }
        Map<String, Object> instance = dao().getActivityInstance(activityInstanceId);
        String currentState = (String) instance.get("state");
        if (currentState == null || !currentState.startsWith("open")) {
            return;
        }
        // The state changes before the inner instances are aborted, so a nested abort that reaches
        // this instance again finds it closed and returns.
        dao().changeActivityInstanceState(activityInstanceId, state);
        // Inner instances are aborted depth first with the same state; an inner instance already
        // closed keeps its state.
        for (Map<String, Object> inner : dao().getActivityInnerInstances(activityInstanceId)) {
            String innerState = (String) inner.get("state");
            if (innerState != null && innerState.startsWith("open")) {
                abortActivity(processInstanceId, (Long) inner.get("id"),
                        findNode(node, (String) inner.get("activity_id")), state);
            }
        }
        dropWaits(processInstanceId, activityInstanceId);

        Map<String, Object> workItem = dao().getWorkItemByActivityInstance(activityInstanceId);
        if (!workItem.isEmpty() && ((String) workItem.get("state")).startsWith("open")) {
            dao().changeWorkItemState((Long) workItem.get("id"), state);
            engine().fireViewEvent("workItemChange", null);
        }
        Map<String, Object> called = dao().getProcessInstanceByCallingInstance(activityInstanceId);
        if (!called.isEmpty() && ((String) called.get("state")).startsWith("open")) {
            // A process started by this call activity is stopped with the same state.
            serviceManager.getProcessService().stopProcess((Long) called.get("id"), state);
        }
        if (node != null) {
            highLightActiveActivity(processInstanceId, node, false);
        }
    }

    /**
     * Sends a UI event to highlight a node of a process instance, or to clear the highlight.
     */
    public void highLightActiveActivity(Long processInstanceId, FlowNode node, boolean on) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("process_instance_id", processInstanceId);
        event.put("activity_id", node.getId());
        event.put("on", on);
        engine().fireViewEvent("highLightActiveActivity", event);
    }

    /* Multi-instance activities */

    private MultiInstanceLoopCharacteristics getMultiInstance(FlowNode node) {
        if (node instanceof Activity
                && ((Activity) node).getLoopCharacteristics() instanceof MultiInstanceLoopCharacteristics) {
            return (MultiInstanceLoopCharacteristics) ((Activity) node).getLoopCharacteristics();
        }
        return null;
    }

    /**
     * Sets up the body of a multi-instance activity: each item of the loop data input (or the loop
     * cardinality) gives one iteration, whose input item is stored under the body with the
     * iteration's loop counter. Sequential iterations start one after the other, parallel ones
     * all at once.
     */
    private void startMultiInstance(Long processInstanceId, Long outerInstanceId, Long bodyInstanceId,
            Activity activity, MultiInstanceLoopCharacteristics multiInstance) throws ScriptException, ParseException {
        ItemAwareElement loopDataInput = multiInstance.getLoopDataInput();
        DataInput inputDataItem = multiInstance.getInputDataItem();
        List<Object> items = null;
        int cardinality;
        if (loopDataInput != null) {
            // The loop data input is looked up in the body's own data first, then in the process
            // data.
            Object collection = dao().getActivityInstanceData(bodyInstanceId, null, loopDataInput.getId(),
                    loopDataInput.isComplexData());
            if (collection == null) {
                collection = dao().getProcessInstanceData(processInstanceId, null, null, loopDataInput.getId(),
                        loopDataInput.isComplexData());
            }
            items = getCollectionItems(loopDataInput, collection);
            cardinality = items.size();
        } else {
            // Without a loop data input the count comes from the loop cardinality expression; a
            // blank expression or one that is not a number gives 0.
            cardinality = toInt(evaluate(processInstanceId, bodyInstanceId, activity,
                    multiInstance.get("loopCardinality").toValue()));
        }
        // The cardinality is stored on the body because completeIteration reads it back for every
        // iteration.
        dao().setActivityLoopCardinality(bodyInstanceId, cardinality);

        if (inputDataItem != null && items != null) {
            // Item i - 1 belongs to the iteration with loop counter i: items [a, b, c] go to
            // counters 1, 2 and 3.
            for (int i = 1; i <= items.size(); i++) {
                Object item = items.get(i - 1);
                // A subprocess iteration gets its item as process instance data under the body,
                // other activities as activity instance data.
                if (activity instanceof SubProcess) {
                    dao().createProcessInstanceData(processInstanceId, bodyInstanceId, i, inputDataItem, item,
                            inputDataItem.isComplexData(), item instanceof byte[]);
                } else {
                    dao().createActivityInstanceData(processInstanceId, bodyInstanceId, inputDataItem, i, item,
                            inputDataItem.isComplexData(), item instanceof byte[]);
                }
            }
        }

        // With no items or a cardinality of 0 or less, the body completes at once and the process
        // moves on along its flows.
        if (cardinality <= 0) {
            completeActivity(processInstanceId, outerInstanceId, bodyInstanceId, 0, activity);
            return;
        }
        // Parallel iterations all start now; a sequential one starts only iteration 1 and
        // completeIteration starts the rest. For cardinality 3 that is counters 1, 2 and 3 now, or
        // 1 now and 2, 3 later.
        int start = isSequential(multiInstance) ? 1 : cardinality;
        for (int i = 1; i <= start; i++) {
            startActivity(processInstanceId, bodyInstanceId, i, null, activity);
        }
    }

    /**
     * After an iteration: starts the next sequential iteration, or completes the body once all
     * iterations are closed or the completion condition holds.
     */
    private void completeIteration(Long processInstanceId, Long bodyInstanceId, int loopCounter, Activity activity,
            MultiInstanceLoopCharacteristics multiInstance) throws ScriptException, ParseException {
        Map<String, Object> body = dao().getActivityInstance(bodyInstanceId);
        String bodyState = (String) body.get("state");
        if (bodyState == null || !bodyState.startsWith("open")) {
            return;
        }
        // The cardinality stored when the body started is used, so later changes to the collection
        // do not alter the count.
        int cardinality = dao().getActivityLoopCardinality(bodyInstanceId);
        String completionCondition = multiInstance.get("completionCondition").toValue();
        // A blank completion condition never ends the body early.
        boolean completed = !completionCondition.trim().isEmpty()
                && evaluateCondition(processInstanceId, activity, completionCondition);

        // The next sequential iteration starts unless the condition held or this was the last
        // counter.
        if (!completed && isSequential(multiInstance) && loopCounter < cardinality) {
            startActivity(processInstanceId, bodyInstanceId, loopCounter + 1, null, activity);
            return;
        }
        int closed = 0;
        for (Map<String, Object> iteration : dao().getActivityInnerInstances(bodyInstanceId)) {
            String state = (String) iteration.get("state");
            // Only instances of this activity count, and a terminated iteration counts as closed
            // just like a completed one.
            if (activity.getId().equals(iteration.get("activity_id")) && state.startsWith("closed")) {
                closed++;
            } else if (completed && state.startsWith("open")) {
                abortActivity(processInstanceId, (Long) iteration.get("id"),
                        findNode(activity, (String) iteration.get("activity_id")), "closed.terminated");
            }
        }
        // For cardinality 3 the body completes when three iterations are closed, or at once when
        // the condition held.
        if (completed || closed >= cardinality) {
            // The body is completed with its own outer instance and loop counter, so
            // completeActivity follows its outgoing flows rather than treating it as an iteration.
            completeActivity(processInstanceId, (Long) body.get("outer_instance_id"), bodyInstanceId,
                    (Integer) body.get("loopCounter"), activity);
        }
    }

    private boolean isSequential(MultiInstanceLoopCharacteristics multiInstance) {
        // Only "true", in any case, makes the loop sequential; a blank or other value runs
        // iterations in parallel.
        return Boolean.parseBoolean(multiInstance.get("isSequential").toValue().trim());
    }

    /**
     * The items of a collection value: the elements of the first (collection) child of the
     * structure, each encoded as XML bytes or taken as text; a plain value is split at commas.
     */
    private List<Object> getCollectionItems(ItemAwareElement collectionElement, Object collection) {
        List<Object> items = new ArrayList<Object>();
        if (collection == null) {
            return items;
        }
        XMLComplexElement structure = collectionElement.getStructure();
        // Bytes with a structure are decoded as XML; the structure's first child must be the
        // collection, else there are no items.
        if (structure != null && collection instanceof byte[]) {
            XMLComplexElement xmlCollection = XMLModelUtils.generateXmlFromSchema(structure);
            Document doc = XMLModelUtils.parseXml(new ByteArrayInputStream((byte[]) collection));
            if (doc == null) {
                return items;
            }
            new XMLModelCodec().decode(doc.getDocumentElement(), xmlCollection);
            List<XMLElement> children = xmlCollection.getXMLElements();
            if (children.isEmpty() || !(children.get(0) instanceof XMLCollectionElement)) {
                return items;
            }
            for (XMLElement item : ((XMLCollectionElement) children.get(0)).sortElements().getXMLElements()) {
                if (item instanceof XMLComplexElement) {
                    Document itemDoc = XMLModelUtils.createDocument();
                    new XMLModelCodec().encode(itemDoc, (XMLComplexElement) item);
                    // A complex item becomes its own XML document as bytes; a simple item becomes
                    // its text.
                    items.add(XMLModelUtils.getXml(itemDoc).getBytes());
                } else {
                    items.add(item.toValue());
                }
            }
        } else {
            // A plain value is split at commas and trimmed, with empty parts dropped: "a, b,,c"
            // gives a, b and c.
            String text = collection instanceof byte[] ? new String((byte[]) collection) : collection.toString();
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    private Object evaluate(Long processInstanceId, Long activityInstanceId, FlowNode node, String expression)
            throws ScriptException {
        if (expression == null || expression.trim().isEmpty()) {
            return null;
        }
        ScriptEngine scriptEngine = engine().getScriptEngine();
        // Process data goes in first, then activity data, so an activity data item of the same
        // name replaces the process variable.
        serviceManager.getProcessService().setProcessDataVariables(scriptEngine, processInstanceId, node);
        setActivityDataVariables(scriptEngine, activityInstanceId, node);
        return scriptEngine.eval(expression);
    }

    private static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                // A fractional value is cut toward zero: "2.7" and 2.7 both give 2.
                return (int) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                // not a number: no iterations
            }
        }
        return 0;
    }

    /* Sequence flows and containers */

    /**
     * Starts the targets of the outgoing sequence flows whose condition holds: an exclusive
     * gateway takes the first such flow, a parallel or event-based gateway takes all, others take
     * every flow without a condition or with a true one. The default flow is taken when no other
     * is.
     *
     * @return whether any flow was taken
     */
    private boolean followOutgoingFlows(Long processInstanceId, Long outerInstanceId, FlowNode node)
            throws ScriptException, ParseException {
        List<SequenceFlow> flows = node.getOutgoingSequenceFlows();
        if (flows.isEmpty()) {
            return false;
        }
        XMLElement defaultAttribute = node.get("default");
        String defaultFlowId = defaultAttribute == null ? "" : defaultAttribute.toValue().trim();
        // Parallel and event-based gateways take every flow and ignore conditions and the default
        // flow.
        boolean all = node instanceof ParallelGateway || node instanceof EventBasedGateway;
        boolean exclusive = node instanceof ExclusiveGateway;

        List<SequenceFlow> taken = new ArrayList<SequenceFlow>();
        List<SequenceFlow> unconditioned = new ArrayList<SequenceFlow>();
        SequenceFlow defaultFlow = null;
        for (SequenceFlow flow : flows) {
            String condition = flow.get("conditionExpression").toValue();
            if (all) {
                taken.add(flow);
            } else if (flow.getId().equals(defaultFlowId)) {
                defaultFlow = flow;
            } else if (condition.trim().isEmpty()) {
                unconditioned.add(flow);
            } else if (evaluateCondition(processInstanceId, node, condition)) {
                taken.add(flow);
                if (exclusive) {
                    break;
                }
            }
        }
        // An exclusive gateway tries the conditions first; a flow without one comes after them.
        if (!exclusive || taken.isEmpty()) {
            for (SequenceFlow flow : unconditioned) {
                if (exclusive && !taken.isEmpty()) {
                    break;
                }
                taken.add(flow);
            }
        }
        // With no true condition, no unconditioned flow and no default flow, nothing is taken and
        // the caller treats the path as ended.
        if (taken.isEmpty() && defaultFlow != null) {
            taken.add(defaultFlow);
        }
        // Every flow an inclusive fork does not take is marked at its join, so the join does not
        // wait for a branch that never comes.
        if (node instanceof InclusiveGateway) {
            for (SequenceFlow flow : flows) {
                if (!taken.contains(flow)) {
                    skipInclusiveBranch(processInstanceId, node, flow);
                }
            }
        }
        // Targets start only after the untaken branches are marked, since a taken branch can run
        // through to the join within this call.
        for (SequenceFlow flow : taken) {
            startActivity(processInstanceId, outerInstanceId, 0, flow, flow.getTargetFlowNode());
        }
        return !taken.isEmpty();
    }

    /**
     * An inclusive fork that does not take a flow tells the inclusive join at the end of that
     * branch not to wait for it: the join's waiting row for the branch is marked completed. Only a
     * branch of single flows is followed.
     */
    private void skipInclusiveBranch(Long processInstanceId, FlowNode fork, SequenceFlow flow) {
        FlowNode previous = fork;
        FlowNode next = flow.getTargetFlowNode();
        // At most 1000 steps are followed, so a cycle of single flows cannot loop forever.
        for (int i = 0; next != null && i < 1000; i++) {
            // Only an inclusive gateway with more than one incoming flow is a join; one with a
            // single incoming flow is passed through.
            if (next instanceof InclusiveGateway && next.getIncomingSequenceFlows().size() > 1) {
                // The join's waiting row is keyed by the join and the node just before it on this
                // branch.
                Map<String, Object> waitingNode = getWaitingNode(processInstanceId, next.getId(), previous.getId());
                if (waitingNode.isEmpty()) {
                    createWaitingNode(processInstanceId, next, previous, true);
                } else {
                    setWaitingState((Long) waitingNode.get("id"), true);
                }
                return;
            }
            List<SequenceFlow> outgoing = next.getOutgoingSequenceFlows();
            // A node with no outgoing flow or with several ends the walk without marking any join.
            if (outgoing.size() != 1) {
                return;
            }
            previous = next;
            next = outgoing.get(0).getTargetFlowNode();
        }
    }

    /**
     * Called where a path ends: completes the enclosing subprocess, or the process at outer
     * instance 0, once none of its instances is open (idle event subprocesses do not count). An
     * interrupting event subprocess that ends closes its container's remaining work; when that
     * container was a subprocess already ended by the interruption, the process moves on after it.
     */
    private void completeContainer(Long processInstanceId, Long outerInstanceId, FlowNode node)
            throws ScriptException, ParseException {
        boolean interrupting = isInterruptingEventSubProcess(node);
        if (interrupting) {
            // An interrupting event subprocess that ends terminates every other open instance
            // under the same outer instance, so the container can complete below.
            for (Map<String, Object> instance : getOpenInstances(processInstanceId, outerInstanceId)) {
                abortActivity(processInstanceId, (Long) instance.get("id"),
                        findNode(node, (String) instance.get("activity_id")), "closed.terminated");
            }
        }
        // Another path is still open: the last path to end completes the container.
        if (!getOpenInstances(processInstanceId, outerInstanceId).isEmpty()) {
            return;
        }
        FlowElementsContainer container = BPMNModelUtils.getParentFlowElementsContainer(node);
        // Outer instance 0 is process level, so the whole process instance completes.
        if (outerInstanceId == 0L) {
            BPMNProcess process = container instanceof BPMNProcess ? (BPMNProcess) container
                    : BPMNModelUtils.getParentProcess(node);
            serviceManager.getProcessService().completeProcess(processInstanceId, process);
            return;
        }
        if (!(container instanceof SubProcess)) {
            return;
        }
        SubProcess subProcess = (SubProcess) container;
        Map<String, Object> instance = dao().getActivityInstance(outerInstanceId);
        if (instance.isEmpty()) {
            return;
        }
        Long containerOuterId = (Long) instance.get("outer_instance_id");
        String state = (String) instance.get("state");
        // The subprocess instance is still open, so it completes normally and its own flows are
        // followed by completeActivity.
        if (state.startsWith("open")) {
            completeActivity(processInstanceId, containerOuterId, outerInstanceId, (Integer) instance.get("loopCounter"),
                    subProcess);
        } else if (interrupting) {
            if (!followOutgoingFlows(processInstanceId, containerOuterId, subProcess)) {
                completeContainer(processInstanceId, containerOuterId, subProcess);
            }
        }
    }

    private boolean isInterruptingEventSubProcess(FlowNode node) {
        if (node instanceof SubProcess && ((SubProcess) node).isTriggeredByEvent()) {
            for (XMLElement element : ((SubProcess) node).getFlowElementList()) {
                if (element instanceof StartEvent) {
                    // A compensation event subprocess runs after its container completed.
                    return ((StartEvent) element).isInterrupting() && !((StartEvent) element)
                            .getAllEventDefinitionList().stream().anyMatch(d -> d instanceof CompensateEventDefinition);
                }
            }
        }
        return false;
    }

    /**
     * The open instances directly under an outer instance, idle event subprocesses left out.
     */
    private List<Map<String, Object>> getOpenInstances(Long processInstanceId, Long outerInstanceId) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        // At process level all open instances of the process are read and filtered to outer
        // instance 0; otherwise the inner instances of the outer instance are read.
        List<Map<String, Object>> instances = outerInstanceId == 0L
                ? dao().getActivityInstances(processInstanceId, "open")
                : dao().getActivityInnerInstances(outerInstanceId);
        for (Map<String, Object> instance : instances) {
            String state = (String) instance.get("state");
            if (outerInstanceId.equals(instance.get("outer_instance_id")) && state.startsWith("open")
                    && !NOT_STARTED.equals(state)) {
                list.add(instance);
            }
        }
        return list;
    }

    /**
     * Closes the event subprocess instances under an outer instance that never started.
     */
    void closeIdleEventSubProcesses(Long outerInstanceId) {
        for (Map<String, Object> instance : dao().getActivityInnerInstances(outerInstanceId)) {
            if (NOT_STARTED.equals(instance.get("state"))) {
                dao().changeActivityInstanceState((Long) instance.get("id"), "closed.terminated");
            }
        }
    }

    /**
     * Drops the waits of an activity instance: its signal, escalation and condition waits, its
     * endpoints and its timers.
     */
    private void dropWaits(Long processInstanceId, Long activityInstanceId) {
        dao().deleteWaitingEventNodeByActivityInstance(activityInstanceId, null);
        // Endpoints are listed for the whole process instance; only those of this activity
        // instance are deleted.
        for (String uri : dao().getEndPointsByInstance(processInstanceId)) {
            Map<String, Object> endPoint = dao().getEndPointByURI(processInstanceId, uri);
            if (activityInstanceId.equals(endPoint.get("activity_instance_id"))) {
                dao().deleteEndPoint((Long) endPoint.get("id"));
            }
        }
        serviceManager.getSchedulerService().unscheduleTimerEvents(dao().getProcessGlobalKey(processInstanceId),
                processInstanceId, activityInstanceId);
    }

    /**
     * The node with that id: the given node itself, or a flow element of its definitions.
     */
    private FlowNode findNode(FlowNode node, String activityId) {
        // A null node gives null, and the node itself is returned when its id matches.
        if (node == null || node.getId().equals(activityId)) {
            return node;
        }
        // Any node of the same definitions can be found, not only one in the given node's
        // container.
        FlowElement element = BPMNModelUtils.getFlowElement(BPMNModelUtils.getDefinitions(node), activityId);
        return element instanceof FlowNode ? (FlowNode) element : null;
    }

    /* Gateway joins */

    public Long createWaitingNode(Long processInstanceId, FlowNode gateway, FlowNode sourceNode, boolean completed) {
        return dao().createWaitingNode(processInstanceId, gateway, sourceNode, completed);
    }

    public Map<String, Object> getWaitingNode(Long processInstanceId, String gatewayId, String sourceNodeId) {
        return dao().getWaitingNode(processInstanceId, gatewayId, sourceNodeId);
    }

    public List<Map<String, Object>> getWaitingNodeList(Long processInstanceId, String gatewayId) {
        return dao().getWaitingNodeList(processInstanceId, gatewayId);
    }

    public void setWaitingState(Long id, boolean completed) {
        dao().setWaitingState(id, completed);
    }

    public void deleteWaitingNode(Long processInstanceId, String gatewayId) {
        dao().deleteWaitingNode(processInstanceId, gatewayId);
    }

    /**
     * Tells whether the source node of a flow still has an open instance in the process
     * instance, so that an arrival on the flow is not the last one from that node.
     */
    public boolean hasActiveLoopNode(Long processInstanceId, SequenceFlow flow) {
        for (Map<String, Object> instance : dao().getActivityInstances(processInstanceId, "open")) {
            // A flow whose source node has any open instance counts as having an active loop node.
            if (flow.getSourceRef().equals(instance.get("activity_id"))) {
                return true;
            }
        }
        return false;
    }

    /* Event waits */

    public Long createWaitingEventNode(String globalKey, String namespace, Long processInstanceId,
            Long outerInstanceId, Long activityInstanceId, Event event, String waitFor) {
        return dao().createWaitingEventNode(globalKey, namespace, processInstanceId, outerInstanceId,
                activityInstanceId, event, waitFor);
    }

    public List<Map<String, Object>> getWaitingEventNodes(String globalKey, BaseElement event) {
        return dao().getWaitingEventNodeList(globalKey, event);
    }

    public void setWaitingEventNodeState(Long id, boolean triggered) {
        dao().setWaitingEventNodeState(id, triggered);
    }

    public void deleteWaitingEventNode(Long processInstanceId, Long id) {
        dao().deleteWaitingEventNode(processInstanceId, id);
    }

    /**
     * Evaluates a condition script with the process data as variables.
     *
     * @return whether the script gives true
     */
    public boolean evaluateCondition(Long processInstanceId, FlowNode event, String condition)
            throws ScriptException {
        // A blank condition is always false.
        if (condition == null || condition.trim().isEmpty()) {
            return false;
        }
        ScriptEngine scriptEngine = engine().getScriptEngine();
        serviceManager.getProcessService().setProcessDataVariables(scriptEngine, processInstanceId, event);
        Object result = scriptEngine.eval(condition);
        if (result instanceof Boolean) {
            return (Boolean) result;
        }
        // A result that is not a Boolean counts as true only when its text is exactly "true".
        return result != null && "true".equals(result.toString());
    }

    /**
     * Fires the condition waits of a global key whose condition has become true.
     */
    public synchronized void checkConditionEvent(String globalKey, Definitions definitions) throws ScriptException {
        for (Map<String, Object> waitingNode : dao().getWaitingEventNodeList(globalKey, null)) {
            // A wait already marked triggered is skipped.
            if (((Integer) waitingNode.get("triggered")).intValue() != 0) {
                continue;
            }
            String namespace = (String) waitingNode.get("namespace");
            Definitions theDefinitions = definitions;
            // The given definitions are used only when their namespace matches the wait's; others
            // are loaded by global key and namespace.
            if (definitions == null || !definitions.getTargetNamespace().equals(namespace)) {
                theDefinitions = serviceManager.getRepositoryService().getBPMNDefinitionByGlobalKey(globalKey,
                        namespace);
            }
            FlowElement element = BPMNModelUtils.getFlowElement(theDefinitions,
                    (String) waitingNode.get("waiting_event_id"));
            if (!(element instanceof CatchEvent)) {
                continue;
            }
            CatchEvent catchEvent = (CatchEvent) element;
            String condition = null;
            for (XMLElement eventDefinition : catchEvent.getAllEventDefinitionList()) {
                if (eventDefinition instanceof ConditionalEventDefinition) {
                    // Only the first conditional event definition is checked.
                    condition = ((ConditionalEventDefinition) eventDefinition).getConditionString();
                    break;
                }
            }
            Long processInstanceId = (Long) waitingNode.get("process_instance_id");
            if (condition == null || !evaluateCondition(processInstanceId, catchEvent, condition)) {
                continue;
            }
            try {
                fireConditionEvent(waitingNode, catchEvent, theDefinitions);
            } catch (ParseException ex) {
                ex.printStackTrace();
                serviceManager.getProcessService().stopProcesses(globalKey, "closed.aborted");
            }
        }
    }

    /**
     * Fires one condition wait like a signal: an interrupting boundary event ends its activity, an
     * event subprocess start sets its subprocess running (ending the container's work when
     * interrupting); then the event starts and completes.
     */
    private void fireConditionEvent(Map<String, Object> waitingNode, CatchEvent catchEvent, Definitions definitions)
            throws ScriptException, ParseException {
        Long processInstanceId = (Long) waitingNode.get("process_instance_id");
        Long outerInstanceId = (Long) waitingNode.get("outer_instance_id");
        Long activityInstanceId = (Long) waitingNode.get("activity_instance_id");
        // The wait row is deleted before the event runs, so a condition check reached again while
        // completing cannot fire it a second time.
        dao().deleteWaitingEventNode(null, (Long) waitingNode.get("id"));
        if (catchEvent instanceof BoundaryEvent) {
            BoundaryEvent boundaryEvent = (BoundaryEvent) catchEvent;
            // A non-interrupting boundary event leaves its activity running.
            if (boundaryEvent.cancelActivity()) {
                FlowNode activity = (FlowNode) boundaryEvent.getParent().getFlowElement(boundaryEvent.getAttachedToRef());
                abortActivity(processInstanceId, activityInstanceId, activity, "closed.terminated");
            }
        } else if (catchEvent.isStartEventOfEventSubProcess()) {
            startEventSubProcess(processInstanceId, outerInstanceId, activityInstanceId, (StartEvent) catchEvent,
                    definitions, "closed.terminated");
        }
        // The event gets an instance under the wait's outer instance with loop counter 0 and
        // completes at once, which follows its outgoing flows.
        Long instanceId = changeActivityInstanceState(processInstanceId, outerInstanceId, catchEvent, 0, "open.running",
                null);
        completeActivity(processInstanceId, outerInstanceId, instanceId, 0, catchEvent);
    }

    /**
     * Sets the idle instance of the event subprocess of a start event running, the outer instance
     * of that start event. An interrupting start first ends its container's work: the container
     * activity's instance, or the call activity that called the process.
     */
    public void startEventSubProcess(Long processInstanceId, Long eventSubProcessInstanceId, Long containerInstanceId,
            StartEvent startEvent, Definitions definitions, String abortReasonCode) {
        SubProcess subProcess = (SubProcess) startEvent.getParent().getParent();
        XMLElement parent = subProcess.getParent().getParent();
        if (startEvent.isInterrupting()) {
            if (parent instanceof Activity) {
                abortActivity(processInstanceId, containerInstanceId, (Activity) parent, abortReasonCode);
            } else if (parent instanceof BPMNProcess) {
                // An interrupting start in a process-level event subprocess ends the call activity
                // that called this process, in the caller's process instance.
                Object[] caller = getCallActivity(processInstanceId, definitions);
                if (caller != null) {
                    abortActivity((Long) caller[0], containerInstanceId, (CallActivity) caller[1], abortReasonCode);
                }
            }
        }
        // The event subprocess instance leaves "open.notRunning.notStarted", so from now on it
        // keeps its container open.
        dao().changeActivityInstanceState(eventSubProcessInstanceId, "open.running");
        engine().getLogger().logStartSubProcess(eventSubProcessInstanceId, subProcess);
    }

    /**
     * Schedules a timer event with the job scheduler.
     */
    public void scheduleTimerEvent(String globalKey, Long processInstanceId, Long outerInstanceId,
            Long activityInstanceId, Activity attachedTo, Event timerEvent, XMLElement timerExpression)
            throws ParseException {
        serviceManager.getSchedulerService().scheduleTimerEvent(globalKey, processInstanceId, outerInstanceId,
                activityInstanceId, attachedTo, timerEvent, timerExpression);
    }

    /* Call activities and messages */

    /**
     * Gets the call activity that started a process instance.
     *
     * @return {caller process instance id, CallActivity}, or null for a process nobody called
     */
    public Object[] getCallActivity(Long processInstanceId, Definitions definitions) {
        Map<String, Object> instance = dao().getProcessInstanceById(processInstanceId);
        Long callingInstanceId = (Long) instance.get("calling_instance_id");
        // A calling instance id of null or 0 means no call activity started this process.
        if (callingInstanceId == null || callingInstanceId.longValue() == 0) {
            return null;
        }
        Map<String, Object> callingInstance = dao().getActivityInstance(callingInstanceId);
        if (callingInstance.isEmpty()) {
            return null;
        }
        Long callerProcessInstanceId = (Long) callingInstance.get("process_instance_id");
        String callerNamespace = (String) dao().getProcessInstanceById(callerProcessInstanceId).get("namespace");
        // The caller's definitions are looked up by this instance's global key with the caller's
        // namespace; the given definitions are used when none is found.
        Definitions callerDefinitions = serviceManager.getRepositoryService()
                .getBPMNDefinitionByGlobalKey((String) instance.get("global_key"), callerNamespace);
        if (callerDefinitions == null) {
            callerDefinitions = definitions;
        }
        FlowElement callActivity = BPMNModelUtils.getFlowElement(callerDefinitions,
                (String) callingInstance.get("activity_id"));
        if (!(callActivity instanceof CallActivity)) {
            return null;
        }
        return new Object[] { callerProcessInstanceId, callActivity };
    }

    /**
     * Delivers a message sent along a message flow to its target node, in the process instance of
     * the same global key that runs the target's process. A waiting receive task or catch event
     * gets the content in its message data output and completes; a boundary event interrupts its
     * activity when it cancels it; a start event starts. A message that arrives before its target
     * is reached is kept and completes the target when it is reached.
     */
    public synchronized void messageStartActivity(Long senderProcessInstanceId, FlowNode target, Object content)
            throws ScriptException, ParseException {
        Long processInstanceId = senderProcessInstanceId;
        BPMNProcess targetProcess = BPMNModelUtils.getParentProcess(target);
        if (targetProcess != null) {
            // The receiver is the instance of the target's process with the same global key as the
            // sender's instance.
            Map<String, Object> instance = serviceManager.getProcessService().getProcessInstance(
                    targetProcess.getId(), targetProcess.getNamespace(), dao().getProcessGlobalKey(senderProcessInstanceId));
            if (instance.isEmpty()) {
                // With no receiving instance the message is dropped.
                System.out.println("No process instance receives the message for " + target);
                return;
            }
            processInstanceId = (Long) instance.get("id");
        }

        if (target instanceof BoundaryEvent) {
            BoundaryEvent boundaryEvent = (BoundaryEvent) target;
            FlowNode activity = (FlowNode) boundaryEvent.getParent().getFlowElement(boundaryEvent.getAttachedToRef());
            // A boundary message is dropped when the attached activity has no started open
            // instance.
            Map<String, Object> activityInstance = findOpenInstance(processInstanceId, activity.getId());
            if (activityInstance == null) {
                return;
            }
            Long outerInstanceId = (Long) activityInstance.get("outer_instance_id");
            if (boundaryEvent.cancelActivity()) {
                abortActivity(processInstanceId, (Long) activityInstance.get("id"), activity, "closed.terminated");
            }
            // The boundary event's instance runs under the activity's outer instance.
            Long instanceId = changeActivityInstanceState(processInstanceId, outerInstanceId, boundaryEvent, 0,
                    "open.running", null);
            updateMessageData(instanceId, boundaryEvent, content);
            completeActivity(processInstanceId, outerInstanceId, instanceId, 0, boundaryEvent);
            return;
        }

        Map<String, Object> instance = findOpenInstance(processInstanceId, target.getId());
        if (instance != null) {
            Long instanceId = (Long) instance.get("id");
            dao().changeActivityInstanceState(instanceId, "open.running");
            updateMessageData(instanceId, target, content);
            completeActivity(processInstanceId, (Long) instance.get("outer_instance_id"), instanceId,
                    (Integer) instance.get("loopCounter"), target);
        } else if (target instanceof StartEvent) {
            Long instanceId = changeActivityInstanceState(processInstanceId, 0L, target, 0, "open.running", null);
            engine().getLogger().logStartActivity(processInstanceId, instanceId, target);
            updateMessageData(instanceId, target, content);
            completeActivity(processInstanceId, 0L, instanceId, 0, target);
        } else {
            // Not reached yet: the message waits on an "open.notRunning" instance under the
            // container the target runs in.
            Long outerInstanceId = 0L;
            FlowElementsContainer container = BPMNModelUtils.getParentFlowElementsContainer(target);
            if (container instanceof SubProcess) {
                Map<String, Object> containerInstance = findOpenInstance(processInstanceId,
                        ((SubProcess) container).getId());
                if (containerInstance != null) {
                    outerInstanceId = (Long) containerInstance.get("id");
                }
            }
            Long instanceId = changeActivityInstanceState(processInstanceId, outerInstanceId, target, 0,
                    "open.notRunning", null);
            // startActivity later finds this "open.notRunning" instance and completes the node at
            // once with this content.
            updateMessageData(instanceId, target, content);
        }
    }

    /**
     * Writes a received message into the node's data output for the message: the output whose
     * item is the message's item, else the node's only output.
     *
     * @param activityInstanceId the instance of the receiving node
     * @param node               a receive task or a catch event
     * @param content            the message, String or byte[]
     */
    public void updateMessageData(Long activityInstanceId, FlowNode node, Object content) {
        Message message = null;
        Definitions definitions = BPMNModelUtils.getDefinitions(node);
        if (node instanceof ReceiveTask && definitions != null) {
            message = definitions.getMessage(node.get("messageRef").toValue());
        } else if (node instanceof CatchEvent) {
            for (XMLElement eventDefinition : ((CatchEvent) node).getAllEventDefinitionList()) {
                if (eventDefinition instanceof MessageEventDefinition) {
                    message = ((MessageEventDefinition) eventDefinition).getMessage();
                    break;
                }
            }
        }
        ItemAwareElement output = null;
        if (message != null) {
            if (node instanceof Activity) {
                // The output is chosen by the message's item reference; failing that, a node with
                // exactly one data output gets the content there.
                output = ((Activity) node).getDataOutputByItemRef(message.getItemRef());
            } else if (node instanceof CatchEvent) {
                output = ((CatchEvent) node).getDataOutputByItemRef(message.getItemRef());
            }
        }
        Map<String, XMLElement> outputs = BPMNModelUtils.getDataOutputMap(node);
        if (output == null && outputs.size() == 1) {
            output = (ItemAwareElement) outputs.values().iterator().next();
        }
        // With no matching output the content is not stored, though the caller still completes the
        // node.
        if (output != null) {
            updateData(activityInstanceId, output, content);
        }
    }

    private Map<String, Object> findOpenInstance(Long processInstanceId, String activityId) {
        for (Map<String, Object> instance : dao().getActivityInstances(processInstanceId, "open")) {
            // The first open instance found is used; idle event subprocess instances are skipped.
            if (activityId.equals(instance.get("activity_id")) && !NOT_STARTED.equals(instance.get("state"))) {
                return instance;
            }
        }
        return null;
    }

    /* Activity data */

    /**
     * Writes a value into a data item: complex data as bytes, other data as text.
     */
    private void updateData(Long activityInstanceId, ItemAwareElement element, Object value) {
        // Bytes for a non-complex item are turned into text with the platform default charset.
        if (value instanceof byte[] && !element.isComplexData()) {
            value = new String((byte[]) value);
        }
        dao().updateActivityInstanceData(activityInstanceId, element.getId(), value, element.isComplexData(),
                value instanceof byte[]);
    }

    public void updateActivityInstanceData(Long activityInstanceId, String dataId, Object value, boolean isXml,
            boolean isBytes) {
        dao().updateActivityInstanceData(activityInstanceId, dataId, value, isXml, isBytes);
    }

    public List<Map<String, Object>> getActivityInstanceData(Long activityInstanceId,
            Map<String, XMLElement> elementsById) {
        return dao().getActivityInstanceData(activityInstanceId, elementsById);
    }

    public Object getActivityInstanceData(Long activityInstanceId, String dataId, boolean xml) {
        return dao().getActivityInstanceData(activityInstanceId, null, dataId, xml);
    }

    public Object getActivityInstanceData(Long activityInstanceId, int loopCounter, String dataId, boolean xml) {
        return dao().getActivityInstanceData(activityInstanceId, loopCounter, dataId, xml);
    }

    /**
     * Gets the data of the instances of an activity in a process instance, all iterations.
     *
     * @param processInstanceId the process instance id
     * @param activityId        the activity id
     */
    public List<Map<String, Object>> getActivityInstanceDataList(Long processInstanceId, String activityId) {
        return dao().getActivityInstanceDataList(processInstanceId, null, activityId);
    }

    public List<Object> getActivityInnerInstancesData(Long activityInstanceId, String dataId, boolean xml) {
        return dao().getActivityInnerInstancesData(activityInstanceId, dataId, xml);
    }

    /**
     * Puts the data inputs and outputs of an activity instance into the script engine by data
     * name; XML values become model elements of their structure.
     */
    public void setActivityDataVariables(ScriptEngine scriptEngine, Long activityInstanceId, FlowNode node) {
        // Outputs are added after inputs, so an output under the same key replaces the input.
        Map<String, XMLElement> elements = new LinkedHashMap<String, XMLElement>(BPMNModelUtils.getDataInputMap(node));
        elements.putAll(BPMNModelUtils.getDataOutputMap(node));
        for (Map<String, Object> data : dao().getActivityInstanceData(activityInstanceId, elements)) {
            Object value = data.get("data_value");
            // A value stored as XML is read from the XML column when the plain value is null.
            if (value == null) {
                value = data.get("data_xml_value");
            }
            scriptEngine.put((String) data.get("data_name"),
                    ProcessService.toScriptValue((XMLElement) data.get("data_element"), value));
        }
    }
}
