package org.dranovex.ws;

/**
 * Describes a web service end point of the web application: its name, the url pattern it is
 * served at (without the context path) and its implementation class name. Two infos with the
 * same uri are equal.
 */
public class EndPointInfo
{
    private String name;
    private String uri;
    private String implementation;

    /**
     * The no-arg constructor leaves all fields null until the setters are called.
     */
    public EndPointInfo()
    {
    }

    public EndPointInfo(String name, String uri, String implementation)
    {
        this.name = name;
        this.uri = uri;
        this.implementation = implementation;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getUri()
    {
        return uri;
    }

    public void setUri(String uri)
    {
        this.uri = uri;
    }

    public String getImplementation()
    {
        return implementation;
    }

    public void setImplementation(String implementation)
    {
        this.implementation = implementation;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof EndPointInfo))
            return false;
        // Only uri takes part; name and implementation are ignored, so hashCode must stay based on
        // uri alone.
        String other = ((EndPointInfo) obj).uri;
        return uri == null ? other == null : uri.equals(other);
    }

    @Override
    public int hashCode()
    {
        // A null uri hashes to 0, which matches equals, where two null uris are equal.
        return uri == null ? 0 : uri.hashCode();
    }
}
