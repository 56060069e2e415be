package org.dranovex.bpmn.engine.ws.servlet;

import com.sun.xml.ws.transport.http.servlet.ServletAdapter;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Does the work of WSServlet with the request handling of the JAX-WS runtime's servlet delegate.
 * Adapters may be added at any time through registerEndpointUrlPattern; a request goes to the
 * adapter whose url pattern equals its path inside the context (e.g. "/ws/EngineWS"), or else to
 * the first adapter whose pattern ends with "/*" and covers the path. A request matching no
 * adapter gets the runtime's not-found page. destroy disposes the endpoints of all registered
 * adapters.
 */
public class WSServletDelegate extends com.sun.xml.ws.transport.http.servlet.WSServletDelegate {

	private final Map<String, ServletAdapter> fixedUrlPatternAdapters = new ConcurrentHashMap<String, ServletAdapter>();
	private final List<ServletAdapter> pathUrlPatternAdapters = new CopyOnWriteArrayList<ServletAdapter>();

	public WSServletDelegate(ServletContext servletContext) {
		// Starts with an empty list. registerEndpointUrlPattern appends to the base class's
		// adapters, which destroy disposes.
		super(new CopyOnWriteArrayList<ServletAdapter>(), servletContext);
	}

	/**
	 * A later adapter with the same url pattern replaces the earlier one.
	 */
	public void registerEndpointUrlPattern(ServletAdapter adapter) {
		String urlPattern = adapter.urlPattern;
		if (urlPattern.endsWith("/*")) {
			pathUrlPatternAdapters.add(adapter);
		} else {
			fixedUrlPatternAdapters.put(urlPattern, adapter);
		}
		adapters.add(adapter);
	}

	@Override
	protected ServletAdapter getTarget(HttpServletRequest request) {
		// This is the path inside the context, e.g. URI "/app/ws/EngineWS" with context "/app"
		// gives "/ws/EngineWS".
		String path = request.getRequestURI().substring(request.getContextPath().length());
		ServletAdapter target = fixedUrlPatternAdapters.get(path);
		if (target == null) {
			for (ServletAdapter adapter : pathUrlPatternAdapters) {
				String base = adapter.urlPattern.substring(0, adapter.urlPattern.length() - 2);
				if (path.equals(base) || path.startsWith(base + "/")) {
					return adapter;
				}
			}
		}
		return target;
	}
}
