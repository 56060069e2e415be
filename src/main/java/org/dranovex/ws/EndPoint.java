/*
 * A WSEndPoint whose getters always return null and whose setters ignore their argument.
 */
package org.dranovex.ws;

public class EndPoint implements WSEndPoint
{
    public String getURI()
    {
        return null;
    }
    public void setURI(String uri)
    {
    }
    public String getPort()
    {
        return null;
    }
    public void setPort(String port)
    {
    }
}
