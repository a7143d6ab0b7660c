/*
 * A single no-argument callback for reporting a user action.
 */
package lt.ralbenix.taxiinphone.interfaces;

public interface OnUserAction {
	public void onUserAction();
}
