package org.dranovex.bpmn.engine.log;

import org.dranovex.bpmn.engine.services.ServiceManager;

/**
 * LogService of BPMN Engine. The default behavior is not to debug.
 * 
 *
 */
public class LogService {

	private Logger emptyLogger = new EmptyLogger();
	private Logger logger = new DefaultLogger();

	private ServiceManager serviceManager;

	public LogService(ServiceManager manager) {
		this.serviceManager = manager;
	}

	public ServiceManager getServiceManager() {
		return this.serviceManager;
	}

	/**
	 * Returns a logger for use by the engine.
	 * 
	 * @return the logger
	 */
	public Logger getLogger() {
		// The system property is read on every call, so changing it at runtime switches output
		// immediately. A logger set through setLogger is kept but unused while it is off.
		if (Boolean.getBoolean("asaf.debug.output")) {
			return logger;
		} else {
			return emptyLogger;
		}
	}

	/**
	 * Sets a logger for use by the engine.
	 * 
	 * @param logger
	 *            - a logger instance The default logger is used if the param is
	 *            null.
	 */
	public void setLogger(Logger logger) {
		// A null argument restores a new DefaultLogger rather than silencing output. Silence comes
		// only from the debug property.
		if (logger == null)
			this.logger = new DefaultLogger();
		else
			this.logger = logger;
	}
}
