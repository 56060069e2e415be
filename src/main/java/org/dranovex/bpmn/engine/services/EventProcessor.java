/*
 * Turns BPMN event definitions into engine actions, reaching the activity, endpoint, process and
 * repository services through BPMEngine.getEngine(); the class holds no state of its own.
 * processBoundaryEvents, processCatchEvent and createEventSubProcesses arm events: they schedule
 * timers, register message endpoints, or store waiting event nodes keyed by a signal name, an
 * escalation code or the literal "CONDITION". processThrowEvent acts on thrown events, and for
 * signals and escalations hands off to fireSignalOrEscalationEvent. That method reads back the
 * waiting nodes stored by the arming methods and resumes the catch event whose id and namespace
 * match. A throw therefore only reaches catch events that were armed before it.
 */
package org.dranovex.bpmn.engine.services;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptException;

import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.collaboration.MessageFlow;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.FlowElementsContainer;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.common.Message;
import org.dranovex.model.bpmn.elements.core.common.SequenceFlow;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.core.service.Operation;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.events.CatchEvent;
import org.dranovex.model.bpmn.elements.events.CompensateEventDefinition;
import org.dranovex.model.bpmn.elements.events.ConditionalEventDefinition;
import org.dranovex.model.bpmn.elements.events.ErrorEventDefinition;
import org.dranovex.model.bpmn.elements.events.Escalation;
import org.dranovex.model.bpmn.elements.events.EscalationEventDefinition;
import org.dranovex.model.bpmn.elements.events.IntermediateCatchEvent;
import org.dranovex.model.bpmn.elements.events.IntermediateThrowEvent;
import org.dranovex.model.bpmn.elements.events.LinkEventDefinition;
import org.dranovex.model.bpmn.elements.events.MessageEventDefinition;
import org.dranovex.model.bpmn.elements.events.Signal;
import org.dranovex.model.bpmn.elements.events.SignalEventDefinition;
import org.dranovex.model.bpmn.elements.events.StartEvent;
import org.dranovex.model.bpmn.elements.events.TerminateEventDefinition;
import org.dranovex.model.bpmn.elements.events.ThrowEvent;
import org.dranovex.model.bpmn.elements.events.TimerEventDefinition;
import org.dranovex.model.bpmn.elements.gateways.EventBasedGateway;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.CallActivity;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.data.DataInput;

/**
 * The Class EventProcessor.
 */
public class EventProcessor {

