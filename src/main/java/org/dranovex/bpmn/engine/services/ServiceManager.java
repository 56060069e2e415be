/*
 * Builds one instance of each engine service in its constructor and hands out those same instances
 * through its getters for as long as it lives. Every service except the mail service is given this
 * manager, so services reach the engine and each other through it.
 */
package org.dranovex.bpmn.engine.services;

import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.log.LogService;
import org.dranovex.bpmn.engine.services.ws.EndPointService;
import org.dranovex.mail.MailService;

/**
 * Creates and hands out the engine's services.
 */
public class ServiceManager {

    private BPMEngine engine;

    /**
     * Fields are assigned in the constructor in declaration order, and a getter returns null until
     * its field is assigned. A service constructor must therefore not use the getter of a service
     * created after it; ProcessService asking for the log service there, for example, would get
     * null.
     */
    private RepositoryService repositoryService;
    private ProcessService processService;
    private ActivityService activityService;
    private WorklistService worklistService;
    private AttachmentService attachmentService;
    private PerformerService performerService;
    private ApplicationService applicationService;
    private AdminService adminService;
    private SchedulerService schedulerService;
    private LogService logService;
    private EndPointService endPointService;
    private RulesService rulesService;
    private MailService mailService;

    /**
     * Instantiates the service manager and all of its services. The engine is still being
     * constructed at this point, so BPMEngine.getEngine() returns null here and in every service
     * constructor; the engine is taken from the argument instead.
     *
     * @param engine the engine
     */
    public ServiceManager(BPMEngine engine) {
        // Assigned before any service is created, so a service constructor that calls getEngine()
        // on this manager already gets the engine and not null.
        this.engine = engine;
        // Created first, so its constructor can reach the engine but none of the other services.
        repositoryService = new RepositoryService(this);
        processService = new ProcessService(this);
        activityService = new ActivityService(this);
        worklistService = new WorklistService(this);
        attachmentService = new AttachmentService(this);
        performerService = new PerformerService(this);
        applicationService = new ApplicationService(this);
        adminService = new AdminService(this);
        schedulerService = new SchedulerService(this);
        logService = new LogService(this);
        endPointService = new EndPointService(this);
        rulesService = new RulesService(this);
        // Built without the manager, so the mail service cannot reach the engine or the other
        // services through it.
        mailService = new MailService();
    }

    public BPMEngine getEngine() {
        return engine;
    }

    public RepositoryService getRepositoryService() {
        return repositoryService;
    }

    public ProcessService getProcessService() {
        return processService;
    }

    public ActivityService getActivityService() {
        return activityService;
    }

    public WorklistService getWorklistService() {
        return worklistService;
    }

    public AttachmentService getAttachmentService() {
        return attachmentService;
    }

    public PerformerService getPerformerService() {
        return performerService;
    }

    public ApplicationService getApplicationService() {
        return applicationService;
    }

    public AdminService getAdminService() {
        return adminService;
    }

    public SchedulerService getSchedulerService() {
        return schedulerService;
    }

    public LogService getLogService() {
        return logService;
    }

    public EndPointService getEndPointService() {
        return endPointService;
    }

    public RulesService getRulesService() {
        return rulesService;
    }

    public MailService getMailService() {
        return mailService;
    }
}
