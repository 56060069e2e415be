/*
 * Starts and stops one Quartz scheduler, kept in the QuartzSchedulerService holder, and turns
 * timer events into TimerEventJob jobs grouped by process global key. The holder's scheduler is
 * the state all methods share: null means none is running, so startJobScheduler must come first or
 * scheduleTimerEvent only prints a message and skips the timer. scheduleTimerEvent gets a trigger
 * from buildTrigger, which parses the expression with the static helpers, and stores the ids in
 * the job data. unscheduleTimerEvents later reads those ids back to choose which jobs of the group
 * to delete.
 */
package org.dranovex.bpmn.engine.services;

import java.text.ParseException;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.dranovex.bpmn.engine.jobs.TimerEventJob;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.events.Event;
import org.dranovex.model.bpmn.elements.process.activities.Activity;

/**
 * Job scheduler service: starts and stops the Quartz scheduler and schedules the timer events of
 * running processes as TimerEventJob jobs, grouped by process global key.
 */
public class SchedulerService {

    /**
     * Appended to each job name so names stay unique within a group even when the same instance,
     * activity and event are scheduled twice; a repeated job key would make scheduleJob throw.
     * Being static, it is shared by every SchedulerService in the JVM.
     */
    private static final AtomicLong JOB_COUNTER = new AtomicLong();

    private ServiceManager serviceManager;
    private QuartzSchedulerService quartzSchedulerService = new QuartzSchedulerService();

    public SchedulerService(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }

    public QuartzSchedulerService getQuartzSchedulerService() {
        return quartzSchedulerService;
    }

