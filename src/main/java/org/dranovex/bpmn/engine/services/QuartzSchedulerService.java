package org.dranovex.bpmn.engine.services;

import org.quartz.Scheduler;

/**
 * Holds the Quartz scheduler that runs the engine's timer jobs. The web start sets a scheduler it
 * built itself; the standalone start sets the one SchedulerService builds.
 */
public class QuartzSchedulerService {

    /**
     * Null until a start sets it and again after shutdown; SchedulerService checks for null before
     * it schedules or removes jobs.
     */
    private Scheduler scheduler;

    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Sets the scheduler; null when the scheduler has been shut down.
     *
     * @param scheduler the scheduler
     */
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }
}
