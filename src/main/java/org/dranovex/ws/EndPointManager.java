/*
 * Keeps two registries keyed by URI. One holds endpoint classes, added and removed through
 * WSEndPoint instances reported by EndPointServiceTracker; the other holds EndPointInfo entries
 * added in bulk. createEndPointObject builds a fresh instance of the class registered for a URI.
 */
package org.dranovex.ws;

import java.util.HashMap;
import java.util.Map;

/**
 * EndPointManager manages the Web Service end point defined.
 */
public class EndPointManager
{
    protected Map<String, Class<? extends WSEndPoint>> endpointClasses = new HashMap<String, Class<? extends WSEndPoint>>();

    protected Map<String, EndPointInfo> endpointInfos = new HashMap<String, EndPointInfo>();

    public EndPointManager()
    {
        
    }
    
    public void addEndPointInfos(Map<String, EndPointInfo> eInfos)
    {
        // An incoming entry replaces any existing entry with the same URI.
        endpointInfos.putAll(eInfos);
    }

    public EndPointInfo getEndPointInfo(String uri)
    {
        return endpointInfos.get(uri);
    }
    
    public void addWSEndPoint(WSEndPoint endPoint)
    {
        // The key is the URI at the time of adding; a second endpoint with the same URI replaces
        // the stored class.
        endpointClasses.put(endPoint.getURI(), endPoint.getClass());
    }

    public void removeWSEndPoint(WSEndPoint endPoint)
    {
        endpointClasses.remove(endPoint.getURI());
    }

    public WSEndPoint createEndPointObject(String uri)
    {
        WSEndPoint endpoint = null;
        try
        {
            Class<? extends WSEndPoint> clazz = endpointClasses.get(uri);
            if (clazz != null)
            {
                // Uses the no-argument constructor. If none exists or construction fails, the
                // exception is printed and null is returned, as it is for an unknown URI.
                endpoint = clazz.getDeclaredConstructor().newInstance();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return endpoint;
    }

}
