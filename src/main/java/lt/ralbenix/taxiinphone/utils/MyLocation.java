/*
 * Registers one listener with both the GPS and the network provider and passes every fix to the
 * LocationResult given to getLocation. The first fix from either provider removes the listener
 * from both unless setRefreshing(true) was called. The flag is read at each fix, so changing it
 * later takes effect at the next one.
 */
package lt.ralbenix.taxiinphone.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Listens to the GPS and network providers and hands each fix on. Unless refreshing, it stops after
 * the first fix.
 */
public class MyLocation {
	private LocationManager manager;
	private LocationResult result;
	private boolean refreshing;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			result.gotLocation(location);
			if (!refreshing) {
				stopLocating();
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	/**
	 * Providers the device lacks are skipped, and with neither present no fix ever arrives. Zero
	 * time and zero distance ask for every update.
	 */
	public void getLocation(Context context, LocationResult result) {
		this.result = result;
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (manager.getAllProviders().contains(provider)) {
				manager.requestLocationUpdates(provider, 0, 0, listener);
			}
		}
	}

	public void stopLocating() {
		// Does nothing before getLocation has set manager.
		if (manager != null) {
			manager.removeUpdates(listener);
		}
	}
}
