/*
 * Lets code keep a request and send it again later by calling repeatRequest.
 */
package de.renberel.app.interfaces;

/**
 * A request that can be sent again, e.g. after a successful login.
 */
public interface Repeatable {
	public void repeatRequest();
}
