package org.dranovex.ws;

import jakarta.xml.ws.Endpoint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * WebServiceManager for Dranovex Web Service.
 */
public class WebServiceManager
{
    /**
     * Keyed by the service's original URI, which may lack the leading slash added at publish time.
     */
    public Map<String, Endpoint> endpointMap = Collections.synchronizedMap(new HashMap<String, Endpoint>());

    public WebServiceManager()
    {
    }

    /**
     * When WebService has been registered as OSGi service,
     * publish the web service.
     * 
     * @param ws the web service object
     */
    public void addWebService(final YaoWebService ws)
    {
        // Shutdown mode 3 publishes nothing.
        if (Integer.getInteger("asaf.shutdown.mode", -1) == 3)
            return;

        // Publishing runs on its own thread, so this returns before the endpoint exists in
        // endpointMap.
        new Thread("Publish WebService"){
            public void run()
            {
                String uri = ws.getURI();
                if (!uri.startsWith("/"))
                    uri = "/" + ws.getURI();
                Endpoint endpoint = Endpoint.publish("http://localhost:" + ws.getPort() + uri, ws);
                endpointMap.put(ws.getURI(), endpoint);   
            }
        }.start();
    }

    /**
     * When WebService has been unregistered as OSGi service,
     * stop the web service.
     * 
     * @param ws the web service object
     */
    public void removeWebService(YaoWebService ws)
    {
        // Skip stopping for these shutdown modes or while uninstalling.
        int mode = Integer.getInteger("asaf.shutdown.mode", -1);
        // In these modes the endpoint stays published and its map entry is kept.
        if (mode == 0
                || mode == 6
                || mode == 3
                || Boolean.getBoolean("asaf.uninstall.flag"))
            return;

        // The remove must come after publishing has finished; if the publish thread has not yet
        // stored the endpoint, or publishing failed, there is no endpoint and nothing is stopped.
        Endpoint endpoint = endpointMap.remove(ws.getURI());
        if (endpoint != null)
            endpoint.stop();
    }
}
