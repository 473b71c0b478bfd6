package com.calsatia.hotpot.locationbase;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;

/**
 * Started by Main. While a location permission is granted it listens to the GPS and network
 * providers and hands every fix to LocationBase.findNearestPrivilege.
 */
public class LocationBaseService extends Service {

    private static final long MIN_TIME = 60 * 1000;    // 1 minute
    private static final float MIN_DISTANCE = 50f;     // 50 m

    private LocationManager mLocationManager;
    private boolean mListening = false;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            try {
                LocationBase.getDefault().findNearestPrivilege(location);
            } catch (Exception e) {
                e.printStackTrace();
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

    @Override
    public void onCreate() {
        super.onCreate();
        startListening();
    }

    /**
     * Main starts the service on every create, so a permission granted since then is picked up
     * here; updates are requested only once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startListening();
        return START_STICKY;
    }

    private void startListening() {
        if (mListening) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager == null) {
            return;
        }
        mListening = requestUpdates(LocationManager.GPS_PROVIDER) | requestUpdates(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * A missing provider, or one the granted permission does not cover, is skipped.
     */
    private boolean requestUpdates(String provider) {
        try {
            if (mLocationManager.getAllProviders().contains(provider)) {
                mLocationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, mListener);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        if (mLocationManager != null) {
            try {
                mLocationManager.removeUpdates(mListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mListening = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
