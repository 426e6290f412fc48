/*
 * A callback that receives the newly chosen language as a string.
 */
package de.renberel.app.interfaces;

public interface OnLanguageChangeListener {
	public void onLanguageChange(String language);
}
