/*
 * Holds the ServiceManager given at construction and returns it through its getter.
 */
package org.dranovex.bpmn.engine.services;

public class AdminService {
    private ServiceManager serviceManager;

    public AdminService(ServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }
}
