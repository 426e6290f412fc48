/*
 * Tracks the device position through the network location provider and hands the newest fix to
 * clients that bind within the same process. onCreate registers for updates only when that
 * provider is enabled. onLocationChanged keeps up to ten fixes, newest first. getLastKnownLocation
 * reads that cache and falls back to the LocationManager's own last fix, and onDestroy unregisters
 * the listener.
 */
package de.renberel.app.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

/**
 * Service providing the last known location of a device.
 * 
 */
public class LocationService extends Service implements LocationListener {

	/**
	 * Upper bound on cached fixes; the eleventh insertion pushes the oldest out at index 10.
	 */
	private static final int MAX_CACHE_ENTRIES = 10;
	/**
	 * 60 * 1000 ms, so at most one update per minute.
	 */
	private static final int DEFAULT_MIN_UPDATE_TIME = 60 * 1000;
	/**
	 * Minimum movement in meters before a new update is delivered.
	 */
	private static final int DEFAULT_MIN_UPDATE_DISTANCE = 1000;
	private ArrayList<Location> lastKnownLocations;
	private LocationManager lm;
	private final IBinder mBinder;
	private String provider;
	
	public LocationService() {
		mBinder = new LocalBinder();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		lastKnownLocations = new ArrayList<Location>();
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Only the network provider is considered; if it is disabled, provider stays null, no
		// updates are requested and the cache never fills.
		if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			provider = LocationManager.NETWORK_PROVIDER;
		}
		
		if (provider != null) {
			lm.requestLocationUpdates(provider, DEFAULT_MIN_UPDATE_TIME, DEFAULT_MIN_UPDATE_DISTANCE, this);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
	
	/**
	 * Returns the head of the cache, or the LocationManager's last fix before any update arrived,
	 * or null when no provider was chosen.
	 */
	public Location getLastKnownLocation() {
		Location result = null;
		if (lastKnownLocations.isEmpty()) {
			if (provider != null) {
				result = lm.getLastKnownLocation(provider);
			}
		} else {
			result = lastKnownLocations.get(0);
		}
		return result;
	}

	@Override
	public void onDestroy() {
		lm.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// newest location first, oldest is dropped when the cache is full
		lastKnownLocations.add(0, location);
		if (lastKnownLocations.size() > MAX_CACHE_ENTRIES) {
			// After add(0, ...) the size is 11 at most, so index 10 is the oldest entry.
			lastKnownLocations.remove(MAX_CACHE_ENTRIES);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	public class LocalBinder extends Binder {
		public LocationService getService() {
			// Gives in-process callers the service instance so they can call getLastKnownLocation
			// directly.
			return LocationService.this;
		}
	}
}
