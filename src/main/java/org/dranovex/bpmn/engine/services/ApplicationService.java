package org.dranovex.bpmn.engine.services;

/**
 * The model of application service of the certain application deployment.
 */
public class ApplicationService {

    private ServiceManager serviceManager;

    /**
     * Instantiates a new Application service according to the application deployment.
     *
     * @param serviceManager the service manager of the application deployment
     */
    public ApplicationService(ServiceManager serviceManager) {
        // The manager is stored as given, without a null check, and getServiceManager returns the
        // same reference.
        this.serviceManager = serviceManager;

    }

    public ServiceManager getServiceManager(){
        return serviceManager;
    }
}
