/*
 * Runs one flow node of a live BPMN process instance according to its kind and reports whether the
 * engine may move on past it. The public execute method loads the instance record and global key,
 * then branches. Subprocesses and call activities start nested instances. Parallel and inclusive
 * gateways join branches through stored waiting-node rows. User and receive tasks hold the token.
 * Script tasks run in the engine's script engine. Service and send tasks call a web service
 * through executeWebServiceTask and send SOAP faults to matching error boundary events. This class
 * keeps no state; everything lives in engine services reached through BPMEngine.getEngine().
 */
package org.dranovex.bpmn.engine.services;

import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.utils.Utils;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.collaboration.MessageFlow;
import org.dranovex.model.bpmn.elements.core.common.BPMNError;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.common.Message;
import org.dranovex.model.bpmn.elements.core.common.SequenceFlow;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.core.service.Operation;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.events.CatchEvent;
import org.dranovex.model.bpmn.elements.events.ErrorEventDefinition;
import org.dranovex.model.bpmn.elements.events.ThrowEvent;
import org.dranovex.model.bpmn.elements.gateways.EventBasedGateway;
import org.dranovex.model.bpmn.elements.gateways.InclusiveGateway;
import org.dranovex.model.bpmn.elements.gateways.ParallelGateway;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.GlobalTask;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.BusinessRuleTask;
import org.dranovex.model.bpmn.elements.process.activities.CallActivity;
import org.dranovex.model.bpmn.elements.process.activities.GlobalScriptTask;
import org.dranovex.model.bpmn.elements.process.activities.ReceiveTask;
import org.dranovex.model.bpmn.elements.process.activities.ScriptTask;
import org.dranovex.model.bpmn.elements.process.activities.SendTask;
import org.dranovex.model.bpmn.elements.process.activities.ServiceTask;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.activities.Task;
import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.bpmn.elements.process.humaninteraction.UserTask;
import org.dranovex.model.util.XMLModelUtils;
import org.dranovex.ws.WSUtils;

/**
 * The executor to run activities.
 *
 */
public class ActivityExecutor {