	/**
	 * Process boundary events of activity.
	 *
	 * @param activity the activity
	 * @param globalKey the global key
	 * @param namespace the namespace
	 * @param processInstanceId the process instance id
	 * @param outerInstanceId the outer instance id
	 * @param activityInstanceId the activity instance id
	 * @throws ScriptException the script exception
	 * @throws ParseException the parse exception
	 */
	public static void processBoundaryEvents(Activity activity, String globalKey, String namespace, Long processInstanceId, Long outerInstanceId, Long activityInstanceId) throws ScriptException, ParseException {
		// Every definition on every boundary event is armed separately, so one boundary event with
		// two definitions gets two registrations.
		for (BoundaryEvent boundaryEvent : activity.getBoundaryEvents()) {
			for (XMLElement eventDefinition : boundaryEvent.getAllEventDefinitionList()) {
				if (eventDefinition instanceof TimerEventDefinition) {
					// The host activity is passed with the timer; processCatchEvent passes null in
					// the same slot because a plain catch event has no host.
					BPMEngine.getEngine().getActivityService().scheduleTimerEvent(globalKey, processInstanceId, outerInstanceId, activityInstanceId, activity, boundaryEvent, ((TimerEventDefinition) eventDefinition).getTimerExpression());
				} else if (eventDefinition instanceof SignalEventDefinition) {
					Signal signal = ((SignalEventDefinition) eventDefinition).getSignal();
					// A definition whose signal does not resolve is skipped, so nothing waits for
					// it.
					if (signal != null) {
						BPMEngine.getEngine().getActivityService().createWaitingEventNode(globalKey, namespace, processInstanceId, outerInstanceId, activityInstanceId, boundaryEvent, signal.getName());
					}
				} else if (eventDefinition instanceof EscalationEventDefinition) {
					Escalation escalation = ((EscalationEventDefinition) eventDefinition).getEscalation();
					if (escalation != null) {
						BPMEngine.getEngine().getActivityService().createWaitingEventNode(globalKey, namespace, processInstanceId, outerInstanceId, activityInstanceId, boundaryEvent, escalation.getEscalationCode());
					}
				} else if (eventDefinition instanceof ConditionalEventDefinition) {
					// The node is created before the condition is tested. If the condition is
					// already true, the node is removed again and the boundary event fires at
					// once; otherwise it stays waiting.
					Long eventNodeId = BPMEngine.getEngine().getActivityService().createWaitingEventNode(globalKey, namespace, processInstanceId, outerInstanceId, activityInstanceId, boundaryEvent, "CONDITION");
					String condition = ((ConditionalEventDefinition) eventDefinition).getConditionString();
					if (BPMEngine.getEngine().getActivityService().evaluateCondition(processInstanceId, boundaryEvent, condition)) {
						BPMEngine.getEngine().getActivityService().deleteWaitingEventNode(null, eventNodeId);
						// Only an interrupting boundary event aborts the host, with
						// "closed.terminated", and this happens before the boundary event's own
						// instance starts. A non-interrupting one leaves the host running.
						if (boundaryEvent.cancelActivity()) {
							BPMEngine.getEngine().getActivityService().abortActivity(processInstanceId, activityInstanceId, activity, "closed.terminated");
						}
						// The boundary event gets its own running instance under the same outer
						// instance with loop counter 0, is highlighted, and is completed in the
						// same call.
						Long instanceId = BPMEngine.getEngine().getActivityService().changeActivityInstanceState(processInstanceId, outerInstanceId, boundaryEvent, 0, "open.running", null);
						BPMEngine.getEngine().getActivityService().highLightActiveActivity(processInstanceId, boundaryEvent, true);
						BPMEngine.getEngine().getActivityService().completeActivity(processInstanceId, outerInstanceId, instanceId, 0, boundaryEvent);
					}
				}
			}
		}
	}

