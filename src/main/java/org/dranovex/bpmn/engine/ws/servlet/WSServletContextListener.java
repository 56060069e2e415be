/*
 * Sets up the JAX-WS servlet runtime for the web application: at startup it creates a
 * WSServletContainer, a ServletAdapterList adapter factory and a WSServletDelegate and stores each
 * under the WSServlet attribute keys, where WSServlet.init later reads the delegate. At shutdown
 * it destroys the delegate and disposes the endpoint of each adapter in its list.
 */
package org.dranovex.bpmn.engine.ws.servlet;

import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.resources.WsservletMessages;
import com.sun.xml.ws.transport.http.DeploymentDescriptorParser;
import com.sun.xml.ws.transport.http.servlet.ServletAdapter;
import com.sun.xml.ws.transport.http.servlet.ServletAdapterList;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.annotation.WebListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

@WebListener
public final class WSServletContextListener implements ServletContextListener {

	private Container container;
	private DeploymentDescriptorParser.AdapterFactory<ServletAdapter> adapterFactory;
	private WSServletDelegate delegate;
	private List<ServletAdapter> adapters = new ArrayList<ServletAdapter>();

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		if (delegate != null)
			delegate.destroy();
		if (adapters != null) {
			for (ServletAdapter adapter : adapters) {
				try {
					// Failures are logged per adapter, so one failing disposal does not stop the
					// rest.
					adapter.getEndpoint().dispose();
				} catch (Throwable t) {
					logger.log(Level.SEVERE, t.getMessage(), t);
				}
			}
		}
		if (logger.isLoggable(Level.INFO)) {
			logger.info(WsservletMessages.LISTENER_INFO_DESTROY());
		}
	}

	@Override
	public void contextInitialized(ServletContextEvent event) {
		if (logger.isLoggable(Level.INFO)) {
			logger.info(WsservletMessages.LISTENER_INFO_INITIALIZE());
		}
		ServletContext servletContext = event.getServletContext();
		container = new WSServletContainer(servletContext);
        // These attributes are set here because the container notifies listeners before any
        // servlet initializes, and WSServlet reads the delegate only once, in init.
        servletContext.setAttribute(WSServlet.JAXWS_RI_SERVLET_CONTAINER,
                container);
        
		adapterFactory = new ServletAdapterList(servletContext);
		servletContext.setAttribute(WSServlet.JAXWS_RI_ADAPTER_FACTORY,
				adapterFactory);
		delegate = new WSServletDelegate(servletContext);
		servletContext.setAttribute(WSServlet.JAXWS_RI_SERVLET_DELEGATE,
				delegate);
	}

    private static final Logger logger = Logger.getLogger("com.sun.xml.ws.server.http");

}
