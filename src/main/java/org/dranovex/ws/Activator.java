/*
 * Starts two OSGi service trackers when the bundle starts and closes them when it stops. One
 * watches YaoWebService services and feeds the shared WebServiceManager. The other watches
 * WSEndPoint services and feeds the shared EndPointManager. Both managers are the static instances
 * held by YaoWebService.
 */
package org.dranovex.ws;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Used for tracking Dranovex Web Service components.
 */
public class Activator implements BundleActivator
{
    private ServiceTracker<YaoWebService, YaoWebService> webServiceTracker = null;
    private ServiceTracker<WSEndPoint, WSEndPoint> endPointTracker = null;

    public void start(BundleContext context) throws Exception
    {
        System.out.println(getClass().getPackage().getName() + " starting...");

        webServiceTracker = new WebServiceTracker<YaoWebService, YaoWebService>(context, YaoWebService.getWebServiceManager());
        webServiceTracker.open();

        endPointTracker = new EndPointServiceTracker<WSEndPoint, WSEndPoint>(context, YaoWebService.getEndPointManager());
        endPointTracker.open();
    }

    public void stop(BundleContext context) throws Exception
    {
        System.out.println(getClass().getPackage().getName() + " stopping...");

        // Trackers close in the reverse order of opening, and closing calls removedService for
        // each tracked service. stop relies on start having created both trackers.
        endPointTracker.close();
        webServiceTracker.close();
    }
}
