/*
 * Static helpers for SOAP client calls and reply conversion. createSOAPMessage wraps a DOM
 * document in a SOAP body, and invokeWebService sends such a message to a URL over a fresh
 * connection. The conversion methods turn reply maps into SoapMap wrappers or plain HashMaps.
 * Failures are printed and reported as a null result rather than thrown.
 */
package org.dranovex.ws;

import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.w3c.dom.Document;

/**
 * Utilities for web service.
 */
public class WSUtils
{
    /**
     * Returns null if connection creation, URL parsing or the call fails. A created connection is
     * closed in finally whether or not the call succeeded.
     */
    public static SOAPMessage invokeWebService(String url, SOAPMessage req)
    {
        SOAPMessage reply = null;
        SOAPConnection connection = null;
        try
        {
            //Create a new soap connection.
            connection = SOAPConnectionFactory.newInstance().createConnection();

            //Call the web service and get the reply
            reply = connection.call(req, new URL(url));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                //Close connection
                if (connection != null)
                    connection.close();
            }
            catch (SOAPException e)
            {
                e.printStackTrace();
            }
        }
        return reply;
    }

	public static SOAPMessage createSOAPMessage(Document sDoc)
	{
		SOAPMessage msg = null;
		try
		{
			// If the factory fails, null is returned. If a later step fails, the partly built
			// message is returned without saveChanges.
			msg = MessageFactory.newInstance().createMessage();
			// Prepare a HTTP Header.
			MimeHeaders headers = msg.getMimeHeaders();
			// Use the Authorization header when an encoded credential is configured.
			String authorization = System.getProperty("http.encodedAuthorization");
			if (authorization != null)
				headers.addHeader("Authorization", authorization);
			
			// The document's root element becomes the body content.
			msg.getSOAPBody().addDocument(sDoc);
			// Commits the header and body changes so they are part of the message that is sent.
			msg.saveChanges(); 
		}
		catch (SOAPException e)
		{
			e.printStackTrace();
		}
		return msg;
	}
	
	/**
	 * Each map is wrapped in a new SoapMap in list order; an empty list gives an empty result.
	 */
	public static List<SoapMap> convertToSoapMapList(List<Map<String, Object>> sList)
	{
		List<SoapMap> soapMaps = new ArrayList<SoapMap>();
		for (Map<String, Object> m : sList)
		{
			SoapMap soapMap = new SoapMap();
			soapMap.setMap(m);
			soapMaps.add(soapMap);
		}
		return soapMaps;
	}
	
	/**
	 * Builds a new HashMap. Other values are kept as the same objects.
	 */
	public static Map<String, Object> convertToHashMap(Map<String, Object> sMap)
	{
		Map<String, Object> m = new HashMap<String, Object>();
		for (Map.Entry<String, Object> entry : sMap.entrySet())
		{
			Object v = entry.getValue();
			if (v instanceof XMLGregorianCalendar) 
			{
				// Goes through Calendar, Date and epoch milliseconds, so any fraction below a
				// millisecond is dropped.
				v = new Timestamp(((XMLGregorianCalendar)v).toGregorianCalendar().getTime().getTime());
			}
			m.put(entry.getKey(), v);
		}
		return m;
	}
}