	/**
	 * Process catch event.
	 *
	 * @param catchEvent the catch event
	 * @param globalKey the global key
	 * @param namespace the namespace
	 * @param processInstanceId the process instance id
	 * @param outerInstanceId the outer instance id
	 * @param activityInstanceId the activity instance id
	 * @return true, if is complete
	 * @throws ScriptException the script exception
	 * @throws ParseException the parse exception
	 */
	public static boolean processCatchEvent(CatchEvent catchEvent, String globalKey, String namespace, Long processInstanceId, Long outerInstanceId, Long activityInstanceId) throws ScriptException, ParseException {
		// Stays false when only waiting definitions occur (timer, signal, escalation, message, or
		// a condition not yet met), meaning the caller must wait.
		boolean isComplete = false;
		BPMNProcess process = BPMNModelUtils.getParentProcess(catchEvent);
		List<XMLElement> eventDefinitionList = catchEvent.getAllEventDefinitionList();
		// An event with no definitions completes at once, so a bare catch event passes straight
		// through.
		if (eventDefinitionList.isEmpty()) {
			return true;
		}
		// The loop returns at the first definition that completes the event, so later definitions
		// on the same event are not armed.
		for (XMLElement eventDefinition : eventDefinitionList) {
			if (eventDefinition instanceof TimerEventDefinition) {
				BPMEngine.getEngine().getActivityService().scheduleTimerEvent(globalKey, processInstanceId, outerInstanceId, activityInstanceId, null, catchEvent, ((TimerEventDefinition) eventDefinition).getTimerExpression());
			} else if (eventDefinition instanceof SignalEventDefinition) {
				Signal signal = ((SignalEventDefinition) eventDefinition).getSignal();
				if (signal != null) {
					BPMEngine.getEngine().getActivityService().createWaitingEventNode(globalKey, namespace, processInstanceId, outerInstanceId, activityInstanceId, catchEvent, signal.getName());
				}
			} else if (eventDefinition instanceof EscalationEventDefinition) {
				Escalation escalation = ((EscalationEventDefinition) eventDefinition).getEscalation();
				if (escalation != null) {
					BPMEngine.getEngine().getActivityService().createWaitingEventNode(globalKey, namespace, processInstanceId, outerInstanceId, activityInstanceId, catchEvent, escalation.getEscalationCode());
				}
			} else if (eventDefinition instanceof ConditionalEventDefinition) {
				Long eventNodeId = BPMEngine.getEngine().getActivityService().createWaitingEventNode(globalKey, namespace, processInstanceId, outerInstanceId, activityInstanceId, catchEvent, "CONDITION");
				String condition = ((ConditionalEventDefinition) eventDefinition).getConditionString();
				// A condition that already holds marks the node through setWaitingEventNodeState.
				// Only an IntermediateCatchEvent returns true here; any other catch event keeps
				// looping and ends incomplete.
				if (BPMEngine.getEngine().getActivityService().evaluateCondition(processInstanceId, catchEvent, condition)) {
					BPMEngine.getEngine().getActivityService().setWaitingEventNodeState(eventNodeId, true);
					if (catchEvent instanceof IntermediateCatchEvent) {
						return true;
					}
				}
			} else if (eventDefinition instanceof MessageEventDefinition) {
				// The endpoint is registered under the parent process id and this activity
				// instance, and the event remains incomplete.
				BPMEngine.getEngine().getEndPointService().registerEndPoint(globalKey, process.getId(), processInstanceId, activityInstanceId, catchEvent);
			} else if (eventDefinition instanceof ErrorEventDefinition) {
				// For an error boundary event, the host is found by attachedToRef among the same
				// flow elements. Its live instance is then looked up by process instance and
				// activity id and aborted with "closed.aborted". Any error catch event then
				// completes.
				if (catchEvent instanceof BoundaryEvent) {
					Activity activity = (Activity) catchEvent.getParent().getFlowElement(((BoundaryEvent) catchEvent).getAttachedToRef());
					Map<String, Object> activityInstance = BPMEngine.getEngine().getActivityService().getActivityInstance(processInstanceId, activity.getId());
					BPMEngine.getEngine().getActivityService().abortActivity(processInstanceId, (Long) activityInstance.get("id"), activity, "closed.aborted");
				}
				return true;
			} else if (eventDefinition instanceof LinkEventDefinition) {
				// Link and compensate catch events complete immediately without registering
				// anything.
				return true;
			} else if (eventDefinition instanceof CompensateEventDefinition) {
				return true;
			}
		}
		return isComplete;
	}

