package org.dranovex.bpmn.engine.log;

import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;

/**
 * DefaultLogger of BPMN Engine. The default behavior is to print to stdio.
 * 
 *
 */
public class DefaultLogger implements Logger {

	/**
	 * Process start log.
	 * 
	 * @param processInstanceId
	 *            - An identifier for the process instance (reqd; not null)
	 * @param process
	 *            - The modeled process (reqd; not null)
	 */
	@Override
	public void logStartProcess(Long processInstanceId, BPMNProcess process) {
		// Output appears only while asaf.debug.output is true, because LogService hands out
		// EmptyLogger otherwise. String concatenation prints a null id or process as "null" rather
		// than throwing.
		System.out.println("Start Process: " + process + ", process_instance_id: " + processInstanceId);
	}

	/**
	 * Process complete log.
	 * 
	 * @param processInstanceId
	 *            - An identifier for the process instance (reqd; not null)
	 * @param process
	 *            - The modeled process (reqd; not null)
	 */
	@Override
	public void logCompleteProcess(Long processInstanceId, BPMNProcess process) {
		System.out.println("Complete Process: " + process + ", process_instance_id: " + processInstanceId);
	}

	@Override
	public void logStartSubProcess(Long subProcessInstanceId, SubProcess process) {
		// Sub-process lines carry only the sub-process instance id. The parent process instance is
		// not passed in, so it cannot be printed.
		System.out.println("Start Sub-Process: " + process + ", sub_process_instance_id: " + subProcessInstanceId);
	}

	@Override
	public void logCompleteSubProcess(Long subProcessInstanceId, SubProcess process) {
		System.out.println("Complete Sub-Process: " + process + ", sub_process_instance_id: " + subProcessInstanceId);
	}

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
	@Override
	public void logStartActivity(Long processInstanceId, Long activityInstanceId, FlowNode node) {
		// Each activity line names the node and both ids, so lines from concurrent instances can
		// be separated by process_instance_id.
		System.out.println("Start Activity: " + node + ", process_instance_id: " + processInstanceId + ", activity_instance_id: " + activityInstanceId);
	}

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
	@Override
	public void logExecuteActivity(Long processInstanceId, Long activityInstanceId, FlowNode node) {
		// Each entry is a single println on System.out, which is synchronized per call, so an
		// entry is not interleaved with output from other threads.
		System.out.println("Execute Activity: " + node + ", process_instance_id: " + processInstanceId + ", activity_instance_id: " + activityInstanceId);
	}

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
	@Override
	public void logCompleteActivity(Long processInstanceId, Long activityInstanceId, FlowNode node) {
		System.out.println("Complete Activity: " + node + ", process_instance_id: " + processInstanceId + ", activity_instance_id: " + activityInstanceId);
	}
}
