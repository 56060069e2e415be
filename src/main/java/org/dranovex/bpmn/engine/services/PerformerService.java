package org.dranovex.bpmn.engine.services;

import java.util.Map;

import org.dranovex.bpmn.engine.persistence.JdbcDao;

/**
 * Performer actor service
 */
public class PerformerService {

	/** The service manager. */
	private ServiceManager serviceManager;

	/**
	 * Instantiates a new performer service.
	 *
	 * @param serviceManager the service manager
	 */
	public PerformerService(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	/**
	 * Gets the service manager.
	 *
	 * @return the service manager.
	 */
	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	/**
	 * Gets the username
	 *
	 * @param performer the performer
	 * @return the string username
	 */
	public String getUsername(String performer) {
		// A null or empty performer returns "" without a lookup. Otherwise the user record's
		// "userName" value is returned.
		if (performer != null && !performer.isEmpty()) {
			Map<String, Object> user = JdbcDao.getDao().getUser(performer);
			return (String) user.get("userName");
		} else {
			return "";
		}
	}

}
