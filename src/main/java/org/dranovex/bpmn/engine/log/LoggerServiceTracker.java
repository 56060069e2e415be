/*
 * Keeps the engine's logger in step with OSGi registrations of Logger. An added service is fetched
 * and installed, a modified one is installed again, and a removed one is replaced by the default
 * logger and released.
 */
package org.dranovex.bpmn.engine.log;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.dranovex.bpmn.engine.BPMEngine;

/**
 * Set up logger service tracker for Dranovex BPM Engine. The logger could be
 * dynamically modified through OSGi service registration.
 * 
 *
 */

public class LoggerServiceTracker<S, T> extends ServiceTracker<S, T> {

	private static final int ADDED = 1;
	private static final int MODIFIED = 2;
	private static final int REMOVED = 3;

	private BundleContext context;

	public LoggerServiceTracker(BundleContext context) {
		// Tracks by interface name with no filter; with a null customizer the tracker calls the
		// overridden methods below.
		super(context, Logger.class.getName(), null);
		this.context = context;
	}

	public T addingService(ServiceReference<S> reference) {
		Logger service = (Logger) this.context.getService(reference);
		processLogger(ADDED, reference, service);
		// Returning the service tells the tracker to keep tracking it.
		return (T) service;
	}

	public void modifiedService(ServiceReference<S> reference, T service) {
		processLogger(MODIFIED, reference, (Logger) service);
	}

	public void removedService(ServiceReference<S> reference, T service) {
		processLogger(REMOVED, reference, (Logger) service);
	}

	private void processLogger(int action, ServiceReference<S> reference,
			Logger logger) {
		switch (action) {
		case MODIFIED:
			// Setting null first restores the default before the modified logger replaces it.
			BPMEngine.getEngine()
					.setLogger(null);
			// falls through to install the modified logger
		case ADDED:
			BPMEngine.getEngine()
					.setLogger(logger);
			break;
		case REMOVED:
			BPMEngine.getEngine()
					.setLogger(null);
			// Balances the getService call made in addingService.
			this.context.ungetService(reference);
			break;
		default:
			break;
		}
	}

}
