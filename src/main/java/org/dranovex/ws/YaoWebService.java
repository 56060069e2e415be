package org.dranovex.ws;

import java.util.Map;

import org.osgi.framework.BundleContext;
import org.dranovex.asaf.ASAFConfig;

/**
 * The Dranovex Web Service is the base class for web services
 * published through OSGi.
 */
public abstract class YaoWebService
{
    public static final String KEY_WEB_SERVICE_PORT = "webservicePort";
    public static final String DEFAULT_WEB_SERVICE_PORT = "1129";

    /**
     * Both managers are single shared instances for every web service in this class loader.
     */
    private static final WebServiceManager WEBSERVICE_MANAGER = new WebServiceManager();

    private static final EndPointManager ENDPOINT_MANAGER = new EndPointManager();
    
    protected BundleContext bundleContext;
    
    private String uri;
    /**
     * Static, so the last activate or setPort sets the port seen by every service without a
     * "webservice.port" property of its own.
     */
    private static String port;

    private String servicePort;

    protected void activate(BundleContext ctx, final Map<String, Object> properties)
    {
        bundleContext = ctx;
        uri = (String) properties.get("endpoint.uri");
        if (uri == null)
        {
            // Default URI example: a subclass named OrderService gets "/dranovex/ws/OrderService".
            uri = "/dranovex/ws/" + this.getClass().getSimpleName();
        }
        servicePort = (String) properties.get("webservice.port");
        port = servicePort;
        if (port == null)
        {
            // A service property takes precedence over the stored setting, which defaults to 1129.
            port = ASAFConfig.getSetting(KEY_WEB_SERVICE_PORT, DEFAULT_WEB_SERVICE_PORT); 
        }
    }
    
    public static WebServiceManager getWebServiceManager()
    {
        return WEBSERVICE_MANAGER;
    }
    
    public static EndPointManager getEndPointManager()
    {
        return ENDPOINT_MANAGER;
    }

    public String getURI() {
        return uri;
    }
    public void setURI(String uri) {
        this.uri = uri;
    }
    public String getPort() {
        return servicePort != null ? servicePort : port;
    }
    /**
     * Changes the port shared by all services, not just this instance; a service activated with
     * its own port keeps that.
     */
    public void setPort(String port) {
        YaoWebService.port = port;
    }
    
    /**
     * Null until some service has been activated or setPort has been called.
     */
    public static String getWebservicePort() {
        return port;
    }
}
