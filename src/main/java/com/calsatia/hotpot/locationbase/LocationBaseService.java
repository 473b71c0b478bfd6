/*
 * Background service. If it holds fine or coarse location permission when created, it registers
 * one listener with both the GPS and the network provider and passes each reported location to
 * LocationBase. Without either permission it registers nothing and stays idle until destroyed. A
 * permission granted later only takes effect when the service is created again. Binding is not
 * supported.
 */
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
 * Started by Main. When a location permission is granted, it listens to the GPS and network
 * providers from its creation on and hands every fix to LocationBase.findNearestPrivilege.
 */
public class LocationBaseService extends Service {

    /**
     * MIN_TIME and MIN_DISTANCE are hints to LocationManager, applied to each provider
     * registration on its own, so a GPS fix and a network fix can still arrive close together.
     */
    private static final long MIN_TIME = 60 * 1000;    // 1 minute
    private static final float MIN_DISTANCE = 50f;     // 50 m

    private LocationManager mLocationManager;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationBase.getDefault().findNearestPrivilege(location);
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
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Updates are requested only if at least one of the two permissions is granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, mListener);
        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, mListener);
    }

    @Override
    public void onDestroy() {
        // The same listener object was registered with both providers, so one removeUpdates call
        // drops both registrations.
        mLocationManager.removeUpdates(mListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
