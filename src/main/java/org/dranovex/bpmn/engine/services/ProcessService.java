package org.dranovex.bpmn.engine.services;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.w3c.dom.Document;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElementsContainer;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.events.StartEvent;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.CallActivity;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.data.DataObject;
import org.dranovex.model.bpmn.elements.process.data.DataStore;
import org.dranovex.model.bpmn.elements.process.data.InputOutputSpecification;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.util.XMLModelUtils;

/**
 * Process service: starts, completes, stops and deletes process instances and keeps their data.
 * Process instances started together share one process global key; their data stores are kept
 * under that key.
 */
public class ProcessService {

    private ServiceManager serviceManager;

    public ProcessService(ServiceManager serviceManager) {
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

    /* Starting */

    /**
     * Starts the processes of a deployed definition under one new process global key: every
     * process that is executable and not called by a call activity of the definition.
     *
     * @param request the deployed definition: "id" (the runtime definition id), "def_name",
     *                "version", and the "owner" of the instances
     * @return the id of the first process instance, or null when nothing was started
     */
    public Long startProcesses(Map<String, Object> request) {
        Long definitionId = toLong(request.get("id"));
        Definitions definitions = serviceManager.getRepositoryService().getBPMNDefinition(definitionId);
        if (definitions == null) {
            return null;
        }
        Map<String, Object> definition = new HashMap<String, Object>();
        definition.put("id", definitionId);
        definition.put("def_name", request.get("def_name"));
        Long version = toLong(request.get("version"));
        // A missing version is stored as 0.
        definition.put("version", version == null ? 0 : version.intValue());
        String owner = (String) request.get("owner");
        // Each call gets a fresh key, so instances from separate starts never share data stores or
        // message targets.
        String globalKey = UUID.randomUUID().toString();
        String namespace = definitions.getTargetNamespace();

        List<BPMNProcess> processes = new ArrayList<BPMNProcess>();
        Set<String> calledElements = new HashSet<String>();
        for (XMLElement element : definitions.getRootElements().getXMLElements()) {
            if (element instanceof BPMNProcess) {
                processes.add((BPMNProcess) element);
                collectCalledElements((BPMNProcess) element, calledElements);
            } else if (element instanceof DataStore) {
                // Data stores are created before any instance, so they exist when the first script
                // reads them.
                dao().createGlobalProcessInstanceData(globalKey, (DataStore) element);
            }
        }

        // All instances exist before any of them runs, so messages between them find their target.
        Map<Long, BPMNProcess> instances = new LinkedHashMap<Long, BPMNProcess>();
        for (BPMNProcess process : processes) {
            // A process is skipped when its isExecutable value reads "false" (surrounding spaces
            // ignored) or when its id is the called element of some call activity. Such a process
            // is only started through its caller, by createProcessInstance and startProcess.
            if ("false".equals(process.get("isExecutable").toValue().trim())
                    || calledElements.contains(process.getId())) {
                continue;
            }
            Long processInstanceId = dao().createProcessInstance(process, definition, globalKey, namespace, owner);
            declareProcessData(processInstanceId, process);
            instances.put(processInstanceId, process);
        }

        // Any exception while starting aborts every open instance under this global key, including
        // instances that already started. The method then returns normally with the first id,
        // which now points to an aborted instance.
        try {
            for (Map.Entry<Long, BPMNProcess> entry : instances.entrySet()) {
                // The instance is marked running before its start events run, so that
                // stopProcesses, which selects "open" instances, can reach it if a later start
                // fails.
                dao().changeProcessInstanceState(entry.getKey(), "open.running");
                startProcess(globalKey, namespace, null, 0L, entry.getKey(), entry.getValue());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            stopProcesses(globalKey, "closed.aborted");
        }
        engine().fireViewEvent("instanceChange", null);
        // The LinkedHashMap keeps creation order, so this is the first instance created. It is
        // null when every process was skipped, even though data stores were already created under
        // the new key.
        return instances.isEmpty() ? null : instances.keySet().iterator().next();
    }

    /**
     * Descends into subprocesses but not into other called processes. The ids collected here are
     * compared with process ids.
     */
    private void collectCalledElements(FlowElementsContainer container, Set<String> calledElements) {
        for (XMLElement element : container.getFlowElementList()) {
            if (element instanceof CallActivity) {
                calledElements.add(((CallActivity) element).getCalledElement());
            } else if (element instanceof SubProcess) {
                collectCalledElements((SubProcess) element, calledElements);
            }
        }
    }

    /**
     * Creates the instance of a process called by a call activity and gives it the caller's
     * inputs (data name to value) in its data of those names.
     *
     * @param process        the called process
     * @param callerInstance the caller's process instance, with "calling_instance_id",
     *                       "called_element", "namespace" and "external" of the call
     * @param inputVars      the inputs
     * @return the new process instance id
     */
    public Long createProcessInstance(BPMNProcess process, Map<String, Object> callerInstance,
            Map<String, Object> inputVars) throws ScriptException, ParseException {
        Long processInstanceId = dao().createProcessInstance(process, callerInstance);
        for (ItemAwareElement element : declareProcessData(processInstanceId, process)) {
            // Inputs are matched by data name. Items with no matching input keep their declared
            // initial state.
            if (inputVars.containsKey(element.getName())) {
                Object value = inputVars.get(element.getName());
                // Bytes given to a non-complex item become a String in the platform default
                // charset.
                if (value instanceof byte[] && !element.isComplexData()) {
                    value = new String((byte[]) value);
                }
                dao().updateProcessInstanceData(processInstanceId, element.getId(), value, element.isComplexData(),
                        value instanceof byte[]);
            }
        }
        return processInstanceId;
    }

    /**
     * Declares the data items of a process instance: the data inputs and outputs of the process
     * and its data objects, those of subprocesses included.
     *
     * @return the declared elements
     */
    private List<ItemAwareElement> declareProcessData(Long processInstanceId, BPMNProcess process) {
        // Items are keyed by id, so a later element with an existing id replaces the earlier one.
        List<ItemAwareElement> elements = new ArrayList<ItemAwareElement>(getProcessDataElements(process).values());
        for (ItemAwareElement element : elements) {
            // Every item, including data objects inside subprocesses, is declared at process
            // level: subprocess instance 0, loop counter 0.
            dao().createProcessInstanceData(processInstanceId, 0L, 0, element);
        }
        return elements;
    }

    /**
     * The data items of a process by id: the data inputs and outputs of the process and the data
     * objects of the process and its subprocesses.
     */
    private Map<String, ItemAwareElement> getProcessDataElements(BPMNProcess process) {
        Map<String, ItemAwareElement> elements = new LinkedHashMap<String, ItemAwareElement>();
        // A null process yields an empty map, which lets setProcessDataVariables handle a node
        // with no parent process.
        if (process == null) {
            return elements;
        }
        InputOutputSpecification ioSpecification = (InputOutputSpecification) process.get("ioSpecification");
        for (XMLElement element : ioSpecification.getDataInputs().getXMLElements()) {
            elements.put(((ItemAwareElement) element).getId(), (ItemAwareElement) element);
        }
        for (XMLElement element : ioSpecification.getDataOutputs().getXMLElements()) {
            elements.put(((ItemAwareElement) element).getId(), (ItemAwareElement) element);
        }
        collectDataObjects(process, elements);
        return elements;
    }

    private void collectDataObjects(FlowElementsContainer container, Map<String, ItemAwareElement> elements) {
        for (XMLElement element : container.getFlowElementList()) {
            if (element instanceof DataObject) {
                elements.put(((DataObject) element).getId(), (DataObject) element);
            } else if (element instanceof SubProcess) {
                collectDataObjects((SubProcess) element, elements);
            }
        }
    }

    /**
     * Runs a process instance: its event subprocesses start waiting and its start events start.
     *
     * @param caller                   the call activity that called the process, or null
     * @param callerActivityInstanceId the instance of that call activity, 0 for none
     */
    public void startProcess(String globalKey, String namespace, CallActivity caller, Long callerActivityInstanceId,
            Long processInstanceId, BPMNProcess process) throws ScriptException, ParseException {
        engine().getLogger().logStartProcess(processInstanceId, process);
        highLightProcess(processInstanceId, true);
        EventProcessor.createEventSubProcesses(caller, process, globalKey, namespace, processInstanceId,
                callerActivityInstanceId == null ? 0L : callerActivityInstanceId);
        // Only start events directly in the process start here. Start events of subprocesses are
        // started by startSubProcess.
        for (XMLElement element : process.getFlowElementList()) {
            if (element instanceof StartEvent) {
                serviceManager.getActivityService().startActivity(processInstanceId, 0L, 0, null, (StartEvent) element);
            }
        }
    }

    /**
     * Starts the body of a subprocess instance at its start events. A subprocess without a start
     * event completes at once.
     */
    public void startSubProcess(Long processInstanceId, Long subProcessInstanceId, SubProcess subProcess)
            throws ScriptException, ParseException {
        engine().getLogger().logStartSubProcess(subProcessInstanceId, subProcess);
        boolean started = false;
        for (XMLElement element : subProcess.getFlowElementList()) {
            if (element instanceof StartEvent) {
                serviceManager.getActivityService().startActivity(processInstanceId, subProcessInstanceId, 0, null,
                        (StartEvent) element);
                started = true;
            }
        }
        // With no start event, the subprocess is completed at once with the outer instance and
        // loop counter stored for it, so its parent can continue.
        if (!started) {
            Map<String, Object> instance = dao().getActivityInstance(subProcessInstanceId);
            serviceManager.getActivityService().completeActivity(processInstanceId,
                    (Long) instance.get("outer_instance_id"), subProcessInstanceId, (Integer) instance.get("loopCounter"),
                    subProcess);
        }
    }

    /**
     * Completes a process instance whose work is done, and then the call activity that called
     * it, which gets the process data of its data outputs' names.
     */
    void completeProcess(Long processInstanceId, BPMNProcess process) throws ScriptException, ParseException {
        // A process already completed or stopped is left alone, so a second completion is a no-op.
        Map<String, Object> instance = dao().getProcessInstanceById(processInstanceId);
        String state = (String) instance.get("state");
        if (state == null || !state.startsWith("open")) {
            return;
        }
        // Only idle event subprocesses can still be open here.
        for (Map<String, Object> activity : dao().getActivityInstances(processInstanceId, "open")) {
            dao().changeActivityInstanceState((Long) activity.get("id"), "closed.terminated");
        }
        dao().changeProcessInstanceState(processInstanceId, "closed.completed");
        dropWaits((String) instance.get("global_key"), processInstanceId);
        engine().getLogger().logCompleteProcess(processInstanceId, process);
        highLightProcess(processInstanceId, false);
        engine().fireViewEvent("instanceChange", null);

        Long callingInstanceId = (Long) instance.get("calling_instance_id");
        // Null and 0 both mean the instance was not started by a call activity.
        if (callingInstanceId == null || callingInstanceId.longValue() == 0) {
            return;
        }
        Map<String, Object> callingInstance = dao().getActivityInstance(callingInstanceId);
        String callingState = (String) callingInstance.get("state");
        // If the caller was stopped meanwhile, outputs are not passed back and the caller is not
        // completed.
        if (callingState == null || !callingState.startsWith("open")) {
            return;
        }
        Long callerProcessInstanceId = (Long) callingInstance.get("process_instance_id");
        // The call activity belongs to the caller's definitions, so the caller's namespace is used
        // for the lookup, under the shared global key.
        Definitions definitions = serviceManager.getRepositoryService().getBPMNDefinitionByGlobalKey(
                (String) instance.get("global_key"),
                (String) dao().getProcessInstanceById(callerProcessInstanceId).get("namespace"));
        FlowElement callActivity = BPMNModelUtils.getFlowElement(definitions, (String) callingInstance.get("activity_id"));
        if (!(callActivity instanceof CallActivity)) {
            return;
        }
        Map<String, Object> outputs = new HashMap<String, Object>();
        for (Map<String, Object> data : dao().getProcessInstanceData(processInstanceId)) {
            Object value = data.get("data_value");
            // Outputs are matched by data name, not id. The plain value wins over the XML value,
            // and when two items share a name the last one read wins.
            outputs.put((String) data.get("data_name"), value != null ? value : data.get("data_xml_value"));
        }
        for (XMLElement element : BPMNModelUtils.getDataOutputMap((FlowNode) callActivity).values()) {
            ItemAwareElement output = (ItemAwareElement) element;
            Object value = outputs.get(output.getName());
            // A null output is skipped, so the caller's data item keeps whatever it held before.
            if (value != null) {
                // Text items get the bytes as a String in the platform default charset. Complex
                // items keep the bytes and are flagged as such.
                if (value instanceof byte[] && !output.isComplexData()) {
                    value = new String((byte[]) value);
                }
                dao().updateActivityInstanceData(callingInstanceId, output.getId(), value, output.isComplexData(),
                        value instanceof byte[]);
            }
        }
        // Completing the call activity resumes the caller using the outer instance and loop
        // counter stored on the activity instance.
        serviceManager.getActivityService().completeActivity(callerProcessInstanceId,
                (Long) callingInstance.get("outer_instance_id"), callingInstanceId,
                (Integer) callingInstance.get("loopCounter"), (FlowNode) callActivity);
    }

    /* Stopping and deleting */

    /**
     * Stops every open process instance of a global key.
     *
     * @param globalKey the process global key
     * @param state     the closing state, e.g. "closed.aborted"
     */
    public void stopProcesses(String globalKey, String state) {
        for (Map<String, Object> instance : dao().getProcessInstances(globalKey, "open")) {
            stopProcess((Long) instance.get("id"), state);
        }
    }

    /**
     * Stops a process instance: it and its open activities, work items and called processes get
     * the state, and its waits, endpoints and timers are dropped.
     */
    public void stopProcess(Long processInstanceId, String state) {
        // This shares its lock with deleteProcessInstance. Because the lock is reentrant, the
        // recursive stop of called instances below does not block itself.
        synchronized (serviceManager.getActivityService()) {
            Map<String, Object> instance = dao().getProcessInstanceById(processInstanceId);
            // For an unknown id, nothing changes and no view events fire.
            if (instance.isEmpty()) {
                return;
            }
            dao().changeProcessInstanceState(processInstanceId, state);
            for (Map<String, Object> activity : dao().getActivityInstances(processInstanceId, "open")) {
                Long activityInstanceId = (Long) activity.get("id");
                dao().changeActivityInstanceState(activityInstanceId, state);
                Map<String, Object> workItem = dao().getWorkItemByActivityInstance(activityInstanceId);
                if (!workItem.isEmpty() && ((String) workItem.get("state")).startsWith("open")) {
                    dao().changeWorkItemState((Long) workItem.get("id"), state);
                }
                Map<String, Object> called = dao().getProcessInstanceByCallingInstance(activityInstanceId);
                // Called processes get the same state, depth first. Their own called processes are
                // stopped in turn.
                if (!called.isEmpty() && ((String) called.get("state")).startsWith("open")) {
                    stopProcess((Long) called.get("id"), state);
                }
            }
            dropWaits((String) instance.get("global_key"), processInstanceId);
        }
        // View events fire after the lock is released.
        engine().fireViewEvent("instanceChange", null);
        engine().fireViewEvent("workItemChange", null);
    }

    private void dropWaits(String globalKey, Long processInstanceId) {
        dao().deleteWaitingNode(processInstanceId, null);
        dao().deleteWaitingEventNode(processInstanceId, null);
        dao().deleteEndPointsByInstance(processInstanceId);
        serviceManager.getSchedulerService().unscheduleTimerEvents(globalKey, processInstanceId, null);
    }

    /**
     * Deletes a process instance with its activities, data, work items, waits, endpoints and
     * timers, and the instances it called.
     */
    public void deleteProcessInstance(Long processInstanceId) {
        // Runs under the same lock as stopProcess.
        synchronized (serviceManager.getActivityService()) {
            Map<String, Object> instance = dao().getProcessInstanceById(processInstanceId);
            // Activities in every state are covered, not only open ones. Instances called by an
            // activity are deleted before the activity itself.
            for (Long activityInstanceId : dao().getActivityInstanceIds(processInstanceId, null)) {
                Map<String, Object> called = dao().getProcessInstanceByCallingInstance(activityInstanceId);
                if (!called.isEmpty()) {
                    deleteProcessInstance((Long) called.get("id"));
                }
                dao().deleteActivityInstanceData(activityInstanceId);
                dao().deleteActivityInstance(activityInstanceId);
            }
            dao().deleteProcessInstanceData(processInstanceId);
            for (Map<String, Object> workItem : dao().getWorkList(processInstanceId, null)) {
                dao().deleteWorkItem((Long) workItem.get("id"));
            }
            dropWaits((String) instance.get("global_key"), processInstanceId);
            // The instance row goes last, after everything that refers to it.
            dao().deleteProcessInstance(processInstanceId);
        }
        engine().fireViewEvent("instanceChange", null);
        engine().fireViewEvent("workItemChange", null);
    }

    /**
     * Sends a UI event to highlight a process instance, or to clear the highlight.
     */
    public void highLightProcess(Long processInstanceId, boolean on) {
        Map<String, Object> event = new HashMap<String, Object>();
        event.put("process_instance_id", processInstanceId);
        event.put("on", on);
        engine().fireViewEvent("highLightProcess", event);
    }

    /* Instances */

    public String getProcessGlobalKey(Long processInstanceId) {
        return dao().getProcessGlobalKey(processInstanceId);
    }

    public Map<String, Object> getProcessInstanceById(Long processInstanceId) {
        return dao().getProcessInstanceById(processInstanceId);
    }

    /**
     * Gets the first instance of a process under a global key.
     *
     * @param processId the process id
     * @param namespace the namespace of the process's definitions
     * @param globalKey the process global key
     */
    public Map<String, Object> getProcessInstance(String processId, String namespace, String globalKey) {
        return dao().getProcessInstance(processId, namespace, globalKey);
    }

    /**
     * Lists process instances.
     *
     * @param state a state prefix, e.g. "open"; null for all
     */
    public List<Map<String, Object>> getProcessInstanceList(String state) {
        return dao().getProcessInstanceList(state);
    }

    /**
     * Lists the process instances of a global key.
     *
     * @param globalKey the process global key
     * @param state     a state prefix; null for all
     */
    public List<Map<String, Object>> getProcessInstances(String globalKey, String state) {
        return dao().getProcessInstances(globalKey, state);
    }

    /* Data */

    public List<Map<String, Object>> getProcessInstanceData(Long processInstanceId) {
        return dao().getProcessInstanceData(processInstanceId);
    }

    public Object getProcessInstanceData(Long processInstanceId, String dataId, boolean xml) {
        return dao().getProcessInstanceData(processInstanceId, null, null, dataId, xml);
    }

    public Object getProcessInstanceData(Long processInstanceId, Long subProcessInstanceId, int loopCounter,
            String dataId, boolean xml) {
        return dao().getProcessInstanceData(processInstanceId, subProcessInstanceId, loopCounter, dataId, xml);
    }

    public List<Object> getSubProcessInstancesData(Long processInstanceId, Long subProcessInstanceId, String dataId,
            boolean xml) {
        return dao().getSubProcessInstancesData(processInstanceId, subProcessInstanceId, dataId, xml);
    }

    public void updateProcessInstanceData(Long processInstanceId, String dataId, Object value, boolean isXml,
            boolean isBytes) {
        dao().updateProcessInstanceData(processInstanceId, dataId, value, isXml, isBytes);
    }

    /**
     * Lists the data stores of a global key.
     *
     * @param globalKey the process global key
     */
    public List<Map<String, Object>> getGlobalProcessInstanceData(String globalKey) {
        return dao().getGlobalProcessInstanceData(globalKey);
    }

    public Object getGlobalProcessInstanceData(String globalKey, String name, boolean xml) {
        return dao().getGlobalProcessInstanceData(globalKey, name, xml);
    }

    public void updateGlobalProcessInstanceData(String globalKey, String name, Object value, boolean isXml,
            boolean isBytes) {
        dao().updateGlobalProcessInstanceData(globalKey, name, value, isXml, isBytes);
    }

    /**
     * Deletes the data stores of a global key.
     *
     * @param globalKey the process global key
     */
    public void deleteGlobalProcessInstanceData(String globalKey) {
        dao().deleteGlobalProcessInstanceData(globalKey);
    }

    /**
     * Puts the data of a process instance into the script engine by data name: the data objects
     * and data inputs/outputs of the node's process and the data stores of the global key. XML
     * values become model elements of their structure.
     */
    public void setProcessDataVariables(ScriptEngine scriptEngine, Long processInstanceId, FlowNode node) {
        Map<String, XMLElement> elements = new LinkedHashMap<String, XMLElement>(
                getProcessDataElements(BPMNModelUtils.getParentProcess(node)));
        // Only stored data whose item is declared in the node's parent process is read.
        for (Map<String, Object> data : dao().getProcessInstanceData(elements, processInstanceId)) {
            putVariable(scriptEngine, data);
        }
        Definitions definitions = BPMNModelUtils.getDefinitions(node);
        // Without definitions, only process data is visible to scripts.
        if (definitions == null) {
            return;
        }
        Map<String, XMLElement> stores = new HashMap<String, XMLElement>();
        for (XMLElement element : definitions.getRootElements().getXMLElements()) {
            if (element instanceof DataStore) {
                stores.put(((DataStore) element).getId(), element);
            }
        }
        // Data stores are put after process data, so a store whose name matches a process data
        // name replaces that variable in the engine.
        for (Map<String, Object> data : dao().getGlobalProcessInstanceData(getProcessGlobalKey(processInstanceId))) {
            // Stores are matched by id to attach their element. A row with no matching store gets
            // null and is put as plain text.
            data.put("data_element", stores.get(data.get("data_id")));
            putVariable(scriptEngine, data);
        }
    }

    private void putVariable(ScriptEngine scriptEngine, Map<String, Object> data) {
        Object value = data.get("data_value");
        if (value == null) {
            // The plain value is preferred; the XML value is used only when no plain value is
            // stored.
            value = data.get("data_xml_value");
        }
        scriptEngine.put((String) data.get("data_name"), toScriptValue((XMLElement) data.get("data_element"), value));
    }

    /**
     * The script value of a data item: for an item with a structure, a model element of that
     * structure filled from the stored XML (empty when nothing is stored); otherwise the stored
     * text.
     */
    static Object toScriptValue(XMLElement element, Object value) {
        XMLComplexElement structure = element instanceof ItemAwareElement ? ((ItemAwareElement) element).getStructure()
                : null;
        // An item with a structure is always a model element: one built from the schema when
        // nothing is stored, or the same element filled from stored bytes.
        if (structure != null && (value == null || value instanceof byte[])) {
            XMLComplexElement xmlElement = XMLModelUtils.generateXmlFromSchema(structure, true, "m");
            if (value != null) {
                Document doc = XMLModelUtils.parseXml(new ByteArrayInputStream((byte[]) value));
                // If parsing fails, the schema-built element is returned unfilled.
                if (doc != null) {
                    new XMLModelCodec().decode(doc.getDocumentElement(), xmlElement);
                }
            }
            return xmlElement;
        }
        // Bytes with no structure become a String in the platform default charset.
        if (value instanceof byte[]) {
            return new String((byte[]) value);
        }
        return value;
    }

    private static Long toLong(Object value) {
        // Numbers are truncated to long; for example, 2.9 becomes 2.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value != null && !value.toString().trim().isEmpty()) {
            // Text is trimmed first, so " 12 " gives 12. Non-numeric text throws
            // NumberFormatException.
            return Long.valueOf(value.toString().trim());
        }
        // Null and blank input both give null.
        return null;
    }
}