	/**
	 * Process throw event.
	 *
	 * @param throwEvent the throw event
	 * @param globalKey the global key
	 * @param processInstanceId the process instance id
	 * @param outerInstanceId the outer instance id
	 * @param activityInstanceId the activity instance id
	 * @param loopCounter the loop counter
	 * @return true, if is complete
	 * @throws ScriptException the script exception
	 * @throws ParseException the parse exception
	 */
	public static boolean processThrowEvent(ThrowEvent throwEvent, String globalKey, Long processInstanceId, Long outerInstanceId, Long activityInstanceId, int loopCounter) throws ScriptException, ParseException {
		// Defaults to true: a throw event is complete once its definitions are dispatched, unless
		// a terminate definition returns early.
		boolean isComplete = true;
		List<XMLElement> eventDefinitionList = throwEvent.getAllEventDefinitionList();
		// Unlike processCatchEvent, every definition is handled in turn; only terminate leaves the
		// loop early.
		for (XMLElement eventDefinition : eventDefinitionList) {
			if (eventDefinition instanceof MessageEventDefinition) {
				Operation operation = ((MessageEventDefinition) eventDefinition).getOperation();
				if (operation != null) {
					// The web service call receives the loop counter, so multi-instance throws
					// call once per iteration.
					ActivityExecutor.executeWebServiceTask(activityInstanceId, loopCounter, throwEvent, operation);
				}
				Message message = throwEvent.getMessage();
				if (message != null) {
					// The payload comes from the data input whose item reference matches the
					// message's. Without such an input nothing is sent.
					DataInput dataInput = throwEvent.getDataInputByItemRef(message.getItemRef());
					if (dataInput != null) {
						Object messageContent = BPMEngine.getEngine().getActivityService().getActivityInstanceData(activityInstanceId, dataInput.getId(), dataInput.isComplexData());
						List<MessageFlow> outgoings = throwEvent.getOutgoingMessageFlows();
						for (MessageFlow outgoing : outgoings) {
							XMLElement targetRef = outgoing.getTargetElement();
							// Only message flows ending at a FlowNode start anything; other
							// targets are skipped.
							if (targetRef instanceof FlowNode) {
								BPMEngine.getEngine().getActivityService().messageStartActivity(processInstanceId, (FlowNode) targetRef, messageContent);
							}
						}
					}
				}
			} else if (eventDefinition instanceof ErrorEventDefinition) {
				// Requires the definition to reference an error, since its code is read directly.
				String errorCode = ((ErrorEventDefinition) eventDefinition).getError().getErrorCode();
				// The error catch event is searched for first in the thrower's own container. If
				// none is there, the search moves to the container of the call activity that
				// invoked this process, and processInstanceId and outerInstanceId switch to the
				// caller's instance and the call activity's outer instance. A boundary event found
				// locally starts under outer instance 0; a start event of an event subprocess starts
				// under the instance made in createEventSubProcesses, which is set running as for a
				// signal.
				CatchEvent catchEvent = BPMNModelUtils.getErrorCatchEvent(BPMNModelUtils.getParentFlowElementsContainer(throwEvent), errorCode);
				if (catchEvent == null) {
					Object[] caller = BPMEngine.getEngine().getActivityService().getCallActivity(processInstanceId, BPMNModelUtils.getDefinitions(throwEvent));
					if (caller != null) {
						// This must run before processInstanceId is reassigned, because it reads
						// calling_instance_id from the callee's process instance.
						outerInstanceId = (Long) BPMEngine.getEngine().getActivityService().getActivityInstance((Long) BPMEngine.getEngine().getProcessService().getProcessInstanceById(processInstanceId).get("calling_instance_id")).get("outer_instance_id");
						processInstanceId = (Long) caller[0];
						CallActivity activity = (CallActivity) caller[1];
						catchEvent = BPMNModelUtils.getErrorCatchEvent(BPMNModelUtils.getParentFlowElementsContainer(activity), errorCode);
					}
				} else {
					// A catch event found in the thrower's own container starts at the top level
					// of the instance, so the outer instance is 0.
					outerInstanceId = 0L;
				}
				if (catchEvent != null && catchEvent.isStartEventOfEventSubProcess()) {
					Map<String, Object> instance = BPMEngine.getEngine().getActivityService().getActivityInstance(processInstanceId, ((SubProcess) catchEvent.getParent().getParent()).getId());
					outerInstanceId = (Long) instance.get("id");
					Long containerInstanceId = (Long) instance.get("outer_instance_id");
					// An outer instance of 0 means the event subprocess sits directly in the
					// process, so the process instance's calling_instance_id is used as the
					// container instance instead.
					if (containerInstanceId == 0L) {
						containerInstanceId = (Long) BPMEngine.getEngine().getProcessService().getProcessInstanceById(processInstanceId).get("calling_instance_id");
					}
					BPMEngine.getEngine().getActivityService().startEventSubProcess(processInstanceId, outerInstanceId, containerInstanceId, (StartEvent) catchEvent, BPMNModelUtils.getDefinitions(catchEvent), "closed.aborted");
				}

				// Builds the payload from each data row, preferring data_value and falling back to
				// data_xml_value when it is null. A row named "a" with a null value and xml "<x/>"
				// yields a → "<x/>"; a later row with the same name overwrites an earlier one.
				Map<String, Object> dataMap = new HashMap<String, Object>();
				List<Map<String, Object>> dataList = BPMEngine.getEngine().getActivityService().getActivityInstanceData(activityInstanceId, BPMNModelUtils.getDataInputMap(throwEvent));
				for (Map<String, Object> data : dataList) {
					String dataName = (String) data.get("data_name");
					Object dataObj = data.get("data_value");
					if (dataObj == null) {
						dataObj = data.get("data_xml_value");
					}
					dataMap.put(dataName, dataObj);
				}
				// The catch event starts with loop counter 0 and no incoming flow, carrying the
				// thrower's data.
				BPMEngine.getEngine().getActivityService().startActivity(processInstanceId, outerInstanceId, 0, null, catchEvent, dataMap);
			} else if (eventDefinition instanceof SignalEventDefinition) {
				Signal signal = ((SignalEventDefinition) eventDefinition).getSignal();
				if (signal != null) {
					Map<String, Object> dataMap = new HashMap<String, Object>();
					// Gathers the payload by the same rules as the error branch.
					List<Map<String, Object>> dataList = BPMEngine.getEngine().getActivityService().getActivityInstanceData(activityInstanceId, BPMNModelUtils.getDataInputMap(throwEvent));
					for (Map<String, Object> data : dataList) {
						String dataName = (String) data.get("data_name");
						Object dataObj = data.get("data_value");
						if (dataObj == null) {
							dataObj = data.get("data_xml_value");
						}
						dataMap.put(dataName, dataObj);
					}
					// A null thrower tells fireSignalOrEscalationEvent to treat this as a signal
					// and match against every catch event in the definitions.
					fireSignalOrEscalationEvent(globalKey, signal, null, dataMap);
				}
			} else if (eventDefinition instanceof EscalationEventDefinition) {
				Escalation escalation = ((EscalationEventDefinition) eventDefinition).getEscalation();
				if (escalation != null) {
					Map<String, Object> dataMap = new HashMap<String, Object>();
					List<Map<String, Object>> dataList = BPMEngine.getEngine().getActivityService().getActivityInstanceData(activityInstanceId, BPMNModelUtils.getDataInputMap(throwEvent));
					for (Map<String, Object> data : dataList) {
						String dataName = (String) data.get("data_name");
						Object dataObj = data.get("data_value");
						if (dataObj == null) {
							dataObj = data.get("data_xml_value");
						}
						dataMap.put(dataName, dataObj);
					}
					// The thrower is passed so the escalation catch event is searched for starting
					// from the thrower's own container.
					fireSignalOrEscalationEvent(globalKey, escalation, throwEvent, dataMap);
				}
			} else if (eventDefinition instanceof TerminateEventDefinition) {
				// Terminate stops the whole process instance and clears its highlight. It then
				// returns false at once, skipping any remaining definitions.
				BPMEngine.getEngine().getProcessService().stopProcess(processInstanceId, "closed.terminated");
				BPMEngine.getEngine().getProcessService().highLightProcess(processInstanceId, false);
				return false;
			} else if (eventDefinition instanceof CompensateEventDefinition) {
				FlowElements parentFlowElements = throwEvent.getParent();
				// When the thrower is inside an event-triggered subprocess, activityRef is
				// resolved one container further out, among the elements that hold that
				// subprocess.
				if (parentFlowElements.getParent() instanceof SubProcess && ((SubProcess) parentFlowElements.getParent()).isTriggeredByEvent()) {
					parentFlowElements = (FlowElements) parentFlowElements.getParent().getParent();
				}
				Activity activity = (Activity) parentFlowElements.getFlowElement(((CompensateEventDefinition) eventDefinition).getActivityRef());
				if (activity != null) {
					Set<BoundaryEvent> boundaryEvents = activity.getBoundaryEvents();
					// Without boundary events, compensation runs the compensation event subprocess
					// of the activity itself (a SubProcess) or of the called process (a
					// CallActivity). Other activity kinds do nothing here.
					if (boundaryEvents.isEmpty()) {
						SubProcess subProcess = null;
						if (activity instanceof SubProcess) {
							subProcess = ((SubProcess) activity).getCompensationEventSubProcess();
						} else if (activity instanceof CallActivity) {
							BPMNProcess theProcess = null;

							Definitions definitions = BPMNModelUtils.getDefinitions(activity);
							String calledElement = ((CallActivity) activity).getCalledElement();
							// A calledElement such as "lib:Billing" looks up process "Billing" in
							// the imported model "lib". If there is no prefix, or that lookup
							// fails, the whole string is looked up in the local definitions.
							int prefixIndex = calledElement.indexOf(":");
							if (prefixIndex != -1) {
								Definitions theDefinitions = definitions.getImportedBPMNModel(calledElement.substring(0, prefixIndex));
								if (theDefinitions != null) {
									theProcess = theDefinitions.getProcess(calledElement.substring(prefixIndex + 1));
								}
							}
							if (theProcess == null) {
								theProcess = definitions.getProcess(calledElement);
							}

							if (theProcess != null) {
								subProcess = theProcess.getCompensationEventSubProcess();
								// processInstanceId switches to the called process's instance,
								// found by process id, namespace and global key, so the
								// compensation subprocess starts there.
								Map<String, Object> instance = BPMEngine.getEngine().getProcessService().getProcessInstance(theProcess.getId(), theProcess.getNamespace(), globalKey);
								processInstanceId = (Long) instance.get("id");
							}
						}
						if (subProcess != null) {
							// The compensation subprocess's existing instance supplies the outer
							// instance it is started under.
							Map<String, Object> instance = BPMEngine.getEngine().getActivityService().getActivityInstance(processInstanceId, subProcess.getId());
							outerInstanceId = (Long) instance.get("outer_instance_id");
							BPMEngine.getEngine().getActivityService().startActivity(processInstanceId, outerInstanceId, loopCounter, null, subProcess);
						}
					} else {
						for (BoundaryEvent boundaryEvent : boundaryEvents) {
							// Only boundary events whose event definition is a compensation start;
							// the rest are ignored. This test uses getEventDefinition rather than
							// the full definition list.
							if (boundaryEvent.getEventDefinition() instanceof CompensateEventDefinition) {
								BPMEngine.getEngine().getActivityService().startActivity(processInstanceId, outerInstanceId, loopCounter, null, boundaryEvent);
							}
						}
					}
				}
			} else if (eventDefinition instanceof LinkEventDefinition) {
				String name = ((LinkEventDefinition) eventDefinition).getName();
				// The cast requires a link thrower to be an IntermediateThrowEvent. The catch
				// event with the same link name then starts in the same instance.
				IntermediateCatchEvent event = BPMNModelUtils.getLinkEvent((IntermediateThrowEvent) throwEvent, name);
				BPMEngine.getEngine().getActivityService().startActivity(processInstanceId, outerInstanceId, loopCounter, null, event);
			}
		}
		return isComplete;
	}

