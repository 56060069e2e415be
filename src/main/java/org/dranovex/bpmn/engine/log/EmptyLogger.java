package org.dranovex.bpmn.engine.log;

import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;

/**
 * Empty logger of BPMN Engine. The default behavior is to do nothing.
 * 
 *
 */
public class EmptyLogger implements Logger {

	/**
	 * Returned by LogService whenever asaf.debug.output is not true. Every method ignores its
	 * arguments, so null ids or elements are accepted.
	 */
	@Override
	public void logStartProcess(Long processInstanceId, BPMNProcess process) {
		// Do nothing
	}

	@Override
	public void logCompleteProcess(Long processInstanceId, BPMNProcess process) {
		// Do nothing
	}

	@Override
	public void logStartSubProcess(Long subProcessInstanceId, SubProcess process) {
		// Do nothing
	}

	@Override
	public void logCompleteSubProcess(Long subProcessInstanceId, SubProcess process) {
		// Do nothing
	}

	@Override
	public void logStartActivity(Long processInstanceId, Long activityInstanceId, FlowNode node) {
		// Do nothing
	}

	@Override
	public void logExecuteActivity(Long processInstanceId, Long activityInstanceId, FlowNode node) {
		// Do nothing
	}

	@Override
	public void logCompleteActivity(Long processInstanceId, Long activityInstanceId, FlowNode node) {
		// Do nothing
	}
}
