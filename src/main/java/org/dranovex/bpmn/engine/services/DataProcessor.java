/*
 * Moves data between a BPMN flow node's data inputs or outputs and the process-level data objects
 * and data stores as the node starts and completes. processDataInputAssociation reads each source
 * value from one of four places: a multi-instance loop item, an enclosing multi-instance
 * subprocess iteration, a data store under the process global key, or plain process instance data.
 * It may transform that value and then writes it to the node instance.
 * processDataOutputAssociation runs the opposite way and, for multi-instance activities, gathers
 * per-iteration outputs into one XML collection. Both route transforms through
 * processDataAssignments, which runs scripts in the engine's shared ScriptEngine and handles
 * complex values as XML bytes decoded into model elements.
 */
package org.dranovex.bpmn.engine.services;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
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
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.events.CatchEvent;
import org.dranovex.model.bpmn.elements.events.ThrowEvent;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.LoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.MultiInstanceLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.data.Assignment;
import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataInputAssociation;
import org.dranovex.model.bpmn.elements.process.data.DataObjectReference;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.bpmn.elements.process.data.DataOutputAssociation;
import org.dranovex.model.bpmn.elements.process.data.DataStore;
import org.dranovex.model.bpmn.elements.process.data.DataStoreReference;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.util.XMLModelUtils;
import org.dranovex.model.xsd.elements.Element;

public class DataProcessor {

	/**
	 * Process the data assignments for the current node's data input
	 * associations when it's starting.
	 */
	public static void processDataInputAssociation(Long processInstanceId, Long activityInstanceId,
			Long nodeInstanceId, FlowNode node, int loopCounter) throws ScriptException {
		// loopDataInput and inputDataItem stay null unless the node is an Activity with
		// MultiInstanceLoopCharacteristics, so the loop-specific branches below only apply to
		// multi-instance activities.
		List<XMLElement> inputAssociations = new ArrayList<XMLElement>();
		ItemAwareElement loopDataInput = null;
		DataInput inputDataItem = null;

		if (node instanceof Activity) {
			Activity activity = (Activity) node;
			LoopCharacteristics loopCharacteristics = activity.getLoopCharacteristics();
			if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics) {
				loopDataInput = ((MultiInstanceLoopCharacteristics) loopCharacteristics).getLoopDataInput();
				inputDataItem = ((MultiInstanceLoopCharacteristics) loopCharacteristics).getInputDataItem();
			}
			inputAssociations.addAll(((Activity) node).getDataInputAssociationList());
		} else if (node instanceof ThrowEvent) {
			// A node that is neither an Activity nor a ThrowEvent collects no associations, so the
			// method writes nothing for it.
			inputAssociations.addAll(((ThrowEvent) node).getDataInputAssociationList());
		}

