/*
 * Holds the single engine instance, which ties together the service manager, the web-service
 * component and a shared script engine, and passes view events on to listeners. Each service
 * getter delegates to the ServiceManager that the engine builds with itself. start brings up
 * endpoints, the job scheduler and the web service on a background thread and then signals views.
 * stop shuts the same parts down in reverse order.
 */
package org.dranovex.bpmn.engine;

import java.beans.PropertyChangeSupport;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Properties;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.json.JSONObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.dranovex.bpmn.engine.log.LogService;
import org.dranovex.bpmn.engine.log.Logger;
import org.dranovex.bpmn.engine.services.ActivityService;
import org.dranovex.bpmn.engine.services.AdminService;
import org.dranovex.bpmn.engine.services.AttachmentService;
import org.dranovex.bpmn.engine.services.EventService;
import org.dranovex.bpmn.engine.services.ProcessService;
import org.dranovex.bpmn.engine.services.RepositoryService;
import org.dranovex.bpmn.engine.services.RulesService;
import org.dranovex.bpmn.engine.services.SchedulerService;
import org.dranovex.bpmn.engine.services.ServiceManager;
import org.dranovex.bpmn.engine.services.WorklistService;
import org.dranovex.bpmn.engine.services.ws.EndPointService;
import org.dranovex.bpmn.engine.ws.EngineWS;
import org.dranovex.mail.MailService;

/**
 * This represents the Dranovex BPM Engine entry point.
 * 
 *
 */
public class BPMEngine {

	/**
	 * Created eagerly when the class loads, and the constructor is private, so this is the only
	 * instance.
	 */
	private static final BPMEngine ENGINE = new BPMEngine();

	/**
	 * Both are built during construction and receive this engine before its remaining fields are
	 * assigned.
	 */
	private EngineWS engineWS = new EngineWS(this);
	private ServiceManager serviceManager = new ServiceManager(this);

	private ScriptEngine scriptEngine;
	private PropertyChangeSupport changeSupport;
	private EventService eventService;

	private BPMEngine() {
		// singleton
	}

	public static BPMEngine getEngine() {
		return ENGINE;
	}

	public EngineWS getEngineWS() {
		return engineWS;
	}

	public void start(final Properties props) {
		// Runs on its own thread, so start returns before endpoints and the scheduler are up;
		// props goes to the scheduler as given.
		new Thread("Start Endpoints & JobScheduler") {
			@Override
			public void run() {
				getEndPointService().startAllEndpoints();
				getSchedulerService().startJobScheduler(props);
				engineWS.start();
				// Views are told to refresh only after all three components have been started.
				fireViewEvent("instanceChange", true);
				fireViewEvent("workItemChange", null);
			}
		}.start();
	}

	/**
	 * Stops in the reverse of start's order: web service, then scheduler, then endpoints.
	 */
	public void stop() {
		engineWS.stop();
		getSchedulerService().shutdownJobScheduler();
		getEndPointService().shutdownAllEndpoints();
	}

	public ScriptEngine getScriptEngine() {
		// Created on the first call and then reused. A failure in the standalone path returns null
		// without caching anything, so the next call tries again.
		if (scriptEngine == null) {
			// In standalone mode the Nashorn engine is created through its
			// factory class; otherwise it is looked up by name.
			if (Boolean.getBoolean("asaf.standalone")) {
				Class<?> clazz = null;
				try {
					clazz = Class
							.forName("org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory");
					Constructor<?> constructor = clazz.getDeclaredConstructor();
					NashornScriptEngineFactory factory = (NashornScriptEngineFactory) constructor
							.newInstance();
					scriptEngine = factory.getScriptEngine();
				} catch (Exception e) {
					return null;
				}
			} else {
				scriptEngine = (new ScriptEngineManager())
						.getEngineByName("nashorn");
			}
			try {
				// Loads the compatibility script into the new engine; a failure here is only
				// printed, and the engine is still returned.
				scriptEngine.eval("load('nashorn:mozilla_compat.js');");
			} catch (ScriptException e) {
				e.printStackTrace();
			}
			// Replaces the engine-scope bindings with an empty set once, so every later caller
			// shares these bindings.
			scriptEngine.setBindings(scriptEngine.createBindings(),
					ScriptContext.ENGINE_SCOPE);
		}
		return scriptEngine;
	}

	public boolean isJaxWsRuntimeAvailable() {
		try {
			Class.forName("com.sun.xml.ws.spi.ProviderImpl");
		} catch (ClassNotFoundException cnfe) {
			return false;
		}

		return true;
	}

	public boolean isYaoWebServiceAvailable() {
		try {
			Class.forName("org.dranovex.ws.YaoWebService");
		} catch (ClassNotFoundException cnfe) {
			return false;
		}

		return true;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	public RepositoryService getRepositoryService() {
		return serviceManager.getRepositoryService();
	}

	public ProcessService getProcessService() {
		return serviceManager.getProcessService();
	}

	public ActivityService getActivityService() {
		return serviceManager.getActivityService();
	}

	public WorklistService getWorklistService() {
		return serviceManager.getWorklistService();
	}

	public AttachmentService getAttachmentService() {
		return serviceManager.getAttachmentService();
	}

	public EndPointService getEndPointService() {
		return serviceManager.getEndPointService();
	}

	public MailService getMailService() {
		return serviceManager.getMailService();
	}

	public RulesService getRulesService() {
		return serviceManager.getRulesService();
	}

	public AdminService getAdminService() {
		return serviceManager.getAdminService();
	}

	public SchedulerService getSchedulerService() {
		return serviceManager.getSchedulerService();
	}

	public LogService getLogService() {
		return serviceManager.getLogService();
	}

	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}

	public void setChangeSupport(PropertyChangeSupport changeSupport) {
		this.changeSupport = changeSupport;
	}

	/**
	 * With no change support set, ("instanceChange", true) fires "instanceChange:::true", and a
	 * Map becomes the name plus ":::" plus its JSON text. Any other value, such as null, fires the
	 * bare name. With change support set, the property is always "view", with the name as old
	 * value and the payload as new value.
	 */
	public void fireViewEvent(String name, Object value) {
		if (changeSupport != null)
			changeSupport.firePropertyChange("view", name, value);
		else if (eventService != null) {
			String eventName = name;
			if (value instanceof Boolean) {
				eventName = eventName + ":::" + value;
			}
			if (value instanceof Map) {
				eventName = eventName + ":::"
						+ new JSONObject((Map) value).toString();
			}
			eventService
			.fireEvent(eventName);
		}
	}

	public Logger getLogger() {
		// Returns the configured logger only when the asaf.debug.output system property is true,
		// and otherwise a logger that does nothing.
		return serviceManager.getLogService().getLogger();
	}

	public void setLogger(Logger logger) {
		// Null restores the default console logger.
		serviceManager.getLogService().setLogger(logger);
	}

}
