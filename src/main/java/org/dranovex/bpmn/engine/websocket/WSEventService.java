/*
 * Engine event service that hands each message to the WebSocket broadcaster.
 */
package org.dranovex.bpmn.engine.websocket;

import org.dranovex.bpmn.engine.services.EventService;

public class WSEventService implements EventService {

	@Override
	public void fireEvent(String msg) {
		Server.fireEvent(msg);
	}

}
