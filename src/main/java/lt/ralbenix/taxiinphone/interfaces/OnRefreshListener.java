/*
 * Paired callbacks that mark the start and the end of a refresh.
 */
package lt.ralbenix.taxiinphone.interfaces;

public interface OnRefreshListener {
	public void onRefreshStart();
	public void onRefreshFinish();
}
