package org.dranovex.ws;

/**
 * The end point for the web service.
 */
public abstract interface WSEndPoint
{
	public abstract String getURI();

	public abstract void setURI(String uri);

	public abstract String getPort();

	public abstract void setPort(String port);

}
