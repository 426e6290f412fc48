/*
 * A no-argument callback that listeners implement to hear of a currency setting change.
 */
package de.renberel.app.interfaces;

public interface OnCurrencyChangeListener {
	public void onCurrencyChange();
}
