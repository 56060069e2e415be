/*
 * Quartz job that runs when a BPMN timer event fires. It reads the process instance, the timer
 * event and any attached activity from the job's data map. A cancelling boundary timer, or an
 * interrupting start event of an event subprocess, aborts the activity it belongs to. A timer
 * catch event behind an event-based gateway aborts the gateway's other waiting targets. Then a new
 * thread starts the timer event's own instance, logs it and completes it, and stops every process
 * under the global key if completion throws.
 */
package org.dranovex.bpmn.engine.jobs;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.common.SequenceFlow;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.events.Event;
import org.dranovex.model.bpmn.elements.events.IntermediateCatchEvent;
import org.dranovex.model.bpmn.elements.events.StartEvent;
import org.dranovex.model.bpmn.elements.gateways.EventBasedGateway;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.CallActivity;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;

public class TimerEventJob implements Job {

    /**
     * Keys under which the scheduler stores this job's data; execute reads each one back from the
     * job detail's data map.
     */
    public final static String PROCESS_GLOBAL_KEY = "process_global_key";
    public final static String PROCESS_INSTANCE_ID = "process_instance_id";
    public final static String OUTER_INSTANCE_ID = "outer_instance_id";
    public final static String ACTIVITY_INSTANCE_ID = "activity_instance_id";
    public final static String ATTACHED_TO_ACTIVITY = "attached_to_activity";

    public final static String TIMER_EVENT = "timer_event";

    public TimerEventJob() {
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {

        final JobKey jobKey = context.getJobDetail().getKey();

        JobDataMap dataMap = context.getJobDetail().getJobDataMap();
        final String globalKey = dataMap.getString(PROCESS_GLOBAL_KEY);
        final Long processInstanceId = dataMap.getLong(PROCESS_INSTANCE_ID);
        final Event event = (Event) dataMap.get(TIMER_EVENT);
        final Activity activity = (Activity) dataMap.get(ATTACHED_TO_ACTIVITY);
        final Long outerInstanceId = dataMap.getLong(OUTER_INSTANCE_ID);
        final Long activityInstanceId = dataMap.getLong(ACTIVITY_INSTANCE_ID);
        // Prints each firing to standard output together with the IDs and elements it will act on.
        System.out.println("TimerEventJob: " + jobKey + " executing at " + new Date() + "\n  process_instance_id: "
                + processInstanceId + "\n  timer event: " + event + "\n  attached to activity: " + activity
                + "\n  activity_instance_id: " + activityInstanceId);

        // An attached activity means the timer is either a boundary event on that activity or the
        // start event of an event subprocess inside it.
        if (activityInstanceId != null && activity != null) {
            // Only cancelling boundary timers and interrupting event-subprocess starts abort the
            // activity; non-interrupting ones leave it running and go straight to completion
            // below.
            if ((event instanceof BoundaryEvent && ((BoundaryEvent) event).cancelActivity())
                    || (event.isStartEventOfEventSubProcess()
                            && (((StartEvent) event).isInterrupting() == true))) {
                // For a call activity, the abort uses the process instance ID stored on the call
                // activity's instance row, not the one stored in the job.
                if (activity instanceof CallActivity) {
                    Map<String, Object> callActivityInstance = BPMEngine
                            .getEngine()
                            .getActivityService()
                            .getActivityInstance(
                                    activityInstanceId);
                    BPMEngine
                            .getEngine()
                            .getActivityService()
                            .abortActivity(
                                    (Long) callActivityInstance.get("process_instance_id"),
                                    activityInstanceId,
                                    activity,
                                    "closed.terminated");
                }
                else {
                    // Any other activity is aborted within the job's own process instance, with
                    // the terminal state "closed.terminated".
                    BPMEngine
                            .getEngine()
                            .getActivityService()
                            .abortActivity(
                                    processInstanceId,
                                    activityInstanceId,
                                    activity,
                                    "closed.terminated");
                }
            }
        }
        else if (event instanceof IntermediateCatchEvent) {
            // terminate the other events
            EventBasedGateway gateway = ((IntermediateCatchEvent) event)
                    .isUsedInExclusiveEventGateway();
            // With no exclusive event gateway before the catch event, there are no competing
            // branches to cancel.
            if (gateway != null) {
                for (SequenceFlow seq : gateway.getOutgoingSequenceFlows()) {
                    FlowNode target = seq.getTargetFlowNode();
                    // Skips the timer's own branch. Each other target's waiting instance is found
                    // by its element ID in this process instance and aborted, so only the event
                    // that fired goes on.
                    if (target != event) {
                        Long targetActivityInstanceId = (Long)BPMEngine
                        .getEngine()
                        .getActivityService()
                        .getActivityInstance(processInstanceId, target.getId())
                        .get("id");
                        
                        BPMEngine
                        .getEngine()
                        .getActivityService()
                        .abortActivity(
                                processInstanceId, targetActivityInstanceId,
                                target,"closed.terminated");
                    }
                }
            }
            
        }

        // Completion runs on a separate thread, so execute returns at once and exceptions thrown
        // here never reach Quartz. The aborts above have already finished before it starts.
        new Thread("Complete Activity") {
            public void run() {

                // For an event-subprocess start, the enclosing subprocess (the event's
                // grandparent) is set running under outerInstanceId and logged before the event
                // itself.
                if (event.isStartEventOfEventSubProcess()) {
                    SubProcess process = (SubProcess) event.getParent().getParent();
                    BPMEngine.getEngine().getActivityService().changeActivityInstanceState(
                            outerInstanceId,
                            "open.running");
                    BPMEngine.getEngine().getLogger().logStartActivity(processInstanceId, outerInstanceId, process);

                }
                // Sets the timer event's own instance under the outer instance to running; the
                // returned ID is used for both logging and completion.
                Long startedInstanceId = BPMEngine.getEngine().getActivityService()
                        .changeActivityInstanceState(
                                processInstanceId, outerInstanceId, event,0, "open.running",
                                null);
                BPMEngine.getEngine().getLogger().logStartActivity(processInstanceId, startedInstanceId, event);

                try {
                    BPMEngine.getEngine().getActivityService()
                            .completeActivity(
                                    processInstanceId, outerInstanceId, startedInstanceId, 0,event);
                } catch (Exception e) {
                    // Any failure while completing aborts every process under the global key with
                    // the state "closed.aborted".
                    e.printStackTrace();
                    BPMEngine.getEngine().getProcessService().stopProcesses(globalKey, "closed.aborted");
                }
            }
        }.start();

    }
}
