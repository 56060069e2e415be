/*
 * Broadcasts event text to every connected WebSocket client at /websocket/event. A static
 * concurrent map keyed by session id is shared by all endpoint instances. Opening a connection
 * adds to it and closing removes from it. fireEvent sends to each session and drops those whose
 * send fails, and closeServer closes and drops them all.
 */
package org.dranovex.bpmn.engine.websocket;

import jakarta.websocket.OnClose;
import jakarta.websocket.OnOpen;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpoint;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@ServerEndpoint(value = "/websocket/event")
public class Server {
	// session id and open session
	private static final Map<String, Session> connections = new ConcurrentHashMap<>();
	/**
	 * Holds this connection's own session so that end() can remove the right map entry.
	 */
	private Session session;

	@OnOpen
	public void start(Session session) {
		this.session = session;
		// Kept open until the client or closeServer closes it, however long no event comes.
		session.setMaxIdleTimeout(0);
		connections.put(session.getId(), session);
		System.out.println(session.getId() + " has connected.");
	}

	@OnClose
	public void end() {
		connections.remove(session.getId());
		System.out.println(session.getId() + " has disconnected.");
	}

	public static void closeServer() {
		for (Session _session : connections.values()) {
	    	try {
	    		// Locking the session keeps the close from interleaving with a send from
	    		// fireEvent.
	    		synchronized (_session) {
	        		if(_session.isOpen()) {
	        			_session.close();
	        		}
				}	
			} catch (IOException e) {
			} finally {
				// Removed in finally, so the entry goes even when close throws.
				connections.remove(_session.getId());
				System.out.println(_session.getId() + " has disconnected.");
			}
	      }		
	}

	public static void fireEvent(String msg) {
		for (Session _session : connections.values()) {
	    	try {
	    		synchronized (_session) {
					// Sends to one session are serialized by its lock.
					_session.getBasicRemote().sendText(msg);
				}	
			} catch (IOException e) {
				// A failed send drops and closes the session, and errors from that close are
				// ignored.
				connections.remove(_session.getId());
				try {
					_session.close();
				} catch (IOException e1) {
				}
				System.out.println(_session.getId() + " has disconnected.");
			}
	      }
	}
	
}
