/*
 * A single shared hub that passes ride-request data and request-status events from whoever
 * produces them to every registered listener. Registration, removal and each data or status emit
 * are posted to one Handler, so they run one at a time on that Handler's thread, in the order they
 * were posted. The last data list and the current status and request are cached there, so a
 * listener that joins late is handed the current state at once. The user-action, refresh and
 * finish callbacks are single slots that are read and written directly on the caller's thread.
 */
package lt.ralbenix.taxiinphone.utils;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Stack;

import lt.ralbenix.taxiinphone.data.RequestCall;
import lt.ralbenix.taxiinphone.interfaces.OnDataListener;
import lt.ralbenix.taxiinphone.interfaces.OnFinishCall;
import lt.ralbenix.taxiinphone.interfaces.OnRefreshListener;
import lt.ralbenix.taxiinphone.interfaces.OnStatusUpdate;
import lt.ralbenix.taxiinphone.interfaces.OnUserAction;

public class CallbackSystem {
	
	private static CallbackSystem mInstance = null;
	
	private int mCurrentStatus = Global.STATUS_DONT_EXIST;
	private RequestCall mCurrentRequest = null;
	
	private volatile Stack<OnDataListener> newDataListeners = new Stack<OnDataListener>();
	private OnRefreshListener refreshListener = null;
	private OnFinishCall finishCall = null;
	private ArrayList<RequestCall> mLastRequestCalls;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the instance, which is
	 * whichever thread first calls getInstance; every posted Runnable below runs on that thread.
	 */
	private Handler mHandler = new Handler();
	
	private volatile Stack<OnStatusUpdate> statusUpdates = new Stack<OnStatusUpdate>();
	
	private OnUserAction mOnUserAction = null;
	
	private CallbackSystem() {
		
	}
	
	/**
	 * Duplicates are found by identity (==), so a listener already present is neither added again
	 * nor replayed. A new listener gets the cached list straight away, but only after at least one
	 * emitOnNewData has run.
	 */
	public void addNewDataListener(final OnDataListener newDataListener) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (int i = 0; i < newDataListeners.size(); i++) {
					OnDataListener dataUpdate = newDataListeners.elementAt(i);
					if (dataUpdate == newDataListener)
						return;
				}
				newDataListeners.add(newDataListener);
				if (mLastRequestCalls != null)
					newDataListener.onNewData(mLastRequestCalls);
			}
		});
	}
	
	/**
	 * The list is cached before the listeners are notified, so a listener that registers later
	 * gets the same list. Only the reference is stored, so later changes to that list are seen
	 * through the cache.
	 */
	public void emitOnNewData(final ArrayList<RequestCall> requests) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mLastRequestCalls = requests;
				for (int i = 0; i < newDataListeners.size(); i++) {
					OnDataListener dataUpdate = newDataListeners.elementAt(i);
					dataUpdate.onNewData(requests);
				}
			}
		});
	}

	/**
	 * An error leaves mLastRequestCalls alone, so listeners added later still get the last good
	 * list.
	 */
	public void emitOnDataError() {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (int i = 0; i < newDataListeners.size(); i++) {
					OnDataListener dataUpdate = newDataListeners.elementAt(i);
					dataUpdate.onError();
				}
			}
		});
	}
	
	/**
	 * Stack.remove drops one occurrence per call and returns false when none is left, so the empty
	 * while loop removes every copy of the listener.
	 */
	public void removeNewDataListener(final OnDataListener newDataListener) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				while(newDataListeners.remove(newDataListener));
			}
		});
	}
	
	/**
	 * Unlike the emits above, this runs at once on the caller's thread and does nothing when no
	 * listener is set.
	 */
	public void emitUserAction() {
		if (mOnUserAction != null)
			mOnUserAction.onUserAction();
	}
	
	public void setOnUserAction(OnUserAction onUserAction) {
		mOnUserAction = onUserAction;
	}

	public OnRefreshListener getRefreshListener() {
		return refreshListener;
	}

	public void setRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public OnFinishCall getFinishCall() {
		return finishCall;
	}

	public void setFinishCall(OnFinishCall finishCall) {
		this.finishCall = finishCall;
	}

	/**
	 * The instance is created lazily on the first call, and its Handler is created at the same
	 * moment on that caller's thread.
	 */
	public static CallbackSystem getInstance() {
		if (mInstance == null)
			mInstance = new CallbackSystem();
		return mInstance;
	}
	
	/**
	 * A new status listener always gets onAttach, even before any status has been emitted; in that
	 * case it receives STATUS_DONT_EXIST and a null request.
	 */
	public void addOnStatusUpdate(final OnStatusUpdate onStatusUpdate) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				for (int i = 0; i < statusUpdates.size(); i++) {
					OnStatusUpdate statusUpdate = statusUpdates.elementAt(i);
					if (statusUpdate == onStatusUpdate)
						return;
				}
				statusUpdates.add(onStatusUpdate);
				onStatusUpdate.onAttach(mCurrentStatus, mCurrentRequest);
			}
		});
	}
	
	public void removeOnStatusUpdate(final OnStatusUpdate onStatusUpdate) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				while(statusUpdates.remove(onStatusUpdate));
			}
		});
	}
	
	/**
	 * The status and request are stored before the loop, so listeners that attach later see this
	 * state in onAttach.
	 */
	public void emitNewStatus(final int status, final RequestCall call) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mCurrentStatus = status;
				mCurrentRequest = call;
				for (int i = 0; i < statusUpdates.size(); i++) {
					OnStatusUpdate statusUpdate = statusUpdates.elementAt(i);
					statusUpdate.onNewStatus(status, call);
				}
			}
		});
	}
	
	/**
	 * Restores the same state a fresh instance starts with, then gives each listener the cause
	 * code through onCancel.
	 */
	public void emitCancel(final int cause) {
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				mCurrentStatus = Global.STATUS_DONT_EXIST;
				mCurrentRequest = null;
				for (int i = 0; i < statusUpdates.size(); i++) {
					OnStatusUpdate statusUpdate = statusUpdates.elementAt(i);
					statusUpdate.onCancel(cause);
				}
			}
		});
	}

}
