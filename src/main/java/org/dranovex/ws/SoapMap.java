package org.dranovex.ws;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries one row map through SOAP. JAXB writes the map as entry elements with a key and a
 * value; values keep their own XML schema type.
 */
public class SoapMap
{
    private Map<String, Object> map = new HashMap<String, Object>();

    public SoapMap()
    {
    }

    public Map<String, Object> getMap()
    {
        return map;
    }

    public void setMap(Map<String, Object> map)
    {
        // The given map is kept as it is, so later changes to it show through this SoapMap.
        this.map = map;
    }
}
