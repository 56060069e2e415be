package org.dranovex.bpmn.engine.services.ws;

import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.transport.http.DeploymentDescriptorParser;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;

import jakarta.servlet.ServletContext;
import jakarta.xml.ws.Endpoint;

import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptException;

import org.dranovex.asaf.ASAFConfig;
import org.dranovex.bpmn.engine.persistence.JdbcDao;
import org.dranovex.bpmn.engine.services.ActivityService;
import org.dranovex.bpmn.engine.services.ServiceManager;
import org.dranovex.bpmn.engine.ws.servlet.WSServlet;
import org.dranovex.bpmn.engine.ws.servlet.WSServletDelegate;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.ws.EndPointInfo;
import org.dranovex.ws.YaoWebService;

/**
 * Serves the web service end points through which outside callers deliver messages to waiting
 * receive tasks and message catch events. A waiting node is recorded in YAO_END_POINT under the
 * URI "/dranovex/ws/<process id>/<node id>"; the rows stay there until the message arrives, so
 * they also tell which end points to serve after a restart.
 * <p>
 * In the web application (a ServletContext has been set) an end point is the endpoints.xml entry
 * for that URI, served by WSServlet through a ServletAdapter. Standalone, it is the WSEndPoint
 * class held by the EndPointManager for that URI, published on localhost at the web service port.
 */
public class EndPointService {

	private static final String URI_PREFIX = "/dranovex/ws/";

	private ServiceManager serviceManager;

	private ServletContext servletContext;
	private Container container;
	private DeploymentDescriptorParser.AdapterFactory<ServletAdapter> adapterFactory;
	private WSServletDelegate servletDelegate;

	/**
	 * Web application: adapters keyed by url pattern (the URI without "/dranovex").
	 */
	private Map<String, ServletAdapter> servletAdapters = new HashMap<String, ServletAdapter>();

	/**
	 * Standalone: published end points keyed by URI.
	 */
	private Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();

