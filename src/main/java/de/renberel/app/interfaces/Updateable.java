/*
 * A two-method contract that lets shared code refresh a screen without knowing its type.
 */
package de.renberel.app.interfaces;

/**
 * A screen or controller that can redraw its content and its "updated on" label.
 */
public interface Updateable {
	public void updateView();
	public void displayLastUpdate();
}
