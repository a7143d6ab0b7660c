/*
 * Produces a Route from its implementation's own source; parse takes no arguments.
 */
package lt.ralbenix.taxiinphone.interfaces;

import lt.ralbenix.taxiinphone.utils.Route;

public interface Parser {

	public Route parse();

}
