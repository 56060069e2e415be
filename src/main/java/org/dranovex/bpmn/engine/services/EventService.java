package org.dranovex.bpmn.engine.services;

/**
 * The interface EventService.
 */
public interface EventService {

	/**
	 * Fire an event to waiting event node.
	 * @param event Event name
	 */
	public void fireEvent(String event);

}
