/*
 * Starts and stops the engine bundle under OSGi. start opens a tracker that passes registered
 * Logger services to the engine, and stop closes that tracker before closing the shared database
 * connection.
 */
package org.dranovex.bpmn.engine;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.dranovex.bpmn.engine.log.Logger;
import org.dranovex.bpmn.engine.log.LoggerServiceTracker;
import org.dranovex.bpmn.engine.persistence.JdbcDao;

/**
 * Dranovex BPMN Engine Activator...
 *
 */

public class Activator implements BundleActivator {

	private ServiceTracker<Logger, Logger> loggerTracker = null;

	@Override
	public void start(BundleContext context) throws Exception {
		System.out.println(this.getClass().getPackage().getName()
				+ " starting...");
		loggerTracker = new LoggerServiceTracker<Logger, Logger>(context);
		loggerTracker.open();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		System.out.println(this.getClass().getPackage().getName()
				+ " stopping...");
		loggerTracker.close();
		// Closes the connection held by the shared data-access object, after logger tracking has
		// ended.
		JdbcDao.getDao().closeDBConnection();
	}
}
