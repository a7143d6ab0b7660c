/*
 * Status callbacks: onAttach and onNewStatus pass a status with its request call, and onCancel
 * passes a cause code.
 */
package lt.ralbenix.taxiinphone.interfaces;

import lt.ralbenix.taxiinphone.data.RequestCall;

public interface OnStatusUpdate {
	public void onAttach(int status, RequestCall request);
	public void onCancel(int cause);
	public void onNewStatus(int status, RequestCall request);
}
