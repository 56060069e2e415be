/*
 * Serves JAX-WS endpoints inside a servlet container: the servlet forwards GET, POST, PUT, DELETE
 * and HEAD requests to a WSServletDelegate that it reads once, at init, from a ServletContext
 * attribute that WSServletContextListener stores at context startup. The static helpers build the
 * rest: parseEndpoints reads endpoint descriptions from /WEB-INF/endpoints.xml, registerEndpoints
 * and registerEndpoint turn descriptions into runtime endpoints wrapped in ServletAdapter objects
 * and give their URL patterns to the delegate, and registerWSServlet maps this servlet class to
 * patterns no servlet yet serves. If the delegate attribute is missing at init, each handler
 * returns without doing anything.
 */
package org.dranovex.bpmn.engine.ws.servlet;

import com.sun.istack.Nullable;
import com.sun.xml.ws.api.BindingID;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.server.EndpointFactory;
import com.sun.xml.ws.transport.http.DeploymentDescriptorParser;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.dranovex.model.util.XMLModelUtils;
import org.dranovex.ws.EndPointInfo;

public class WSServlet extends HttpServlet {
	
	private static final long serialVersionUID = 896046099750830408L;
	/**
	 * Null until init, and stays null if no delegate attribute is set; every request handler
	 * checks it. Marked transient, so it is left out of the servlet's serialized form.
	 */
	private transient WSServletDelegate delegate = null;

    /**
     * ServletContext attribute key for the ServletDelegate.
     */
    public static final String JAXWS_RI_SERVLET_DELEGATE =
            "com.sun.xml.ws.server.http.servletDelegate";

    /**
     * ServletContext attribute key for AdapterFactory.
     */
    public static final String JAXWS_RI_ADAPTER_FACTORY =
            "com.sun.xml.ws.server.http.adapterFactory";

    /**
     * ServletContext attribute key for the Container.
     */
    public static final String JAXWS_RI_SERVLET_CONTAINER =
            "com.sun.xml.ws.server.http.servletContainer";
    