    /**
     * Runs the activity.
     *
     * @param processInstanceId   the process instance id
     * @param outerInstanceId     the outer instance id
     * @param activityInstanceId  the activity instance id
     * @param sourceFlow          the incoming sequence flow
     * @param flowNode            the flow node
     * @param loopCounter         the loop index
     * @return the boolean
     * @throws ScriptException the script exception
     * @throws ParseException the parse exception
     */
    public static boolean execute(Long processInstanceId, Long outerInstanceId, Long activityInstanceId,
                                  SequenceFlow sourceFlow, FlowNode flowNode, int loopCounter) throws ScriptException, ParseException {
        // Starts true, so node kinds with no branch below, an EventBasedGateway, script tasks and
        // business rule tasks let the caller go on; only the branches that must wait set it to
        // false or return false.
        boolean continuable = true;

        String processGlobalKey = BPMEngine.getEngine().getProcessService().getProcessGlobalKey(processInstanceId);
        Map processInstance = BPMEngine.getEngine().getProcessService().getProcessInstanceById(processInstanceId);
        // The enclosing process is used only for its id, by the user-task and receive-task
        // branches.
        BPMNProcess process = BPMNModelUtils.getParentProcess(flowNode);

        if (flowNode instanceof SubProcess) {
            SubProcess subProcess = (SubProcess) flowNode;
            String namespace = (String) processInstance.get("namespace");

            // Boundary events on the subprocess are registered first; the result of
            // createEventSubProcesses then decides both whether the nested flow is started and
            // what execute returns.
            EventProcessor.processBoundaryEvents(subProcess, processGlobalKey, namespace, processInstanceId, outerInstanceId, activityInstanceId);
            continuable = EventProcessor.createEventSubProcesses(null, subProcess, processGlobalKey, namespace, processInstanceId, activityInstanceId);

            // A false result starts the subprocess body and is returned unchanged, so the caller
            // does not move past the subprocess node in this call.
            if (!continuable) {
                BPMEngine.getEngine().getProcessService().startSubProcess(processInstanceId, activityInstanceId, (SubProcess) flowNode);
            }
        } else if (flowNode instanceof CallActivity) {
            CallActivity callActivity = (CallActivity) flowNode;
            Definitions definitions = BPMNModelUtils.getDefinitions(callActivity);
            // The namespace starts as the target namespace of the model that holds the call
            // activity and changes only when the called element resolves through an imported
            // model.
            String namespace = definitions.getTargetNamespace();

            EventProcessor.processBoundaryEvents(callActivity, processGlobalKey, namespace, processInstanceId, outerInstanceId, activityInstanceId);

            BPMNProcess callableProcess = null;
            int external = 0;
            String calledElement = callActivity.getCalledElement();
            // calledElement must not be null. A value such as "lib:Billing" is split into prefix
            // "lib", used to find an imported model, and local name "Billing", looked up as a
            // process in that model. When the prefix names no import, the full string, prefix
            // included, is tried against the local definitions below.
            int pos = calledElement.indexOf(":");
            if (pos != -1) {
                Definitions importedDefinitions = definitions.getImportedBPMNModel(calledElement.substring(0, pos));
                if (importedDefinitions != null) {
                    namespace = importedDefinitions.getTargetNamespace();
                    callableProcess = importedDefinitions.getProcess(calledElement.substring(pos + 1));
                    // The external flag of 1 marks the called process as coming from an imported
                    // model and is stored on the instance record below.
                    external = 1;
                }
            }

            if (callableProcess == null) {
                callableProcess = definitions.getProcess(calledElement);
            }

            if (callableProcess != null) {
                // These four entries are put on the instance map returned by
                // getProcessInstanceById, and that map is passed to createProcessInstance as the
                // parent record of the new instance.
                processInstance.put("calling_instance_id", activityInstanceId);
                processInstance.put("called_element", calledElement);
                processInstance.put("namespace", namespace);
                processInstance.put("external", external);

                Map inputVars = new HashMap();
                // Each input row gives data_name and data_value, with data_xml_value used when
                // data_value is null. Rows with the same name overwrite earlier ones in inputVars.
                List list = BPMEngine.getEngine().getActivityService().getActivityInstanceData(activityInstanceId, BPMNModelUtils.getDataInputMap((Activity) flowNode));
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    Map item = (Map) it.next();
                    String varName = (String) item.get("data_name");
                    Object varValue = item.get("data_value");
                    if (varValue == null) {
                        varValue = item.get("data_xml_value");
                    }
                    inputVars.put(varName, varValue);
                }

                Long newProcessInstanceId = BPMEngine.getEngine().getProcessService().createProcessInstance(callableProcess, processInstance, inputVars);
                BPMEngine.getEngine().getProcessService().startProcess(processGlobalKey, namespace, callActivity, activityInstanceId, newProcessInstanceId, callableProcess);
                BPMEngine.getEngine().fireViewEvent("instanceChange", null);
                // The call activity waits for the called process, so false is returned even though
                // the child instance has already been started.
                continuable = false;
            } else {
                // If no process matches, the same name is tried as a global task. Only a
                // GlobalScriptTask with a non-empty script is run, in the call activity's own data
                // scope. Other global tasks do nothing. In both cases continuable stays true.
                GlobalTask globalTask = BPMNModelUtils.getDefinitions(flowNode).getGlobalTask(calledElement);
                if ((globalTask != null) && (globalTask instanceof GlobalScriptTask)) {
                    GlobalScriptTask gst = (GlobalScriptTask) globalTask;
                    if (!gst.getScript().isEmpty()) {
                        executeGlobalScriptTask(processInstanceId, activityInstanceId, (CallActivity) flowNode, gst);
                    }
                }
            }
        } else if (flowNode instanceof ParallelGateway) {
            List<SequenceFlow> flows = flowNode.getIncomingSequenceFlows();

            // A join is needed only with more than one incoming flow; with one, the token passes
            // straight through. Each incoming flow has a waiting-node row keyed by gateway id and
            // source node. A missing row is created and marked completed only for the flow that
            // just arrived. An existing row for the arriving flow is marked completed. sourceFlow
            // is compared by reference, so it must be the same object as in
            // getIncomingSequenceFlows.
            if (flows.size() > 1) {
                Iterator it = flows.iterator();
                while (it.hasNext()) {
                    SequenceFlow flow = (SequenceFlow) it.next();
                    Map waitingNode = BPMEngine.getEngine().getActivityService().getWaitingNode(processInstanceId, flowNode.getId(), flow.getSourceRef());
                    if (waitingNode.isEmpty()) {
                        BPMEngine.getEngine().getActivityService().createWaitingNode(processInstanceId, flowNode, flow.getSourceFlowNode(), flow == sourceFlow);
                    } else if (flow == sourceFlow) {
                        BPMEngine.getEngine().getActivityService().setWaitingState((Long) waitingNode.get("id"), true);
                    }
                }

                // Example with incoming flows A, B and C. An arrival on A leaves B and C pending
                // and returns false. B then leaves C pending and returns false. C completes every
                // row, so the rows are deleted and true is returned.
                boolean synchronizable = true;
                List waitingNodeList = BPMEngine.getEngine().getActivityService().getWaitingNodeList(processInstanceId, flowNode.getId());

                Iterator iterator = waitingNodeList.iterator();
                while (iterator.hasNext()) {
                    Map item = (Map) iterator.next();
                    if (((Integer) item.get("completed")).intValue() == 0) {
                        synchronizable = false;
                        break;
                    }
                }

                if (synchronizable) {
                    // Deleting the rows resets the join, so the next arrival at this gateway finds
                    // no rows and builds a fresh set.
                    BPMEngine.getEngine().getActivityService().deleteWaitingNode(processInstanceId, flowNode.getId());
                }

                continuable = synchronizable;
            }
        } else if (flowNode instanceof InclusiveGateway) {
            List<SequenceFlow> flows = flowNode.getIncomingSequenceFlows();

            if (flows.size() > 1) {
                Iterator it = flows.iterator();
                while (it.hasNext()) {
                    SequenceFlow flow = (SequenceFlow) it.next();
                    Map waitingNode = BPMEngine.getEngine().getActivityService().getWaitingNode(processInstanceId, flowNode.getId(), flow.getSourceRef());
                    // Unlike the parallel join, an arrival on a flow for which hasActiveLoopNode
                    // is true is recorded as not completed, so the gateway keeps waiting for that
                    // flow to arrive again.
                    boolean loopFlow = BPMEngine.getEngine().getActivityService().hasActiveLoopNode(processInstanceId, flow);
                    if (waitingNode.isEmpty()) {
                        BPMEngine.getEngine().getActivityService().createWaitingNode(processInstanceId, flowNode, flow.getSourceFlowNode(), (flow == sourceFlow) && !loopFlow);
                    } else if (flow == sourceFlow) {
                        BPMEngine.getEngine().getActivityService().setWaitingState((Long) waitingNode.get("id"), !loopFlow);
                    }
                }

                boolean synchronizable = true;
                List waitingNodeList = BPMEngine.getEngine().getActivityService().getWaitingNodeList(processInstanceId, flowNode.getId());

                Iterator iterator = waitingNodeList.iterator();
                while (iterator.hasNext()) {
                    Map item = (Map) iterator.next();
                    // The completed column is cast to Integer, so the waiting-node rows must carry
                    // it as an Integer; any value of 0 blocks the join.
                    if (((Integer) item.get("completed")).intValue() == 0) {
                        synchronizable = false;
                        break;
                    }
                }

                if (synchronizable) {
                    BPMEngine.getEngine().getActivityService().deleteWaitingNode(processInstanceId, flowNode.getId());
                }

                continuable = synchronizable;
            }
        } else if (flowNode instanceof UserTask) {
            UserTask userTask = (UserTask) flowNode;

            // The work item takes the namespace and external flag stored on the instance record,
            // and the loop counter, so each loop pass of a multi-instance task gets its own item.
            BPMEngine.getEngine().getWorklistService().createWorkItem(processGlobalKey, process.getId(), (String) processInstance.get("namespace"), processInstanceId, outerInstanceId, activityInstanceId, (Integer) processInstance.get("external"), loopCounter, userTask);
            BPMEngine.getEngine().fireViewEvent("workItemChange", null);
            // Boundary events are registered after the work item exists. continuable is false, so
            // the token stays at the task until the work item is handled elsewhere.
            EventProcessor.processBoundaryEvents(userTask, processGlobalKey, (String) processInstance.get("namespace"), processInstanceId, outerInstanceId, activityInstanceId);
            continuable = false;
        } else if (flowNode instanceof ScriptTask) {
            ScriptTask scriptTask = (ScriptTask) flowNode;

            // The script runs synchronously. A ScriptException propagates out of execute;
            // otherwise continuable stays true and flow moves on.
            executeScriptTask(processInstanceId, activityInstanceId, scriptTask);
        } else if (flowNode instanceof ServiceTask) {
            ServiceTask serviceTask = (ServiceTask) flowNode;
            Operation operation = serviceTask.getOperation();

            // A service task with no operation, or a call that returns no response, does nothing
            // more and lets flow continue.
            if (operation != null) {
                SOAPMessage responseMessage = executeWebServiceTask(activityInstanceId, loopCounter, serviceTask, operation);

                if (responseMessage != null) {
                    SOAPBody soapBody = Utils.getSOAPBody(responseMessage);
                    if (soapBody != null) {
                        // A fault aborts the task as closed.aborted before any handler is looked
                        // for.
                        if (soapBody.hasFault()) {
                            BPMEngine.getEngine().getActivityService().abortActivity(processInstanceId, activityInstanceId, flowNode, "closed.aborted");
                            SOAPFault soapFault = soapBody.getFault();
                            // The fault detail element must be present, since its local name is
                            // read below for every error boundary event.
                            Node soapFaultDetail = Utils.getSOAPFaultDetail(soapFault);

                            Set<BoundaryEvent> boundaryEvents = serviceTask.getBoundaryEvents();
                            Iterator it = boundaryEvents.iterator();
                            while (it.hasNext()) {
                                BoundaryEvent event = (BoundaryEvent) it.next();
                                List eventDefinitions = event.getAllEventDefinitionList();
                                Iterator iterator = eventDefinitions.iterator();
                                while (iterator.hasNext()) {
                                    XMLElement eventDefinition = (XMLElement) iterator.next();
                                    if ((eventDefinition instanceof ErrorEventDefinition)) {
                                        BPMNError error = ((ErrorEventDefinition) eventDefinition).getError();
                                        String errorStructureRef = error.getErrorStructureRef();
                                        // Only the local part of errorStructureRef is compared.
                                        // For example, "tns:InvalidOrder" becomes "InvalidOrder"
                                        // and matches a fault detail element named InvalidOrder in
                                        // any namespace. When several events match, the first in
                                        // the iteration order of the returned Set is started.
                                        int pos = errorStructureRef.indexOf(":");
                                        if (pos != -1) {
                                            errorStructureRef = errorStructureRef.substring(pos + 1);
                                        }
                                        if (soapFaultDetail.getLocalName().equals(errorStructureRef)) {
                                            DataOutput dataOutput = event.getDataOutputByItemRef(error.getStructureRef());
                                            // The boundary event is set running, given the fault
                                            // detail XML as its output if it declares one, then started, in that
                                            // order, so its data is in place before it runs.
                                            Long boundaryActivityInstanceId = BPMEngine.getEngine().getActivityService().changeActivityInstanceState(processInstanceId, outerInstanceId, event, loopCounter, "open.running", null);
                                            if (dataOutput != null) {
                                                BPMEngine.getEngine().getActivityService().updateActivityInstanceData(boundaryActivityInstanceId, dataOutput.getId(), XMLModelUtils.getXml(soapFaultDetail), dataOutput.isComplexData(), false);
                                            }
                                            BPMEngine.getEngine().getActivityService().startActivity(processInstanceId, outerInstanceId, loopCounter, null, event);
                                            return false;
                                        }
                                    }
                                }
                            }
                            // A fault with no matching error boundary event still returns false,
                            // so normal flow never continues after a fault.
                            return false;
                        } else if (operation.getOutMessage() != null) {
                            DataOutput dataOutput = serviceTask.getDataOutputByItemRef(operation.getOutMessage().getItemRef());
                            if (dataOutput != null) {
                                // On success, the first child node of the SOAP body is saved as
                                // XML into the data output whose item ref matches the operation's
                                // out message; with no such output, the reply is dropped.
                                BPMEngine.getEngine().getActivityService().updateActivityInstanceData(activityInstanceId, dataOutput.getId(), XMLModelUtils.getXml(soapBody.getFirstChild()), dataOutput.isComplexData(), false);
                            }
                        }
                    }
                }
            }
        } else if (flowNode instanceof SendTask) {
            SendTask sendTask = (SendTask) flowNode;

            Operation operation = sendTask.getOperation();

            if (operation != null) {
                SOAPMessage responseMessage = executeWebServiceTask(activityInstanceId, loopCounter, sendTask, operation);
                if (responseMessage != null) {
                    SOAPBody soapBody = Utils.getSOAPBody(responseMessage);
                    if ((soapBody != null) && (soapBody.hasFault())) {
                            BPMEngine.getEngine().getActivityService().abortActivity(processInstanceId, activityInstanceId, flowNode, "closed.aborted");
                        SOAPFault soapFault = soapBody.getFault();
                        Node soapFaultDetail = Utils.getSOAPFaultDetail(soapFault);
                        // A detail element named faultstring is treated as plain text: its child
                        // content becomes the error value. Any other detail element is kept as
                        // serialized XML.
                        boolean isFaultStr = soapFaultDetail.getLocalName().equals("faultstring");
                        String err = "";
                        if (isFaultStr) {
                            err = XMLModelUtils.getChildNodesContent(soapFaultDetail);
                        } else {
                            err = XMLModelUtils.getXml(soapFaultDetail);
                        }

                        Set<BoundaryEvent> boundaryEvents = sendTask.getBoundaryEvents();
                        Iterator it = boundaryEvents.iterator();
                        while (it.hasNext()) {
                            BoundaryEvent event = (BoundaryEvent) it.next();
                            List eventDefinitions = event.getAllEventDefinitionList();
                            Iterator iterator = eventDefinitions.iterator();
                            while (iterator.hasNext()) {
                                XMLElement eventDefinition = (XMLElement) iterator.next();
                                if ((eventDefinition instanceof ErrorEventDefinition)) {
                                    BPMNError error = ((ErrorEventDefinition) eventDefinition).getError();
                                    String errorStructureRef = error.getErrorStructureRef();
                                    int pos = errorStructureRef.indexOf(":");
                                    if (pos != -1) {
                                        errorStructureRef = errorStructureRef.substring(pos + 1);
                                    }
                                    // A faultstring fault matches only an error whose structure
                                    // ref has local part "string", for example "xsd:string". Any
                                    // other fault matches by detail element name as in the service
                                    // task branch.
                                    if (isFaultStr ? errorStructureRef.equals("string") : soapFaultDetail.getLocalName().equals(errorStructureRef)) {
                                        DataOutput dataOutput = event.getDataOutputByItemRef(error.getStructureRef());
                                        Long boundaryActivityInstanceId = BPMEngine.getEngine().getActivityService().changeActivityInstanceState(processInstanceId, outerInstanceId, event, loopCounter, "open.running", null);
                                        if (dataOutput != null) {
                                            // The complex-data flag is !isFaultStr, so text from a
                                            // faultstring is stored as simple data and XML detail
                                            // as complex data.
                                            BPMEngine.getEngine().getActivityService().updateActivityInstanceData(boundaryActivityInstanceId, dataOutput.getId(), err, !isFaultStr, false);
                                        }
                                        BPMEngine.getEngine().getActivityService().startActivity(processInstanceId, outerInstanceId, loopCounter, null, event);
                                        continuable = false;
                                        return continuable;
                                    }
                                }
                            }
                        }
                        return false;
                    }
                }
            }

            // Reached when there is no operation, no response, or a response without fault. The
            // message payload is read once from the data input whose item ref matches the message.
            // It is then passed to every message-flow target that is a FlowNode; other targets are
            // skipped.
            Message message = sendTask.getMessage();
            if (message != null) {
                DataInput dataInput = sendTask.getDataInputByItemRef(message.getItemRef());
                if (dataInput != null) {
                    Object messageContent = BPMEngine.getEngine().getActivityService().getActivityInstanceData(activityInstanceId, dataInput.getId(), dataInput.isComplexData());
                    for (MessageFlow messageFlow : sendTask.getOutgoingMessageFlows()) {
                        XMLElement targetElement = messageFlow.getTargetElement();
                        if ((targetElement instanceof FlowNode)) {
                            BPMEngine.getEngine().getActivityService().messageStartActivity(processInstanceId, (FlowNode) targetElement, messageContent);
                        }
                    }
                }
            }
        } else if (flowNode instanceof ReceiveTask) {
            ReceiveTask receiveTask = (ReceiveTask) flowNode;
            List messageFlows = receiveTask.getIncomingMessageFlows();
            // An endpoint is registered only when no message flows lead into the task. With
            // message flows, the task depends on a sender such as the SendTask branch above, which
            // calls messageStartActivity on its targets. Either way, the token waits here.
            if (messageFlows.isEmpty()) {
                BPMEngine.getEngine().getEndPointService().registerEndPoint(processGlobalKey, process.getId(), processInstanceId, activityInstanceId, flowNode);
            }
            continuable = false;
        } else if (flowNode instanceof BusinessRuleTask) {
            BusinessRuleTask businessRuleTask = (BusinessRuleTask) flowNode;
            RulesService rulesService = BPMEngine.getEngine().getRulesService();
            // When the rules service is unavailable, the task is skipped and flow continues.
            if (rulesService.isAvailable()) {
                Map results = rulesService.executeBusinessRuleTask(activityInstanceId, businessRuleTask);
                Iterator it = results.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pairs = (Map.Entry) it.next();
                    // Each result is matched to a data output by name; results whose names match
                    // no output are ignored.
                    DataOutput dataOutput = businessRuleTask.getDataOutputByName((String) pairs.getKey());
                    if (dataOutput != null) {
                        BPMEngine.getEngine().getActivityService().updateActivityInstanceData(activityInstanceId, dataOutput.getId(), pairs.getValue(), dataOutput.isComplexData(), true);
                    }
                }
            }
        } else if (!(flowNode instanceof EventBasedGateway)) {
            // CatchEvent is tested before ThrowEvent, and each processor's return value decides
            // continuation. Nodes that match neither keep continuable true.
            if ((flowNode instanceof CatchEvent)) {
                continuable = EventProcessor.processCatchEvent((CatchEvent) flowNode, processGlobalKey, (String) processInstance.get("namespace"), processInstanceId, outerInstanceId, activityInstanceId);
            } else if ((flowNode instanceof ThrowEvent)) {
                continuable = EventProcessor.processThrowEvent((ThrowEvent) flowNode, processGlobalKey, processInstanceId, outerInstanceId, activityInstanceId, loopCounter);
            }
        }

        return continuable;
    }

    /**
     * Execute a global script task.
     *
     * @param processInstanceId  the process instance id
     * @param activityInstanceId the activity instance id
     * @param callActivity       the call activity
     * @param globalScriptTask   the global script task to execute
     * @throws ScriptException the script exception
     */
    private static void executeGlobalScriptTask(Long processInstanceId, Long activityInstanceId, CallActivity callActivity, GlobalScriptTask globalScriptTask) throws ScriptException {
        String script = globalScriptTask.getScript();
        if (script.isEmpty()) {
            return;
        }

        ScriptEngine scriptEngine = BPMEngine.getEngine().getScriptEngine();

        // The call activity's instance data is bound into the script engine as variables before
        // the script runs, so the script reads and writes them by data name.
        BPMEngine.getEngine().getActivityService().setActivityDataVariables(scriptEngine, activityInstanceId, callActivity);

        try {
            scriptEngine.eval(script);
        } catch (ScriptException ex) {
            // The trace is printed and the exception rethrown, so no output data is written when
            // the script fails.
            ex.printStackTrace();
            throw ex;
        }

        List list = BPMEngine.getEngine().getActivityService().getActivityInstanceData(activityInstanceId, BPMNModelUtils.getDataOutputMap(callActivity));

        Iterator it = list.iterator();
        while (it.hasNext()) {
            Map item = (Map) it.next();
            boolean isComplexData = false;
            String varName = (String) item.get("data_name");
            // Each data output row's data_name is read back from the engine. A null value is
            // skipped, so that output keeps whatever it held.
            Object varValue = scriptEngine.get(varName);
            if (varValue != null) {
                // Model elements are encoded into a new DOM document and stored as serialized XML
                // bytes flagged as complex. Any other value is stored as returned by the engine.
                if ((varValue instanceof XMLComplexElement)) {
                    isComplexData = true;
                    Document doc = XMLModelUtils.createDocument();
                    XMLModelCodec xmlModelCodec = new XMLModelCodec();
                    xmlModelCodec.encode(doc, (XMLComplexElement) varValue);
                    varValue = XMLModelUtils.getXml(doc).getBytes();
                }
                BPMEngine.getEngine().getActivityService().updateActivityInstanceData(activityInstanceId, (String) item.get("data_id"), varValue, isComplexData, true);
            }
        }
    }

    /**
     * Execute a script task.
     *
     * @param processInstanceId  the process instance id
     * @param activityInstanceId the activity instance id
     * @param scriptTask         the script task to execute
     * @throws ScriptException the script exception
     */
    private static void executeScriptTask(Long processInstanceId, Long activityInstanceId, ScriptTask scriptTask) throws ScriptException {
        String script = scriptTask.getScript();
        if (script.isEmpty()) {
            return;
        }

        ScriptEngine scriptEngine = BPMEngine.getEngine().getScriptEngine();

        // Variables come from the script task's own activity instance data, so the script sees
        // only this activity's inputs.
        BPMEngine.getEngine().getActivityService().setActivityDataVariables(scriptEngine, activityInstanceId, scriptTask);

        try {
            scriptEngine.eval(script);
        } catch (ScriptException ex) {
            ex.printStackTrace();
            throw ex;
        }

        // Outputs are written back in the same way as in executeGlobalScriptTask, with model
        // elements encoded to XML bytes.
        List list = BPMEngine.getEngine().getActivityService().getActivityInstanceData(activityInstanceId, BPMNModelUtils.getDataOutputMap(scriptTask));

        Iterator it = list.iterator();
        while (it.hasNext()) {
            Map item = (Map) it.next();
            boolean isComplexData = false;
            String varName = (String) item.get("data_name");
            Object varValue = scriptEngine.get(varName);
            if (varValue != null) {
                if ((varValue instanceof XMLComplexElement)) {
                    isComplexData = true;
                    Document doc = XMLModelUtils.createDocument();
                    XMLModelCodec xmlModelCodec = new XMLModelCodec();
                    xmlModelCodec.encode(doc, (XMLComplexElement) varValue);
                    varValue = XMLModelUtils.getXml(doc).getBytes();
                }
                BPMEngine.getEngine().getActivityService().updateActivityInstanceData(activityInstanceId, (String) item.get("data_id"), varValue, isComplexData, true);
            }
        }
    }

    /**
     * Execute a web service task
     *
     * @param activityInstanceId the activity instance id
     * @param loopCounter        the loop counter
     * @param flowNode           the flow node
     * @param operation          the operation to execute
     * @return SOAPMessage the response soap message (return null if not a request-response)
     */
    public static SOAPMessage executeWebServiceTask(Long activityInstanceId, int loopCounter, FlowNode flowNode, Operation operation) {
        SOAPMessage responseMessage = null;

        // The endpoint address comes from the operation's interface, and the request payload comes
        // from the data input whose item ref matches the operation's in message.
        String endPointAddress = operation.getInterface().getEndPointAddress();

        String messageRef = operation.getInMessage().getItemRef();
        DataInput dataInput = null;
        // Only Task and ThrowEvent nodes can supply a data input. Any other node kind, or no
        // matching input, skips the call and returns null.
        if ((flowNode instanceof Task)) {
            dataInput = ((Task) flowNode).getDataInputByItemRef(messageRef);
        } else if ((flowNode instanceof ThrowEvent)) {
            dataInput = ((ThrowEvent) flowNode).getDataInputByItemRef(messageRef);
        }

        if (dataInput != null) {
            Object dataValue = BPMEngine.getEngine().getActivityService().getActivityInstanceData(activityInstanceId, dataInput.getId(), dataInput.isComplexData());
            // With no stored value, a skeleton request is generated from the data input's schema
            // using prefix "m". Stored values are cast to byte[], so they must be held as bytes.
            if (dataValue == null) {
                XMLComplexElement xmlElement = XMLModelUtils.generateXmlFromSchema(dataInput.getStructure(), "m");
                Document doc = XMLModelUtils.createDocument();
                XMLModelCodec xmlModelCodec = new XMLModelCodec();
                xmlModelCodec.encode(doc, xmlElement, "m");
                dataValue = XMLModelUtils.getXml(doc).getBytes();
            }

            SOAPMessage requestMessage = WSUtils.createSOAPMessage(XMLModelUtils.parseXml(new ByteArrayInputStream((byte[]) dataValue)));
            System.out.println("\nRequest SOAP Message : ");
            printSOAPMessage(requestMessage);

            // Both the request and the response are printed to standard output. A null response
            // stands for a one-way operation, and callers treat it the same as no call.
            responseMessage = WSUtils.invokeWebService(endPointAddress, requestMessage);

            System.out.println("\nResponse SOAP Message : ");
            if (responseMessage == null) {
                System.out.println("One-way Operation. No Response.");
            } else {
                printSOAPMessage(responseMessage);
            }
        }
        return responseMessage;
    }

    /**
     * Print soap message.
     *
     * @param soapMessage the soap message
     */
    private static void printSOAPMessage(SOAPMessage soapMessage) {
        // Prints the SOAP part's document element, so the whole envelope is shown, headers
        // included.
        final Element documentElement = soapMessage.getSOAPPart().getDocumentElement();
        System.out.println(XMLModelUtils.getXml(documentElement));
    }
}
