/*
 * Holds the request calls shown as pager pages, with one RequestFragment per call. addRequestCalls
 * merges a fresh list into it by callID: matching calls stay, new calls are appended and calls
 * missing from the fresh list are dropped, and only then is the pager notified. Because
 * getItemPosition reports every page as gone, each notify rebinds all pages from the list. getItem
 * and instantiateItem both hand a fragment its call and the countdown span in milliseconds.
 */
package lt.ralbenix.taxiinphone.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

import lt.ralbenix.taxiinphone.data.RequestCall;
import lt.ralbenix.taxiinphone.fragments.RequestFragment;
import lt.ralbenix.taxiinphone.utils.Global;

public class RequestAdapter extends FragmentPagerAdapter {
	ArrayList<RequestCall> requests = new ArrayList<RequestCall>();
	ArrayList<RequestFragment> fragments = new ArrayList<RequestFragment>();

	public RequestAdapter(FragmentManager fm) {
		super(fm);
	}

	public void addRequestCalls(ArrayList<RequestCall> array) {
		boolean needRefresh = false;
		// hasChecked[i] marks which existing calls appeared in the new array; it stays null when
		// the list starts empty, and then the inner loop never runs.
		boolean[] hasChecked = null;

		if (requests.size() > 0) {
			hasChecked = new boolean[requests.size()];
		}

		for (RequestCall r : array) {
			int i;
			boolean needsToInsert = true;
			for (i = 0; i < requests.size(); i++) {
				RequestCall re = requests.get(i);
				if (r.callID == re.callID) {
					needsToInsert = false;
					hasChecked[i] = true;
					break;
				}

			}
			if (needsToInsert) {
				requests.add(r);
				needRefresh = true;
			}
		}
		// Walks backwards so a removal doesn't shift indices still to be checked; appended calls
		// sit past hasChecked's length and are kept. Example: old ids [5,7,9] and new [7,12]
		// append 12, then remove 9 and 5, giving [7,12].
		if (hasChecked != null) {
			for (int i = hasChecked.length - 1; i > -1; i--) {
				if (!hasChecked[i]) {
					requests.remove(i);
					needRefresh = true;
				}
			}
		}
		if (needRefresh) {
			notifyDataSetChanged();
		}
	}

	public void removeRequestCall(int index) {
		// -1 is ignored, so the result of a failed index lookup can be passed straight in.
		if (index != -1) {
			requests.remove(index);
			notifyDataSetChanged();
		}
	}

	public RequestCall removeRequestCallByCallId(int callId) {
		int i;
		for (i = 0; i < requests.size(); i++) {
			RequestCall r = requests.get(i);
			if (r.callID == callId)
				break;
		}
		// i equals the size only when no call matched; then nothing changes and null is returned.
		if (i < requests.size()) {
			RequestCall call = requests.remove(i);
			notifyDataSetChanged();

			return call;
		}
		return null;
	}

	@Override
	public int getCount() {
		return requests.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Marking every page gone makes notifyDataSetChanged rebuild all pages, so removed or
		// shifted calls don't keep stale fragments.
		return POSITION_NONE;
	}

	public RequestCall getRequestCall(int pos) {
		return requests.get(pos);
	}

	public ArrayList<RequestCall> getAllRequestCall() {
		// Returns the live list, so changes made through it don't trigger notifyDataSetChanged.
		return requests;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The super call may return a fragment the FragmentManager already holds, so it is rebound
		// to the call now at this position; Global.expireTime times 1000 gives the milliseconds
		// setRequestCall expects.
		Object obj = super.instantiateItem(container, position);
		RequestFragment fragment = (RequestFragment) obj;
		fragment.setRequestCall(requests.get(position), Global.expireTime * 1000);
		return obj;
	}

	@Override
	public Fragment getItem(int position) {
		RequestFragment fragment = new RequestFragment();
		fragment.setRequestCall(requests.get(position), Global.expireTime * 1000);
		return fragment;
	}

}