    /**
     * Path relative to the web application root, read by parseEndpoints.
     */
    public static final String ENGINE_ENDPOINTS = "/WEB-INF/endpoints.xml";

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        // super.init must run first, since the handlers call getServletContext, which depends on
        // the stored config.
        delegate = getDelegate(servletConfig);
    }

    /**
     * Gets the {@link WSServletDelegate} that does the real work.
     */
    protected @Nullable
    WSServletDelegate getDelegate(ServletConfig config) {
        // Returns null when the attribute is missing; the cast throws ClassCastException if
        // another type was stored under the key.
        return (WSServletDelegate) config.getServletContext().
                getAttribute(JAXWS_RI_SERVLET_DELEGATE);
    }

    /**
     * Dispatched to doPost.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException {
        if (delegate != null)
			delegate.doPost(req, res, getServletContext());
    }

    /**
     * Dispatched to doGet.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException {
        if (delegate != null)
			delegate.doGet(req, res, getServletContext());
    }

    /**
     * Dispatched to doPut.
     */
    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse res)
            throws ServletException {
        if (delegate != null)
			delegate.doPut(req, res, getServletContext());
    }

    /**
     * Dispatched to doDelete.
     */
    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse res)
            throws ServletException {
        if (delegate != null)
			delegate.doDelete(req, res, getServletContext());
    }

    /**
     * Dispatched to doHead.
     */
    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse res)
            throws ServletException {
        // Only these five methods are overridden, so OPTIONS and TRACE keep HttpServlet's default
        // handling.
        if (delegate != null)
			delegate.doHead(req, res, getServletContext());
    }
    
	public static Map<String, EndPointInfo> parseEndpoints(ServletContext servletContext) {
		Map<String, EndPointInfo> endpointMap = new HashMap<String, EndPointInfo>();
		InputStream is = servletContext.getResourceAsStream(ENGINE_ENDPOINTS);
		// The root element's own name is not checked; only its direct children are read.
		Node root = XMLModelUtils.parseXml(is).getDocumentElement();
		if (root.hasChildNodes()) {
			NodeList nodes = root.getChildNodes();
			int len = nodes.getLength();
			for (int i = 0; i < len; i++) {
				Node node = nodes.item(i);
				// Skips children whose local name is null, such as whitespace text between
				// elements, and elements without attributes; the child element's name is never
				// checked.
				if (node.getLocalName() != null && node.hasAttributes()) {
					EndPointInfo endPointInfo = new EndPointInfo();
					NamedNodeMap attrs = node.getAttributes();
					// Only name, url-pattern and implementation are read; other attributes are
					// ignored, and a missing one leaves that EndPointInfo property unset.
					for (int j = 0; j < attrs.getLength(); j++) {
						Node attr = attrs.item(j);
						if (attr.getNodeName().equals("name")) {
							endPointInfo.setName(attr.getNodeValue());
						} else if (attr.getNodeName().equals("url-pattern")) {
							endPointInfo.setUri(attr.getNodeValue());
						} else if (attr.getNodeName().equals("implementation")) {
							endPointInfo.setImplementation(attr.getNodeValue());
						}
					}
					// Keys carry the /dranovex prefix while the stored URI does not:
					// url-pattern="/ws/EngineWS" is stored under "/dranovex/ws/EngineWS". A later
					// element with the same url-pattern replaces the earlier one.
					endpointMap.put("/dranovex" + endPointInfo.getUri(), endPointInfo);
				}
			}
		}
		return endpointMap;
	}
	
	/**
	 * Builds every adapter before registering any, so an unknown implementation class thrown from
	 * createEndpoint leaves the delegate with none of them. Adapters are keyed by URI, so of two
	 * infos with the same URI only the one the set yields last is registered; the returned map's
	 * values can be passed to registerWSServlet.
	 */
	public static Map<String, ServletAdapter> registerEndpoints(
			Set<EndPointInfo> endpointInfos, ServletContext servletContext,
			Container container,
			DeploymentDescriptorParser.AdapterFactory<ServletAdapter> adapterFactory,
			WSServletDelegate delegate) {
		
		Map<String, ServletAdapter> adapters = new HashMap<String, ServletAdapter>();
		
		for (EndPointInfo info : endpointInfos) {
			adapters.put(info.getUri(), adapterFactory.createAdapter(info.getName(), info.getUri(), createEndpoint(info.getImplementation(), container)));
		}

		for (ServletAdapter adpt : adapters.values()) {
			delegate.registerEndpointUrlPattern(adpt);
		}
		
		return adapters;
	}
	
	public static ServletAdapter registerEndpoint(
			EndPointInfo info, ServletContext servletContext,
			Container container,
			DeploymentDescriptorParser.AdapterFactory<ServletAdapter> adapterFactory,
			WSServletDelegate delegate) {
		
		// Same steps as registerEndpoints for a single description, with nothing kept beyond the
		// returned adapter.
		ServletAdapter adapter = adapterFactory.createAdapter(info.getName(), info.getUri(), createEndpoint(info.getImplementation(), container));

		delegate.registerEndpointUrlPattern(adapter);
		
		return adapter;
	}
	
	/**
	 * Loads the class by name, derives the default service and port names from it (for EngineWS
	 * these are EngineWSService and EngineWSPort in its target namespace), picks the binding from
	 * the class through BindingID, and creates a runtime endpoint in the given container. No WSDL,
	 * metadata or invoker is supplied, so the runtime builds the description from the class and
	 * creates the instance itself.
	 */
	public static WSEndpoint<?> createEndpoint(String implementationClassName, Container container) {
		Class<?> implementationClass = null;
		try {
			implementationClass = Class.forName(implementationClassName);
		} catch (ClassNotFoundException e) {
			// A missing class becomes an unchecked IllegalArgumentException, so registerEndpoints
			// and registerEndpoint pass it on without declaring it.
			throw new IllegalArgumentException("Endpoint implementation class not found: " + implementationClassName, e);
		}
		
        QName serviceName = EndpointFactory.getDefaultServiceName(implementationClass);
        QName portName = EndpointFactory.getDefaultPortName(serviceName,
				implementationClass);
        
		// true asks the runtime to process handler-chain annotations on the class; the final false
		// marks the transport as not synchronous.
		return WSEndpoint.create(implementationClass, true,
				null, serviceName, portName,
				container,
				BindingID.parse(implementationClass).createBinding(), null,
				null, null, false);
	}
	
	/**
	 *   Creates a registration for
	 *   WSServlet servlet defined above to handle web service requests for the
	 *   paths & URLs specified in the ServletAdapter collection parameter
	 *   using the jakarta.servlet.ServletContext.addServlet(String, Class) API. 
	 *      
	 * @param adapters Collection<ServletAdapter> of ServletAdapter objects in which
	 *           each corresponding Endpoint instance represents a web
	 *           service endpoint published at a path specified by its URL pattern.
	 * @param servletContext jakarta.servlet.ServletContext that contains servlet
	 *           and other metadata by which a servlet container notifies the web application
	 *           of lifecycle events (application startup and shutdown).
	 *      
	 */
	public static void registerWSServlet(Collection<ServletAdapter> adapters, ServletContext servletContext) {
		// Patterns are collected first so all new ones go to one servlet; the set drops patterns
		// repeated among the adapters.
		Set<String> newUrlPatterns = new HashSet<String>();
        try {
        		Collection<? extends ServletRegistration> registrations = servletContext.getServletRegistrations().values();
            for (ServletAdapter adapter : adapters) {
                if (!existsServletForUrlPattern(adapter.urlPattern, registrations)) {
                    newUrlPatterns.add(adapter.urlPattern);
                }
            }
            if (!newUrlPatterns.isEmpty()) {
                // The servlet name is fixed, and addServlet returns null for a name already in
                // use, so a second call that finds new patterns fails at addMapping and surfaces
                // as the IllegalStateException below. addServlet also throws once the context has
                // finished initializing, so this must run during startup.
                ServletRegistration.Dynamic reg = servletContext.addServlet("Dynamic JAXWS Servlet", WSServlet.class);
                reg.addMapping(newUrlPatterns.toArray(new String[newUrlPatterns.size()]));
                reg.setAsyncSupported(true);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("WSServlet not registered for " + newUrlPatterns, ex);
        }
	}
	
	/**
	 *   Creates a registration for
	 *   WSServlet servlet defined above to handle web service requests for the
	 *   paths & URLs specified in the ServletAdapter parameter
	 *   using the jakarta.servlet.ServletContext.addServlet(String, Class) API. 
	 *      
	 * @param adapter ServletAdapter.
	 * @param servletContext jakarta.servlet.ServletContext that contains servlet
	 *           and other metadata by which a servlet container notifies the web application
	 *           of lifecycle events (application startup and shutdown).
	 *      
	 */
	public static void registerWSServlet(ServletAdapter adapter, ServletContext servletContext) {
        try {
    		Collection<? extends ServletRegistration> registrations = servletContext.getServletRegistrations().values();
            if (!existsServletForUrlPattern(adapter.urlPattern, registrations)) {
                // The name includes the pattern, so each pattern gets its own servlet and calls
                // for different patterns do not collide; a pattern already mapped is skipped.
                ServletRegistration.Dynamic reg = servletContext.addServlet("Dynamic JAXWS Servlet " + adapter.urlPattern, WSServlet.class);
                reg.addMapping(adapter.urlPattern);
                reg.setAsyncSupported(true);
            }
        } catch (Exception ex) {
            throw new IllegalStateException("WSServlet not registered for " + adapter.urlPattern, ex);
        }
	}

    private static boolean existsServletForUrlPattern(String urlPattern, Collection<? extends ServletRegistration> registrations) {
        for (ServletRegistration reg : registrations) {
            if (reg.getMappings().contains(urlPattern)) {
                return true;
            }
        }
        return false;
    }
}
