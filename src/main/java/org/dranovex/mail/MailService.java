package org.dranovex.mail;

/**
 * The engine's mail service, handed out by ServiceManager.getMailService(). Nothing in the engine
 * sends mail yet, so it has no members.
 */
public class MailService {

	/**
	 * Nothing to set up. An instance holds no state.
	 */
	public MailService() {
	}

}
