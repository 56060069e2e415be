package org.dranovex.bpmn.engine.log;

import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;

/**
 * Logger interface for Dranovex
 * 
 *
 */
public interface Logger {

	/**
	 * Process start log.
	 * 
	 * @param processInstanceId
	 *            - An identifier for the process instance (reqd; not null)
	 * @param process
	 *            - The modeled process (reqd; not null)
	 */
	public void logStartProcess(Long processInstanceId, BPMNProcess process);

	/**
	 * Process complete log.
	 * 
	 * @param processInstanceId
	 *            - An identifier for the process instance (reqd; not null)
	 * @param process
	 *            - The modeled process (reqd; not null)
	 */
	public void logCompleteProcess(Long processInstanceId, BPMNProcess process);

	/**
	 * SubProcess start log.
	 *
	 * @param subProcessInstanceId
	 *            - An identifier for the sub-process instance (reqd; not null)
	 * @param process
	 *            - The modeled sub-process (reqd; not null)
	 */
	public void logStartSubProcess(Long subProcessInstanceId, SubProcess process);

	/**
	 * SubProcess complete log.
	 *
	 * @param subProcessInstanceId
	 *            - An identifier for the sub-process instance (reqd; not null)
	 * @param process
	 *            - The modeled sub-process (reqd; not null)
	 */
	public void logCompleteSubProcess(Long subProcessInstanceId, SubProcess process);

	/**
	 * Activity start log.
	 * 
	 * @param processInstanceId
	 *            - An identifier for the process instance (reqd; not null)
	 * @param activityInstanceId
	 *            - An identifier for the activity (reqd; not null)
	 * @param node
	 *            - The modeled activity (reqd; not null)
	 */
	public void logStartActivity(Long processInstanceId, Long activityInstanceId, FlowNode node);

	/**
	 * Activity execution log.
	 * 
	 * @param processInstanceId
	 *            - An identifier for the process instance (reqd; not null)
	 * @param activityInstanceId
	 *            - An identifier for the activity (reqd; not null)
	 * @param node
	 *            - The modeled activity (reqd; not null)
	 */
	public void logExecuteActivity(Long processInstanceId, Long activityInstanceId, FlowNode node);

	/**
	 * Activity complete log.
	 * 
	 * @param processInstanceId
	 *            - An identifier for the process instance (reqd; not null)
	 * @param activityInstanceId
	 *            - An identifier for the activity (reqd; not null)
	 * @param node
	 *            - The modeled activity (reqd; not null)
	 */
	public void logCompleteActivity(Long processInstanceId, Long activityInstanceId, FlowNode node);
}