		for (XMLElement inputAssociation : inputAssociations) {
			DataInput dataInput = null;
			if (node instanceof Activity) {
				dataInput = ((Activity) node).getDataInput(((DataInputAssociation) inputAssociation).getTargetRef());
			} else if (node instanceof ThrowEvent) {
				dataInput = ((ThrowEvent) node).getDataInput(((DataInputAssociation) inputAssociation).getTargetRef());
			}
			// An association whose targetRef names no data input of this node is skipped entirely.
			if (dataInput != null) {
				Object dataObject = null;

				String sourceRef = ((DataInputAssociation) inputAssociation).getSourceRef();
				FlowElement sourceElement = BPMNModelUtils
						.getFlowElement(BPMNModelUtils.getDefinitions(node), sourceRef);
				// A reference element is swapped for the id of the data object or data store it
				// points to, so every lookup below uses that underlying id rather than the
				// reference's own id.
				if (sourceElement instanceof DataObjectReference) {
					sourceRef = ((DataObjectReference) sourceElement).getDataObjectRef();
				} else if (sourceElement instanceof DataStoreReference) {
					sourceRef = ((DataStoreReference) sourceElement).getDataStoreRef();
				}

				// When the source is the loop's input data item, only iterations (loopCounter > 0)
				// fetch their item, stored against activityInstanceId at that counter; the outer
				// instance at loopCounter 0 gets null.
				if (inputDataItem != null && inputDataItem.getId().equals(sourceRef)) {
					if (loopCounter > 0) {
						dataObject = BPMEngine.getEngine().getActivityService().getActivityInstanceData(
								activityInstanceId, loopCounter, sourceRef, inputDataItem.isComplexData());
					}
				} else if (dataInput != loopDataInput) {
					// If the source lives in an enclosing multi-instance subprocess, the walk
					// climbs outer_instance_id links from the activity instance until activity_id
					// matches that subprocess. That instance's outer id and loopCounter then
					// select the iteration's data, so such an ancestor must exist.
					SubProcess subProcess = BPMNModelUtils.getParentMISubProcess(node, sourceRef, true);
					if (subProcess != null) {
						Map<String, Object> nodeInstance = BPMEngine.getEngine().getActivityService()
								.getActivityInstance(activityInstanceId);

						while (!subProcess.getId().equals(nodeInstance.get("activity_id"))) {
							nodeInstance = BPMEngine.getEngine().getActivityService()
									.getActivityInstance((Long) nodeInstance.get("outer_instance_id"));
						}

						Long outerInstanceId = (Long) nodeInstance.get("outer_instance_id");
						int subProcessLoopCounter = (Integer) nodeInstance.get("loopCounter");
						dataObject = BPMEngine.getEngine().getProcessService().getProcessInstanceData(processInstanceId,
								outerInstanceId, subProcessLoopCounter, sourceRef, dataInput.isComplexData());
					} else {
						// Otherwise the association's source data element decides: a DataStore is
						// read by its name under the process global key, anything else by
						// sourceRef from process data, and a missing element leaves null.
						ItemAwareElement sourceDataElement = ((DataInputAssociation) inputAssociation)
								.getSourceDataElement();
						if (sourceDataElement != null) {
							if (sourceDataElement instanceof DataStore) {
								String globalKey = BPMEngine.getEngine().getProcessService()
										.getProcessGlobalKey(processInstanceId);
								dataObject = BPMEngine.getEngine().getProcessService().getGlobalProcessInstanceData(
										globalKey, sourceDataElement.getName(), sourceDataElement.isComplexData());
							} else {
								dataObject = BPMEngine.getEngine().getProcessService().getProcessInstanceData(
										processInstanceId, sourceRef, sourceDataElement.isComplexData());
							}
						}
					}
				} else if (loopCounter == 0) {
					dataObject = BPMEngine.getEngine().getProcessService().getProcessInstanceData(processInstanceId,
							sourceRef, dataInput.isComplexData());
				}

				List<XMLElement> assignments = ((DataInputAssociation) inputAssociation).getAssignmentList();
				String expression = ((DataInputAssociation) inputAssociation).getTransformationExpression().toValue();

				// Scripts run only when there is an assignment or a non-blank transformation
				// expression; otherwise the fetched value is stored unchanged. The association's
				// source data element is passed so byte values can be decoded with its structure.
				if (assignments.size() > 0 || !expression.trim().isEmpty()) {
					dataObject = processDataAssignments(processInstanceId, nodeInstanceId, node, assignments,
							expression, dataInput, ((DataInputAssociation) inputAssociation).getSourceDataElement(),
							dataObject, false);
				}

				// Complex inputs are stored as bytes, so a String, such as one produced by a
				// script, is converted with the platform default charset.
				if (dataInput.isComplexData() && dataObject instanceof String) {
					dataObject = dataObject.toString().getBytes();
				}
				// The value is written under the data input's id on the node instance even when it
				// is null.
				BPMEngine.getEngine().getActivityService().updateActivityInstanceData(nodeInstanceId, dataInput.getId(),
						dataObject, dataInput.isComplexData(), true);
			}
		}
	}

	/**
	 * Process the data assignments for the current node's data output
	 * associations when it's completing.
	 */
	@SuppressWarnings("unchecked")
	public static void processDataOutputAssociation(Long processInstanceId, Long activityInstanceId,
			Long nodeInstanceId, FlowNode node, int loopCounter) throws ScriptException {
		List<XMLElement> outputAssociations = new ArrayList<XMLElement>();
		ItemAwareElement loopDataOutput = null;
		DataOutput outputDataItem = null;
		if (node instanceof Activity) {
			Activity activity = (Activity) node;
			LoopCharacteristics loopCharacteristics = activity.getLoopCharacteristics();
			if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics) {
				loopDataOutput = ((MultiInstanceLoopCharacteristics) loopCharacteristics).getLoopDataOutput();
				outputDataItem = ((MultiInstanceLoopCharacteristics) loopCharacteristics).getOutputDataItem();
				// A multi-instance SubProcess completing its outer instance (loopCounter 0)
				// gathers the output item of every subprocess instance into one collection. It
				// writes the encoded XML as the loop data output in process data and returns
				// without running this node's output associations.
				if (node instanceof SubProcess && loopCounter == 0 && outputDataItem != null) {
					List<Object> dataList = BPMEngine.getEngine().getProcessService().getSubProcessInstancesData(
							processInstanceId, nodeInstanceId, outputDataItem.getId(), outputDataItem.isComplexData());
					XMLComplexElement xmlComplexLoopOutput = XMLModelUtils
							.generateXmlFromSchema(loopDataOutput.getStructure());
					// The schema's first child is taken as the collection, and each gathered value
					// becomes one newly generated member.
					XMLCollectionElement xmlLoopOutput = (XMLCollectionElement) xmlComplexLoopOutput
							.getXMLElements().get(0);

					for (Object data : dataList) {
						XMLElement elementData = xmlLoopOutput.generateNewElement();
						xmlLoopOutput.add(elementData);
						// Complex byte values are parsed as XML and decoded into the member;
						// anything else is stored as its string form, e.g. Integer 5 becomes "5".
						if (elementData instanceof XMLComplexElement && data instanceof byte[]
								&& outputDataItem.isComplexData()) {
							Document docData = XMLModelUtils.parseXml(new ByteArrayInputStream((byte[]) data));
							new XMLModelCodec().decode(docData.getDocumentElement(), (XMLComplexElement) elementData);
						} else {
							elementData.setValue(data.toString());
						}
					}
					Document doc = XMLModelUtils.createDocument();
					new XMLModelCodec().encode(doc, xmlComplexLoopOutput);
					byte[] docElementBytes = XMLModelUtils.getXml(doc).getBytes();
					if (docElementBytes != null) {
						BPMEngine.getEngine().getProcessService().updateProcessInstanceData(processInstanceId,
								loopDataOutput.getId(), docElementBytes, loopDataOutput.isComplexData(), true);
					}
					return;
				}
			}
			// Activities and CatchEvents supply output associations; any other node leaves the
			// list empty.
			outputAssociations.addAll(((Activity) node).getDataOutputAssociationList());
		} else if (node instanceof CatchEvent) {
			outputAssociations.addAll(((CatchEvent) node).getDataOutputAssociationList());
		}

		for (XMLElement outputAssociation : outputAssociations) {
			Object dataObject = null;
			String targetRef = ((DataOutputAssociation) outputAssociation).getTargetRef();

			DataObjectReference dataObjectRef = null;
			FlowElement targetElement = BPMNModelUtils.getFlowElement(BPMNModelUtils.getDefinitions(node), targetRef);

			// Resolve the referenced data object or data store id.
			if (targetElement instanceof DataObjectReference) {
				dataObjectRef = (DataObjectReference) targetElement;
				targetRef = dataObjectRef.getDataObjectRef();
			} else if (targetElement instanceof DataStoreReference) {
				targetRef = ((DataStoreReference) targetElement).getDataStoreRef();
			}

			// A null dataOutput skips the branches below, but the association still reaches the
			// target write further down with dataObject null.
			DataOutput dataOutput = null;
			if (node instanceof Activity) {
				dataOutput = ((Activity) node).getDataOutput(((DataOutputAssociation) outputAssociation).getSourceRef());
			} else if (node instanceof CatchEvent) {
				dataOutput = ((CatchEvent) node).getDataOutput(((DataOutputAssociation) outputAssociation).getSourceRef());
			}
			if (dataOutput != null) {
				// When the target is the loop's output data item, each iteration (loopCounter > 0)
				// copies its output into the outer instance's activity data at its counter. The
				// outer instance later collects these; dataObject is cleared for the shared write
				// below.
				if (outputDataItem != null && outputDataItem.getId().equals(targetRef)) {
					if (loopCounter > 0) {
						Object innerDataObject = BPMEngine.getEngine().getActivityService()
								.getActivityInstanceData(nodeInstanceId, dataOutput.getId(), dataOutput.isComplexData());
						Map<String, Object> nodeInstance = BPMEngine.getEngine().getActivityService()
								.getActivityInstance(nodeInstanceId);
						JdbcDao.getDao().createActivityInstanceData(processInstanceId,
								(Long) nodeInstance.get("outer_instance_id"), outputDataItem, loopCounter,
								innerDataObject, outputDataItem.isComplexData(), true);
					}
					dataObject = null;
				} else if (dataOutput == loopDataOutput) {
					if (loopCounter == 0 && outputDataItem != null) {
						List<Object> dataList = BPMEngine.getEngine().getActivityService()
								.getActivityInnerInstancesData(nodeInstanceId, outputDataItem.getId(),
										outputDataItem.isComplexData());
						XMLComplexElement xmlComplexLoopOutput = XMLModelUtils
								.generateXmlFromSchema(dataOutput.getStructure());
						XMLCollectionElement xmlLoopOutput = (XMLCollectionElement) xmlComplexLoopOutput
								.getXMLElements().get(0);

						for (Object data : dataList) {
							XMLElement elementData = xmlLoopOutput.generateNewElement();
							xmlLoopOutput.add(elementData);
							if (elementData instanceof XMLComplexElement && data instanceof byte[]
									&& outputDataItem.isComplexData()) {
								Document docData = XMLModelUtils.parseXml(new ByteArrayInputStream((byte[]) data));
								new XMLModelCodec().decode(docData.getDocumentElement(), (XMLComplexElement) elementData);
							} else {
								elementData.setValue(data.toString());
							}
						}
						Document doc = XMLModelUtils.createDocument();
						new XMLModelCodec().encode(doc, xmlComplexLoopOutput);
						dataObject = XMLModelUtils.getXml(doc).getBytes();
					}
				} else {
					dataObject = BPMEngine.getEngine().getActivityService().getActivityInstanceData(nodeInstanceId,
							dataOutput.getId(), dataOutput.isComplexData());
					// If the target belongs to an enclosing multi-instance subprocess, the value
					// is stored only as that subprocess's output item at its loop counter.
					SubProcess subProcess = BPMNModelUtils.getParentMISubProcess(node, targetRef, false);
					if (subProcess != null) {
						Map<String, Object> nodeInstance = BPMEngine.getEngine().getActivityService()
								.getActivityInstance(activityInstanceId);

						// Same upward walk as for inputs: it climbs outer_instance_id links until
						// the instance of the enclosing subprocess is reached.
						while (!subProcess.getId().equals(nodeInstance.get("activity_id"))) {
							nodeInstance = BPMEngine.getEngine().getActivityService()
									.getActivityInstance((Long) nodeInstance.get("outer_instance_id"));
						}

						Long outerInstanceId = (Long) nodeInstance.get("outer_instance_id");
						int subProcessLoopCounter = (Integer) nodeInstance.get("loopCounter");
						MultiInstanceLoopCharacteristics loopCharacteristics = (MultiInstanceLoopCharacteristics) subProcess
								.getLoopCharacteristics();
						JdbcDao.getDao().createProcessInstanceData(processInstanceId, outerInstanceId, subProcessLoopCounter,
								loopCharacteristics.getOutputDataItem(), dataObject,
								loopCharacteristics.getOutputDataItem().isComplexData(), true);
						// continue skips this association's assignments, its process-level write
						// and the condition check.
						continue;
					}
				}
			}

			// Only associations with a target data element are written. fromElementStructure is
			// true, so the script starts from the target's stored value and the node's data output
			// serves as the source structure.
			ItemAwareElement targetDataElement = ((DataOutputAssociation) outputAssociation).getTargetDataElement();
			if (targetDataElement != null) {
				List<XMLElement> assignments = ((DataOutputAssociation) outputAssociation).getAssignmentList();
				String expression = ((DataOutputAssociation) outputAssociation).getTransformationExpression()
						.toValue();

				if (assignments.size() > 0 || !expression.trim().isEmpty()) {
					dataObject = processDataAssignments(processInstanceId, nodeInstanceId, node, assignments,
							expression, targetDataElement, dataOutput, dataObject, true);
				}

				// A String result is turned into bytes for complex targets, matching how complex
				// data is stored.
				if (targetDataElement.isComplexData() && dataObject instanceof String) {
					dataObject = dataObject.toString().getBytes();
				}
				String globalKey = BPMEngine.getEngine().getProcessService().getProcessGlobalKey(processInstanceId);
				// Data stores are keyed by the global key and the store name; other targets by
				// process instance and the resolved targetRef.
				if (targetDataElement instanceof DataStore) {
					BPMEngine.getEngine().getProcessService().updateGlobalProcessInstanceData(globalKey,
							targetDataElement.getName(), dataObject, targetDataElement.isComplexData(), true);
				} else {
					BPMEngine.getEngine().getProcessService().updateProcessInstanceData(processInstanceId, targetRef,
							dataObject, targetDataElement.isComplexData(), true);
				}

				// Condition events for the global key are re-checked after every written
				// association, so several associations trigger several checks.
				BPMEngine.getEngine().getActivityService().checkConditionEvent(globalKey,
						BPMNModelUtils.getDefinitions(node));
			}
		}
	}

	/**
	 * Runs an association's assignments and then its transformation expression in the engine's
	 * shared ScriptEngine, with process and activity data loaded as script variables and the
	 * target bound under its name. Returns the raw script variable when the target has no
	 * structure, otherwise the target encoded as XML bytes with prefix "m".
	 */
	@SuppressWarnings("unchecked")
	private static Object processDataAssignments(Long processInstanceId, Long activityInstanceId, FlowNode node,
			List<XMLElement> assignments, String expression, ItemAwareElement target, ItemAwareElement source,
			Object dataObject, boolean fromElementStructure) throws ScriptException {
		XMLComplexElement fromXmlComplexElementData = null;
		// Source bytes are decoded into a model element only when the source has a structure; that
		// element is never bound into the script and is used only at the end to fill fields the
		// script left out.
		if (source != null && dataObject instanceof byte[]) {
			XMLComplexElement xmlComplexElement = source.getStructure();
			if (xmlComplexElement != null) {
				fromXmlComplexElementData = XMLModelUtils.generateXmlFromSchema(xmlComplexElement, true, "m");
				Document docData = XMLModelUtils.parseXml(new ByteArrayInputStream((byte[]) dataObject));
				new XMLModelCodec().decode(docData.getDocumentElement(), fromXmlComplexElementData);
			}
		}

		ScriptEngine scriptEngine = BPMEngine.getEngine().getScriptEngine();

		BPMEngine.getEngine().getProcessService().setProcessDataVariables(scriptEngine, processInstanceId, node);
		BPMEngine.getEngine().getActivityService().setActivityDataVariables(scriptEngine, activityInstanceId, node);

		XMLComplexElement xmlComplexElement = target.getStructure();

		if (xmlComplexElement != null) {
			XMLComplexElement toXmlComplexElementData = XMLModelUtils.generateXmlFromSchema(xmlComplexElement,
					true, "m");
			// For output associations, the target starts from its current value, per process
			// instance or, for a data store, under the global key, so fields not assigned keep
			// their content.
			if (fromElementStructure) {
				Object toProcessXmlObj = target instanceof DataStore
						? BPMEngine.getEngine().getProcessService().getGlobalProcessInstanceData(
								BPMEngine.getEngine().getProcessService().getProcessGlobalKey(processInstanceId),
								target.getName(), true)
						: BPMEngine.getEngine().getProcessService()
						.getProcessInstanceData(processInstanceId, target.getId(), true);
				if (toProcessXmlObj instanceof byte[]) {
					Document docData = XMLModelUtils
							.parseXml(new ByteArrayInputStream((byte[]) toProcessXmlObj));
					new XMLModelCodec().decode(docData.getDocumentElement(), toXmlComplexElementData);
				}
			}
			scriptEngine.put(target.getName(), toXmlComplexElementData);
		}
		// The previous "from" binding is saved and put back after the assignments; if it was null,
		// the last assignment's value stays bound.
		Object oldFrom = scriptEngine.get("from");

		for (XMLElement assignmentElement : assignments) {
			String from = ((Assignment) assignmentElement).getFromExpression().toValue();
			String to = ((Assignment) assignmentElement).getToExpression().toValue();
			// An assignment with an empty from or to expression is skipped without notice.
			if (!from.isEmpty() && !to.isEmpty()) {
				if (to.endsWith(";")) {
					to = to.substring(0, to.length() - 1);
				}
				try {
					String script = null;
					// The from expression is evaluated first, and its result is bound as "from"
					// just before the generated script runs.
					Object result = scriptEngine.eval(from);
					if (result instanceof XMLElement) {
						XMLElement elementType = ((XMLElement) result).getElementType();
						if (elementType != null && elementType instanceof Element) {
							// A base64Binary element is passed on as its value string instead of
							// the element itself.
							if (((Element) elementType).getType().endsWith("base64Binary")) {
								result = ((XMLElement) result).toValue();
							}
						}

						// A target ending in a get call becomes a set on the same owner: for to =
						// m.get("name"), mIndex is 1, the attr substring from index 7 to length
						// minus 2 is name, and the script is m.set("name",from);. mIndex must be
						// above 0, so the call needs an owner.
						int mIndex = to.lastIndexOf(".get(");
						if (mIndex > 0) {
							String attr = to.substring(mIndex + 6, to.length() - 2);
							script = to.substring(0, mIndex) + ".set(\"" + attr + "\",from);";
						} else {
							if (to.endsWith(";")) {
								to = to.substring(0, to.length() - 1);
							}
							// Otherwise the element result is renamed to the target expression
							// text and assigned directly.
							if (result instanceof XMLElement) {
								((XMLElement) result).setElementName(to);
							}
							script = to + "=from;";
						}
					} else {
						// For a non-element result the target expression is itself evaluated to
						// pick the form: an XMLElement target gets setValue(from), anything else a
						// plain assignment.
						Object toElement = scriptEngine.eval(to);
						if (toElement instanceof XMLElement) {
							script = to + ".setValue(from);";
						} else {
							if (to.endsWith(";")) {
								to = to.substring(0, to.length() - 1);
							}
							script = to + "=from;";
						}
					}

					scriptEngine.put("from", result);
					scriptEngine.eval(script);
				} catch (ScriptException e) {
					// A failing script is printed and rethrown, which abandons the remaining
					// assignments and the expression and leaves "from" unrestored.
					e.printStackTrace();
					throw e;
				}
			}
		}

		if (oldFrom != null) {
			scriptEngine.put("from", oldFrom);
		}

		// The transformation expression runs after all assignments, so it sees their results.
		if (!expression.trim().isEmpty()) {
			try {
				scriptEngine.eval(expression);
			} catch (ScriptException e) {
				e.printStackTrace();
				throw e;
			}
		}

		// Without a target structure, whatever the script left under the target's name is returned
		// as is.
		if (xmlComplexElement == null) {
			return scriptEngine.get(target.getName());
		}

		Document doc = XMLModelUtils.createDocument();
		XMLComplexElement transformedComplexElement = (XMLComplexElement) scriptEngine.get(target.getName());
		// Source fields whose names are absent from the transformed target are added to it, so
		// unassigned source data carries over into the result.
		if (fromXmlComplexElementData != null) {
			for (XMLElement element : (List<XMLElement>) (List) fromXmlComplexElementData.getXMLAttributes()) {
				if (transformedComplexElement.get(element.toName()) == null) {
					transformedComplexElement.add(element);
				}
			}
		}
		// The prefix "m" matches the one used when the structures were generated above.
		new XMLModelCodec().encode(doc, transformedComplexElement, "m");
		return XMLModelUtils.getXml(doc).getBytes();
	}

}
