package lt.ralbenix.taxiinphone.interfaces;

import lt.ralbenix.taxiinphone.data.RequestCall;

/**
 * Events for a call: attached, cancelled, or moved to new status.
 */
public interface OnStatusUpdate {
	public void onAttach(int callId, RequestCall request);
	public void onCancel(int callId);
	public void onNewStatus(int status, RequestCall request);
}
