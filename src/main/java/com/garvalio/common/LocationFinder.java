/*
 * Fetches one location fix per requestLocation call, trying the network provider first and falling
 * back to GPS. The network listener races a 10-second timeout; whichever fires first cancels the
 * other. A coarse network fix is kept in lastLocation so the GPS stage can return the better of
 * the two. GPS gets 30 seconds before the kept fix, or null, is delivered. Results always reach
 * the callback through the handler created in the constructor.
 */
package com.garvalio.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.List;

public class LocationFinder
{

	private LocationCallback callback;
	private LocationManager locationManager;
	private Handler handler;
	private Location lastLocation;

	public static interface LocationCallback
	{
		void onLocation(Location location);
	}
	private final Runnable networkTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			locationManager.removeUpdates(networkListener);
			if (tryGps())
				return;
			deliver(null);
		}
	};

	public LocationFinder(Context ctx)
	{
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// The no-argument Handler binds to the constructing thread's looper, so the constructor
		// must run on a looper thread, and callbacks arrive there.
		handler = new Handler();
	}

	private boolean tryGps()
	{
		List<String> providers = locationManager.getProviders(true);
		if (providers != null && providers.contains(LocationManager.GPS_PROVIDER))
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsListener);
			handler.postDelayed(gpsTimeout, 30000);
			return true;
		}
		return false;
	}

	/**
	 * Example: fixes with accuracy 50 m and 120 m give the 50 m one. If either fix lacks an
	 * accuracy the first argument wins, and a null argument yields the other.
	 */
	private static Location betterLocation(Location l1, Location l2)
	{
		if (l1 != null)
		{
			if (l2 != null)
			{
				if (l1.hasAccuracy() && l2.hasAccuracy())
				{
					return (l1.getAccuracy() < l2.getAccuracy()) ? l1 : l2;
				}
				return l1;
			}
			return l1;
		}
		return l2;
	}

	/**
	 * Posting instead of calling directly means the callback runs after the listener or timeout
	 * that produced the result has returned.
	 */
	private void deliver(final Location location)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onLocation(location);
			}
		});
	}

	private final Runnable gpsTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			locationManager.removeUpdates(gpsListener);
			deliver(lastLocation);
		}
	};
	private LocationListener networkListener = new LocationListener()
	{

		@Override
		public void onLocationChanged(Location location)
		{
			handler.removeCallbacks(networkTimeout);
			locationManager.removeUpdates(networkListener);
			if (isAccurate(location))
			{
				deliver(location);
			} else
			{
				lastLocation = location;
				// If GPS is not enabled, the coarse fix is delivered as is instead of waiting.
				if (!tryGps())
					deliver(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}
	};
	private LocationListener gpsListener = new LocationListener()
	{

		@Override
		public void onLocationChanged(Location location)
		{
			handler.removeCallbacks(gpsTimeout);
			locationManager.removeUpdates(gpsListener);
			if (isAccurate(location))
			{
				deliver(location);
			} else
			{
				// lastLocation here is the coarse network fix, or null when the network stage
				// timed out or was skipped.
				deliver(betterLocation(location, lastLocation));
			}

		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

	};

	public void requestLocation(LocationCallback callback)
	{
		this.callback = callback;
		// Cleared so that a fix from an earlier request cannot be delivered by this request's GPS
		// timeout.
		lastLocation = null;
		List<String> providers = locationManager.getProviders(true);
		if (providers == null)
		{
			deliver(null);
		} else if (providers.contains(LocationManager.NETWORK_PROVIDER))
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, networkListener);
			handler.postDelayed(networkTimeout, 10000);
		} else
		{
			if (tryGps())
				return;
			deliver(null);
		}
	}

	public boolean isAccurate(Location location)
	{
		boolean ret = false;
		if (location != null)
		{
			//test for clock change
			long now = System.currentTimeMillis();
			if (location.getTime() > now)
				location.setTime(now);
			ret = location.getAccuracy() < 200f; //beyond 200m not accurate
		}
		return ret;
	}
}
