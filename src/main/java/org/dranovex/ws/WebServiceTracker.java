/*
 * Tracks OSGi services registered under the YaoWebService class name and mirrors them into
 * WebServiceManager. Added services are published on a background thread, and modified ones are
 * stopped and published again. Removed ones are stopped and released. WebServiceManager may skip
 * either step depending on the shutdown mode and uninstall flag.
 */
package org.dranovex.ws;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class WebServiceTracker<S, T> extends ServiceTracker<S, T>
{
    /**
     * Change-type codes used only to pick the branch in processComponent.
     */
    private static final int ADDED = 1;
    private static final int MODIFIED = 2;
    private static final int REMOVED = 3;
    private BundleContext context;
    private WebServiceManager webServiceManager;

    @SuppressWarnings("unchecked")
    public WebServiceTracker(BundleContext context, WebServiceManager webServiceManager)
    {
        // With a null customizer, the tracker's own overridden methods act as the callbacks.
        super(context, YaoWebService.class.getName(), null);
        this.context = context;
        this.webServiceManager = webServiceManager;

    }

    public T addingService(final ServiceReference<S> reference)
    {
        // getService takes a use of the service; it is matched by ungetService in the REMOVED
        // branch.
        final YaoWebService service = (YaoWebService) context.getService(reference);
        processComponent(ADDED, reference, service);

        return (T) service;
    }

    public void modifiedService(final ServiceReference<S> reference, final T service)
    {
        processComponent(MODIFIED, reference, (YaoWebService) service);
    }

    @SuppressWarnings("unchecked")
    public void removedService(final ServiceReference<S> reference, final T service)
    {
        processComponent(REMOVED, reference, (YaoWebService) service);
    }

    private void processComponent(int changetype, final ServiceReference<S> reference, YaoWebService webService)
    {
        switch (changetype)
        {
        case ADDED:
            webServiceManager.addWebService(webService);
            break;
        case MODIFIED:
            // Stops the endpoint stored under the current URI and publishes again, so a new port
            // for the same URI takes effect.
            webServiceManager.removeWebService(webService);
            webServiceManager.addWebService(webService);
            break;
        case REMOVED:
            webServiceManager.removeWebService(webService);
            // Releases the service only after the manager has been asked to stop it.
            context.ungetService(reference);
            break;
        }
    }

}
