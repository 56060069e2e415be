/*
 * Tracks OSGi services registered under the WSEndPoint interface name and mirrors their lifecycle
 * into EndPointManager. Added services register their class by URI, modified ones are removed and
 * re-added, and removed ones are dropped and released. All three callbacks funnel through
 * processEndPoint.
 */
package org.dranovex.ws;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class EndPointServiceTracker<S, T> extends ServiceTracker<S, T>
{
    /**
     * Change-type codes used only to pick the branch in processEndPoint.
     */
    private static final int ADDED = 1;
    private static final int MODIFIED = 2;
    private static final int REMOVED = 3;
    private BundleContext context;
    private EndPointManager endPointManager;

    @SuppressWarnings("unchecked")
    public EndPointServiceTracker(BundleContext context, EndPointManager endPointManager)
    {
        // With a null customizer, the tracker's own overridden methods act as the callbacks.
        super(context, WSEndPoint.class.getName(), null);
        this.context = context;
        this.endPointManager = endPointManager;

    }

    public T addingService(final ServiceReference<S> reference)
    {
        // getService takes a use of the service; it is matched by ungetService in the REMOVED
        // branch.
        final WSEndPoint service = (WSEndPoint) context.getService(reference);
        processEndPoint(ADDED, reference, service);

        return (T) service;
    }

    @SuppressWarnings("unchecked")
    public void modifiedService(final ServiceReference<S> reference, final T service)
    {
        processEndPoint(MODIFIED, reference, (WSEndPoint) service);
    }

    @SuppressWarnings("unchecked")
    public void removedService(final ServiceReference<S> reference, final T service)
    {
        processEndPoint(REMOVED, reference, (WSEndPoint) service);
    }

    private void processEndPoint(int changetype, final ServiceReference<S> reference, WSEndPoint endPoint)
    {
        switch (changetype)
        {
        case ADDED:
            endPointManager.addWSEndPoint(endPoint);
            break;
        case MODIFIED:
            // Re-registers the class under the endpoint's current URI, replacing whatever is
            // stored there.
            endPointManager.removeWSEndPoint(endPoint);
            endPointManager.addWSEndPoint(endPoint);
            break;
        case REMOVED:
            endPointManager.removeWSEndPoint(endPoint);
            // Releases the service only after the manager has dropped it.
            context.ungetService(reference);
            break;
        }
    }

}