    /**
     * Starts the job scheduler of the standalone engine. Properties holding Quartz settings
     * ("org.quartz.*") configure it; otherwise Quartz's default scheduler is used.
     *
     * @param props the engine properties, may be null
     */
    public void startJobScheduler(Properties props) {
        try {
            Scheduler scheduler;
            // Any single property name with the "org.quartz." prefix is enough to pick the
            // configured factory; properties holding only engine settings fall through to the
            // default scheduler.
            if (props != null && props.stringPropertyNames().stream().anyMatch(n -> n.startsWith("org.quartz."))) {
                scheduler = new StdSchedulerFactory(props).getScheduler();
            } else {
                scheduler = StdSchedulerFactory.getDefaultScheduler();
            }
            // The scheduler is started before it is stored, so the holder only receives a started
            // scheduler; if building or starting fails, the holder keeps its previous value.
            scheduler.start();
            quartzSchedulerService.setScheduler(scheduler);
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    public void shutdownJobScheduler() {
        Scheduler scheduler = quartzSchedulerService.getScheduler();
        if (scheduler == null) {
            return;
        }
        try {
            scheduler.shutdown();
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
        // Cleared even when shutdown threw, so later schedule and unschedule calls return early
        // instead of using this scheduler.
        quartzSchedulerService.setScheduler(null);
    }

    /**
     * Schedules a timer event. The expression is the timer definition's chosen child: timeDate
     * (an ISO 8601 date-time), timeDuration (an ISO 8601 duration from now) or timeCycle (an ISO
     * 8601 repeating interval "R[n]/[start/]duration", or a Quartz cron expression).
     *
     * @throws ParseException when the expression cannot be read
     */
    public void scheduleTimerEvent(String globalKey, Long processInstanceId, Long outerInstanceId, Long activityInstanceId,
            Activity attachedTo, Event timerEvent, XMLElement timerExpression) throws ParseException {
        Scheduler scheduler = quartzSchedulerService.getScheduler();
        if (scheduler == null) {
            System.out.println("No job scheduler running: timer event " + timerEvent + " not scheduled.");
            return;
        }
        // Built before the job so a ParseException leaves the call with nothing scheduled.
        Trigger trigger = buildTrigger(timerExpression);

        JobDataMap dataMap = new JobDataMap();
        dataMap.put(TimerEventJob.PROCESS_GLOBAL_KEY, globalKey);
        // The job reads the ids with getLong, so each one must be present.
        dataMap.put(TimerEventJob.PROCESS_INSTANCE_ID, processInstanceId == null ? 0L : processInstanceId.longValue());
        dataMap.put(TimerEventJob.OUTER_INSTANCE_ID, outerInstanceId == null ? 0L : outerInstanceId.longValue());
        dataMap.put(TimerEventJob.ACTIVITY_INSTANCE_ID, activityInstanceId == null ? 0L : activityInstanceId.longValue());
        dataMap.put(TimerEventJob.ATTACHED_TO_ACTIVITY, attachedTo);
        dataMap.put(TimerEventJob.TIMER_EVENT, timerEvent);

        // For example, process instance 12, no activity instance, event "t1" and counter 7 give
        // "TimerEvent_12_null_t1_7": a null id shows as "null" here, although the data map holds
        // 0.
        String name = "TimerEvent_" + processInstanceId + "_" + activityInstanceId + "_" + timerEvent.getId() + "_"
                + JOB_COUNTER.incrementAndGet();
        JobDetail job = JobBuilder.newJob(TimerEventJob.class).withIdentity(name, globalKey).usingJobData(dataMap)
                .build();
        try {
            scheduler.scheduleJob(job, trigger);
        } catch (SchedulerException e) {
            // Scheduling failures are only printed; the caller gets no exception.
            e.printStackTrace();
        }
    }

    /**
     * Removes the timer jobs of a global key, limited to one process instance and/or one activity
     * instance when those are given.
     */
    public void unscheduleTimerEvents(String globalKey, Long processInstanceId, Long activityInstanceId) {
        Scheduler scheduler = quartzSchedulerService.getScheduler();
        if (scheduler == null || globalKey == null) {
            return;
        }
        try {
            // Only jobs in the group named by the global key are visited, the group
            // scheduleTimerEvent assigns.
            for (JobKey jobKey : scheduler.getJobKeys(GroupMatcher.jobGroupEquals(globalKey))) {
                // A job can be removed between listing its key and reading it, giving null.
                JobDetail job = scheduler.getJobDetail(jobKey);
                if (job == null) {
                    continue;
                }
                JobDataMap dataMap = job.getJobDataMap();
                // A null filter matches every job. A job scheduled without a process instance id
                // stores 0, so it only matches a filter of 0.
                if (processInstanceId != null
                        && dataMap.getLong(TimerEventJob.PROCESS_INSTANCE_ID) != processInstanceId.longValue()) {
                    continue;
                }
                if (activityInstanceId != null
                        && dataMap.getLong(TimerEventJob.ACTIVITY_INSTANCE_ID) != activityInstanceId.longValue()) {
                    continue;
                }
                scheduler.deleteJob(jobKey);
            }
        } catch (SchedulerException e) {
            e.printStackTrace();
        }
    }

    private Trigger buildTrigger(XMLElement timerExpression) throws ParseException {
        // The kind comes from the element name and the text is trimmed; a null element gives an
        // empty text, rejected just below.
        String kind = timerExpression == null ? "" : timerExpression.toName();
        String text = timerExpression == null ? "" : timerExpression.toValue().trim();
        if (text.isEmpty()) {
            throw new ParseException("Empty timer expression", 0);
        }
        TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger();
        Date now = new Date();
        if ("timeDate".equals(kind)) {
            return builder.startAt(parseDate(text)).build();
        } else if ("timeDuration".equals(kind)) {
            return builder.startAt(addDuration(now, text)).build();
        } else if (text.startsWith("R")) {
            // ISO 8601 repeating interval: R5/PT10S, R/PT1M, R3/2030-01-01T00:00:00/PT1H
            String[] parts = text.split("/");
            String repeat = parts[0].substring(1);
            String durationText = null;
            Date start = null;
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].startsWith("P")) {
                    durationText = parts[i];
                } else if (start == null && durationText == null) {
                    start = parseDate(parts[i]);
                }
            }
            if (durationText == null) {
                throw new ParseException("No duration in timer cycle: " + text, 0);
            }
            // Without a start the first firing is one interval from now: "R5/PT10S" first fires
            // after 10 seconds.
            Date firstFire = start != null ? start : addDuration(now, durationText);
            // The interval is measured by adding the duration to now, so "PT10S" gives 10000 ms,
            // while months and years take their calendar length from today.
            long interval = addDuration(now, durationText).getTime() - now.getTime();
            SimpleScheduleBuilder schedule = SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(interval);
            // "R/PT1M" has an empty count and repeats every minute forever.
            if (repeat.isEmpty()) {
                schedule = schedule.repeatForever();
            } else {
                // Quartz counts repeats after the first firing, so "R5" gives 4 repeats and 5
                // firings; "R1" and "R0" both fire once.
                schedule = schedule.withRepeatCount(Math.max(0, parseInt(repeat, text) - 1));
            }
            return builder.startAt(firstFire).withSchedule(schedule).build();
        } else {
            // Any other text is read as a cron expression, whose constructor throws ParseException
            // on bad syntax; the trigger starts at once.
            return builder.withSchedule(CronScheduleBuilder.cronSchedule(new CronExpression(text))).build();
        }
    }

    /**
     * Turns a bad count such as "Rx/PT1M" into a ParseException that quotes the whole expression.
     */
    private static int parseInt(String value, String text) throws ParseException {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ParseException("Bad repeat count in timer cycle: " + text, 0);
        }
    }

    private static Date parseDate(String text) throws ParseException {
        try {
            // The text must be in the XML Schema date-time form, for example
            // "2030-01-01T00:00:00".
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(text).toGregorianCalendar().getTime();
        } catch (IllegalArgumentException | DatatypeConfigurationException e) {
            throw new ParseException("Bad timer date: " + text, 0);
        }
    }

    private static Date addDuration(Date from, String text) throws ParseException {
        try {
            Duration duration = DatatypeFactory.newInstance().newDuration(text);
            Date date = new Date(from.getTime());
            // Duration.addTo changes the Date it is given, so a copy is used; otherwise
            // buildTrigger's shared "now" would move between the first-firing and interval steps.
            duration.addTo(date);
            return date;
        } catch (IllegalArgumentException | UnsupportedOperationException | DatatypeConfigurationException e) {
            throw new ParseException("Bad timer duration: " + text, 0);
        }
    }
}