	public EndPointService(ServiceManager serviceManager) {
		this.serviceManager = serviceManager;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public void setAdapterFactory(DeploymentDescriptorParser.AdapterFactory<ServletAdapter> adapterFactory) {
		this.adapterFactory = adapterFactory;
	}

	public void setServletDelegate(WSServletDelegate servletDelegate) {
		this.servletDelegate = servletDelegate;
	}

	/**
	 * Records that the node waits for a message and makes sure its end point is served.
	 */
	public void registerEndPoint(String globalKey, String processId, Long processInstanceId, Long activityInstanceId, FlowNode node) throws ScriptException, ParseException {
		// Every instance waiting at the same node shares this URI. One end point serves them all,
		// and a row per waiting activity instance tells them apart.
		String uri = URI_PREFIX + processId + "/" + node.getId();
		JdbcDao.getDao().createEndPoint(globalKey, processId, processInstanceId, activityInstanceId, node, uri);
		// startEndPoint skips URIs already served, so a second waiting instance does not publish
		// again.
		startEndPoint(uri);
	}

	/**
	 * Delivers a message to the node waiting on the URI in the given process instance, or, for a
	 * null id, to the first node waiting on it in any instance. The content is stored in the node's
	 * data output for the message (as XML when its item has a schema structure, else as text), the
	 * waiting row is removed and the node is completed, which moves the process on. Returns
	 * "success", or "no waiting instance" when nothing waits on the URI.
	 */
	public String invokeEndPoint(String uri, Long processInstanceId, byte[] xml) throws ScriptException, ParseException {
		Map<String, Object> endPoint = JdbcDao.getDao().getEndPointByURI(processInstanceId, uri);
		if (endPoint.isEmpty()) {
			return "no waiting instance";
		}
		Long instanceId = (Long) endPoint.get("process_instance_id");
		Long activityInstanceId = (Long) endPoint.get("activity_instance_id");

		Definitions definitions = serviceManager.getRepositoryService().getBPMNDefinitionByGlobalKey((String) endPoint.get("global_key"));
		// A node of a process called from an imported model lives in that model.
		Map<String, Object> processInstance = serviceManager.getProcessService().getProcessInstanceById(instanceId);
		// Only an external value of exactly Integer 1 switches models. A null or any other value
		// keeps the main definitions, and so does a missing imported model.
		if (Integer.valueOf(1).equals(processInstance.get("external"))) {
			Definitions imported = definitions.getImportedBPMNModel(definitions.getNamespaces().get(processInstance.get("namespace")));
			if (imported != null) {
				definitions = imported;
			}
		}
		FlowNode node = (FlowNode) BPMNModelUtils.getFlowElement(definitions, (String) endPoint.get("activity_id"));

		ActivityService activityService = serviceManager.getActivityService();
		// The message is stored before the node completes, so the data output already holds it
		// when the process moves on.
		activityService.updateMessageData(activityInstanceId, node, xml);
		// Removed by its own id, so other instances waiting on the same URI keep their rows.
		JdbcDao.getDao().deleteEndPoint((Long) endPoint.get("id"));

		// The outer instance id and the loop counter are read from the activity instance record.
		Map<String, Object> activityInstance = activityService.getActivityInstance(activityInstanceId);
		activityService.completeActivity(instanceId, (Long) activityInstance.get("outer_instance_id"), activityInstanceId, (Integer) activityInstance.get("loopCounter"), node);
		return "success";
	}

	/**
	 * Serves the end point of every URI a node is waiting on (standalone start).
	 */
	public void startAllEndpoints() {
		// A URI shared by several waiting rows is served only once, because startEndPoint skips
		// URIs it already holds.
		for (String uri : JdbcDao.getDao().getAllEndPoints()) {
			startEndPoint(uri);
		}
	}

	/**
	 * Stops every end point this service serves. The waiting rows are kept, so the end points are
	 * served again on the next start.
	 */
	public synchronized void shutdownAllEndpoints() {
		// Both maps are cleared, so a later start publishes or registers these URIs anew rather
		// than skipping them.
		for (Endpoint endpoint : endpoints.values()) {
			endpoint.stop();
		}
		endpoints.clear();
		for (ServletAdapter adapter : servletAdapters.values()) {
			adapter.getEndpoint().dispose();
		}
		servletAdapters.clear();
	}

	/**
	 * The endpoints.xml entries of the URIs nodes are waiting on; URIs without an entry are left
	 * out. The set is a new one the caller may add to.
	 */
	public Set<EndPointInfo> getAllEndPoints() {
		Set<EndPointInfo> infos = new HashSet<EndPointInfo>();
		for (String uri : JdbcDao.getDao().getAllEndPoints()) {
			EndPointInfo info = YaoWebService.getEndPointManager().getEndPointInfo(uri);
			if (info != null) {
				infos.add(info);
			}
		}
		return infos;
	}

	/**
	 * Keeps the adapters created at start-up and maps WSServlet to their url patterns.
	 */
	public synchronized void addServletAdapters(Map<String, ServletAdapter> adapters) {
		// Entries are keyed by url pattern, so startEndPoint leaves these end points alone.
		servletAdapters.putAll(adapters);
		WSServlet.registerWSServlet(adapters.values(), servletContext);
	}

	/**
	 * Serves the end point of the URI unless it is served already. In the web application the
	 * adapter is registered with the servlet delegate; a request reaches it through a WSServlet
	 * mapping that covers its url pattern (servlets can only be mapped while the application
	 * starts).
	 */
	private synchronized void startEndPoint(String uri) {
		// A non-null servlet context selects web-application mode. Otherwise the end point is
		// published standalone.
		if (servletContext != null) {
			EndPointInfo info = YaoWebService.getEndPointManager().getEndPointInfo(uri);
			if (info == null) {
				System.out.println("No end point configured for " + uri);
			} else if (!servletAdapters.containsKey(info.getUri())) {
				servletAdapters.put(info.getUri(), WSServlet.registerEndpoint(info, servletContext, container, adapterFactory, servletDelegate));
			}
		} else if (!endpoints.containsKey(uri)) {
			Object implementor = YaoWebService.getEndPointManager().createEndPointObject(uri);
			if (implementor == null) {
				System.out.println("No end point registered for " + uri);
			} else {
				// The runtime port setting wins. Otherwise the configured setting is used, with
				// the default value when none is configured.
				String port = YaoWebService.getWebservicePort();
				if (port == null) {
					port = ASAFConfig.getSetting(YaoWebService.KEY_WEB_SERVICE_PORT, YaoWebService.DEFAULT_WEB_SERVICE_PORT);
				}
				// Bound to localhost only, so only local callers reach standalone end points.
				endpoints.put(uri, Endpoint.publish("http://localhost:" + port + uri, implementor));
			}
		}
	}
}
