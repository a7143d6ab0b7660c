/*
 * Receives the full current list of request calls, or a signal that fetching failed.
 */
package lt.ralbenix.taxiinphone.interfaces;

import java.util.ArrayList;

import lt.ralbenix.taxiinphone.data.RequestCall;

public interface OnDataListener {
	public void onNewData(ArrayList<RequestCall> allRequests);
	public void onError();
	
}
