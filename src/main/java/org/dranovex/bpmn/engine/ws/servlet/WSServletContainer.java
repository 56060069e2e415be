package org.dranovex.bpmn.engine.ws.servlet;

import com.sun.xml.ws.api.ResourceLoader;
import com.sun.xml.ws.api.server.BoundEndpoint;
import com.sun.xml.ws.api.server.Container;
import com.sun.xml.ws.api.server.Module;
import com.sun.xml.ws.api.server.WebModule;
import com.sun.xml.ws.transport.http.servlet.ServletModule;

import jakarta.servlet.ServletContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The JAX-WS container of the web application. It answers the runtime's lookups with the
 * ServletContext, a module that holds the bound endpoints and the context path (every
 * ServletAdapter adds itself to it when created), and a loader for resources under /WEB-INF/.
 */
public class WSServletContainer extends Container {

	private final ServletContext servletContext;

	private final ServletModule module = new ServletModule() {
		// Copy-on-write because adapters add themselves at registration while requests may read
		// the list.
		private final List<BoundEndpoint> endpoints = new CopyOnWriteArrayList<BoundEndpoint>();

		@Override
		public List<BoundEndpoint> getBoundEndpoints() {
			return endpoints;
		}

		@Override
		public String getContextPath() {
			return servletContext.getContextPath();
		}
	};

	private final ResourceLoader loader = new ResourceLoader() {
		@Override
		public URL getResource(String resource) throws MalformedURLException {
			// Names are relative to /WEB-INF/, e.g. "sun-jaxws.xml" resolves to
			// "/WEB-INF/sun-jaxws.xml"; a missing resource gives null.
			return servletContext.getResource("/WEB-INF/" + resource);
		}
	};

	public WSServletContainer(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	@Override
	public <S> S getSPI(Class<S> spiType) {
		if (spiType == ServletContext.class) {
			return spiType.cast(servletContext);
		}
		// All three module types return the same instance, so every lookup sees one endpoint list.
		if (spiType == Module.class || spiType == WebModule.class || spiType == ServletModule.class) {
			return spiType.cast(module);
		}
		if (spiType == ResourceLoader.class) {
			return spiType.cast(loader);
		}
		// Other types fall back to the base Container.
		return super.getSPI(spiType);
	}
}
