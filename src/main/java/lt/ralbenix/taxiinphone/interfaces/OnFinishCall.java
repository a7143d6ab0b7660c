/*
 * A single no-argument callback, onActFinish, for implementers to react to.
 */
package lt.ralbenix.taxiinphone.interfaces;

public interface OnFinishCall {
	public void onActFinish();
}
