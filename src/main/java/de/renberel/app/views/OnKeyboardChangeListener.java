/*
 * visible is true when the layout shrank, and height is the change in pixels.
 */
package de.renberel.app.views;

/**
 * Told by LinearLayoutWithKeyboardDetection when the soft keyboard appears or disappears.
 */
public interface OnKeyboardChangeListener {
	public void keyboardChanged(boolean visible, int height);
}