	/**
	 * Fire signal or escalation event.
	 *
	 * @param globalKey the global key
	 * @param signalOrEscalation the signal or escalation
	 * @param throwEvent the throw event
	 * @param dataMap the data map
	 */
	private static void fireSignalOrEscalationEvent(String globalKey, BaseElement signalOrEscalation, ThrowEvent throwEvent, Map<String, Object> dataMap) {
		// Each waiting node stored for this signal or escalation under the global key is resumed
		// independently.
		List<Map<String, Object>> eventNodes = BPMEngine.getEngine().getActivityService().getWaitingEventNodes(globalKey, signalOrEscalation);
		for (Map<String, Object> eventNode : eventNodes) {
			Long eventNodeId = (Long) eventNode.get("id");
			String processNamespace = (String) eventNode.get("namespace");
			Long processInstanceId = (Long) eventNode.get("process_instance_id");
			Long outerInstanceId = (Long) eventNode.get("outer_instance_id");
			Long activityInstanceId = (Long) eventNode.get("activity_instance_id");
			String waitingEventId = (String) eventNode.get("waiting_event_id");
			// The definitions are fetched again for each node by the same global key.
			Definitions definitions = BPMEngine.getEngine().getRepositoryService().getBPMNDefinitionByGlobalKey(globalKey);
			String abortReasonCode = "closed.aborted";
			List<XMLElement> catchEventList = new ArrayList<XMLElement>();
			// In signal mode the candidates are all catch events and a cancelled host closes as
			// "closed.terminated". In escalation mode there is only the single catch event found
			// from the thrower's container, and the host closes as "closed.aborted".
			if (throwEvent == null) {
				abortReasonCode = "closed.terminated";
				catchEventList = BPMNModelUtils.getAllCatchEvents(definitions);
			} else {
				// The search starts with an empty set of subprocesses.
				CatchEvent catchEvent = BPMNModelUtils.getEscalationCatchEvent(definitions, new HashSet<SubProcess>(), BPMNModelUtils.getParentFlowElementsContainer(throwEvent), ((Escalation) signalOrEscalation).getEscalationCode());
				if (catchEvent != null) {
					catchEventList.add(catchEvent);
				}
			}

			for (XMLElement bpmnElement : catchEventList) {
				CatchEvent catchEvent = (CatchEvent) bpmnElement;
				// A node resumes only the catch event whose id and namespace equal the stored
				// waiting_event_id and namespace.
				if (catchEvent.getId().equals(waitingEventId) && catchEvent.getNamespace().equals(processNamespace)) {
					SubProcess subProcess = null;
					if (catchEvent instanceof BoundaryEvent) {
						Activity activity = (Activity) catchEvent.getParent().getFlowElement(((BoundaryEvent) catchEvent).getAttachedToRef());
						// An interrupting boundary event aborts the host instance recorded in the
						// node's activity_instance_id.
						if (((BoundaryEvent) catchEvent).cancelActivity()) {
							BPMEngine.getEngine().getActivityService().abortActivity(processInstanceId, activityInstanceId, activity, abortReasonCode);
						}
					} else if (catchEvent.isStartEventOfEventSubProcess()) {
						// The parent chain runs start event, then flow elements, then event
						// subprocess; it is started below (ActivityService.startEventSubProcess).
						subProcess = (SubProcess) catchEvent.getParent().getParent();
					} else {
						if (catchEvent instanceof IntermediateCatchEvent) {
							// When the event follows an event-based gateway, the gateway's other
							// targets are aborted with "closed.terminated", so only the first
							// event to fire continues. Targets are compared by identity.
							EventBasedGateway eventGatewayElement = catchEvent.isUsedInExclusiveEventGateway();
							if (eventGatewayElement != null) {
								List<SequenceFlow> outgoingFlows = eventGatewayElement.getOutgoingSequenceFlows();
								for (SequenceFlow flow : outgoingFlows) {
									FlowNode otherEvent = flow.getTargetFlowNode();
									if (otherEvent != catchEvent) {
										Map<String, Object> instance = BPMEngine.getEngine().getActivityService().getActivityInstance(processInstanceId, otherEvent.getId());
										Long instanceId = (Long) instance.get("id");
										BPMEngine.getEngine().getActivityService().abortActivity(processInstanceId, instanceId, otherEvent, "closed.terminated");
									}
								}
							}
						}
					}

					try {
						// The node is deleted for every catch event except a plain StartEvent; a
						// start event outside an event subprocess keeps its waiting node.
						if (!(catchEvent instanceof StartEvent) || subProcess != null) {
							if (subProcess != null) {
								Map<String, Object> instance = BPMEngine.getEngine().getActivityService().getActivityInstance(processInstanceId, subProcess.getId());
								// The outer instance becomes the event subprocess's own instance,
								// and the node's activity instance is passed as its container.
								outerInstanceId = (Long) instance.get("id");
								BPMEngine.getEngine().getActivityService().startEventSubProcess(processInstanceId, outerInstanceId, activityInstanceId, (StartEvent) catchEvent, definitions, abortReasonCode);
							}
							BPMEngine.getEngine().getActivityService().deleteWaitingEventNode(null, eventNodeId);
						}
						// The catch event is set running with the payload and completed. The break
						// then stops at the first matching catch event for this node.
						Long instanceId = BPMEngine.getEngine().getActivityService().changeActivityInstanceState(processInstanceId, outerInstanceId, catchEvent, 0, "open.running", dataMap);
						BPMEngine.getEngine().getActivityService().completeActivity(processInstanceId, outerInstanceId, instanceId, 0, catchEvent);
						break;
					} catch (Exception ex) {
						ex.printStackTrace();
						BPMEngine.getEngine().getProcessService().stopProcesses(globalKey, "closed.aborted");
						break;
					}
				}
			}
		}
	}

