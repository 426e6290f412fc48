/*
 * A single-method callback through which a tab or page widget reports the chosen position.
 */
package de.renberel.app.interfaces;

/**
 * Receives the index of a selected tab or page.
 */
public interface OnSelectionListener {
	public void onSelection(int index);
}
