package com.zenratra.keosklib.cover;

/**
 * Holds the enum naming the active default view.
 */
public class Constants {

	/**
	 * Represents the currently active default view
	 */
	public static enum DefaultView {
		/**
		 * NONE means no default view is active.
		 */
		NONE,
		GRID,
		COVERFLOW,
		DETAILS
	}
}