	/**
	 * Creates the event sub processes.
	 *
	 * @param caller the caller
	 * @param flowNodeContainer the flow node container
	 * @param globalKey the global key
	 * @param namespace the namespace
	 * @param processInstanceId the process instance id
	 * @param activityInstanceId the activity instance id
	 * @return true, if successful
	 * @throws ScriptException the script exception
	 * @throws ParseException the parse exception
	 */
	public static boolean createEventSubProcesses(CallActivity caller, FlowElementsContainer flowNodeContainer, String globalKey, String namespace, Long processInstanceId,
			Long activityInstanceId) throws ScriptException, ParseException {
		// Stays false unless some conditional start event's condition already holds.
		boolean isCompleted = false;
		Activity activity = null;
		// Timers get the subprocess itself as host when the container is a subprocess, or the
		// caller argument when it is a process.
		if (flowNodeContainer instanceof SubProcess) {
			activity = (Activity) flowNodeContainer;
		} else if (flowNodeContainer instanceof BPMNProcess) {
			activity = caller;
		}
		List<SubProcess> eventSubProcessList = flowNodeContainer.getEventSubProcesses();
		for (SubProcess subProcess : eventSubProcessList) {
			// The outer instance is the container's activity instance for a subprocess and 0 for a
			// process. This matches the 0 that processThrowEvent uses for locally found catch
			// events.
			Long outerId = activityInstanceId;
			if (flowNodeContainer instanceof BPMNProcess) {
				outerId = 0L;
			}
			// Each event subprocess gets a not-started instance. Its id becomes the outer instance
			// for its start events' timers and waiting nodes, and processThrowEvent looks this
			// instance up later.
			Long instanceId = BPMEngine.getEngine().getActivityService().changeActivityInstanceState(processInstanceId, outerId, subProcess, 0, "open.notRunning.notStarted", null);

			List<XMLElement> subNodeList = subProcess.getFlowElementList();
			for (XMLElement subBPMNElement : subNodeList) {
				// Only start events inside each event subprocess are armed; other elements are
				// left alone.
				if (subBPMNElement instanceof StartEvent) {
					StartEvent startEvent = (StartEvent) subBPMNElement;
					List<XMLElement> eventDefinitionList = startEvent.getAllEventDefinitionList();
					for (XMLElement eventDefinition : eventDefinitionList) {
						if (eventDefinition instanceof TimerEventDefinition) {
							BPMEngine.getEngine().getActivityService().scheduleTimerEvent(globalKey, processInstanceId, instanceId, activityInstanceId, activity, startEvent,
									((TimerEventDefinition) eventDefinition).getTimerExpression());
						} else if (eventDefinition instanceof SignalEventDefinition) {
							Signal signal = ((SignalEventDefinition) eventDefinition).getSignal();
							if (signal != null) {
								BPMEngine.getEngine().getActivityService().createWaitingEventNode(globalKey, namespace, processInstanceId, instanceId, activityInstanceId, startEvent,
										signal.getName());
							}
						} else if (eventDefinition instanceof EscalationEventDefinition) {
							Escalation escalation = ((EscalationEventDefinition) eventDefinition).getEscalation();
							if (escalation != null) {
								BPMEngine.getEngine().getActivityService().createWaitingEventNode(globalKey, namespace, processInstanceId, instanceId, activityInstanceId, startEvent,
										escalation.getEscalationCode());
							}
						} else if (eventDefinition instanceof ConditionalEventDefinition) {
							Long eventNodeId = BPMEngine.getEngine().getActivityService().createWaitingEventNode(globalKey, namespace, processInstanceId, instanceId, activityInstanceId,
									startEvent, "CONDITION");
							String condition = ((ConditionalEventDefinition) eventDefinition).getConditionString();
							// A condition that already holds marks its node and returns true at
							// once, so later start events and event subprocesses in the list are
							// not armed.
							if (BPMEngine.getEngine().getActivityService().evaluateCondition(processInstanceId, startEvent, condition)) {
								BPMEngine.getEngine().getActivityService().setWaitingEventNodeState(eventNodeId, true);
								return true;
							}
						}
					}
				}
			}
		}
		// Reached only when no condition held, with every event subprocess armed.
		return isCompleted;
	}
}
