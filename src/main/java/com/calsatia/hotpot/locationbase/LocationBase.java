/*
 * Keeps a local Realm copy of branch coordinates and, given a device location, reports the nearest
 * branch within 500 metres to the server at most once per four-hour window. updateBranchData
 * downloads the branch list in the background and replaces every stored Branch row with the
 * branches of the brand whose id is 1. findNearestPrivilege scans the stored rows and passes a
 * close enough branch to foundBranch. foundBranch checks the newest LastEvent row before recording
 * a new one and posting it. All three methods share the Realm opened in the constructor, so
 * lookups find nothing until a download has filled the table.
 */
package com.calsatia.hotpot.locationbase;

import android.location.Location;
import android.util.Log;

import com.calsatia.hotpot.locationbase.model.Branch;
import com.calsatia.hotpot.locationbase.model.LastEvent;
import com.calsatia.hotpot.util.Connector;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Date;

import retrofit.Call;
import retrofit.Response;
import retrofit.Retrofit;

public class LocationBase {
    Realm realm;
    private static LocationBase lbInstance;

    /**
     * 60 * 60 * 1000 * 4 = 14,400,000 ms, well inside int range.
     */
    private static final int DUPICATED_PERIOD = 60 *60 * 1000 * 4; //4 hrs
    /**
     * In metres, the same unit Location.distanceTo returns.
     */
    private static final float SEARCH_AREA = 500f;  //500m. that's limit

    /**
     * The first call builds the instance and opens Realm. Later calls reuse that object and its
     * Realm.
     */
    public static LocationBase getDefault() {
        if (lbInstance == null) {
            lbInstance = new LocationBase();
        }

        return lbInstance;
    }

    public LocationBase() {
        // Schema version 1 with a migration that does nothing, so an older on-disk schema opens
        // without being changed.
        RealmConfiguration config= new RealmConfiguration.Builder()
                .schemaVersion(1)
                .migration(new RealmMigration() {
                    @Override
                    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

                    }
                })
                .build();

        realm = Realm.getInstance(config);
    }

    public void updateBranchData() {
        Retrofit retrofitClient = Connector.getInstance().getRetrofit();
        LocationBaseAPI.API api = retrofitClient.create(LocationBaseAPI.API.class);
        Call<LocationBaseAPI.BranchResult> call = api.getBranchData();

        call.enqueue(new retrofit.Callback<LocationBaseAPI.BranchResult>() {
            @Override
            public void onResponse(Response<LocationBaseAPI.BranchResult> response) {
                // A null body or any result other than "success" leaves the stored branches
                // untouched.
                if (response.body() != null && response.body().result.equals("success")) {
                    for (final LocationBaseAPI.BrandData data : response.body().data) {
                        // Only the brand with id 1 is stored. If it appears twice, the second copy
                        // replaces the first.
                        if (data.id == 1) {
                            //delete;
                            final RealmResults<Branch> results = realm.where(Branch.class).findAll();
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    results.deleteAllFromRealm();
                                }
                            });

                            // All new rows go in as a single transaction.
                            realm.beginTransaction();
                            for (LocationBaseAPI.Branch branch : data.branch) {
                                Branch newData = realm.createObject(Branch.class);
                                newData.latitude = branch.location.latitude;
                                newData.longitude = branch.location.longitude;
                                newData.branchId = branch.id;
                                newData.detail = branch.detail;
                            }
                            realm.commitTransaction();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Linear scan for the smallest distance. Example: stored branches at 800 m and 300 m give
     * minIndex 1, and since 300 < 500, foundBranch is called. A nearest branch at 600 m, or an
     * empty table (minIndex -1), reports nothing.
     */
    public void findNearestPrivilege(Location location) {
        RealmResults<Branch> branch = realm.where(Branch.class).findAll();
        int minIndex = -1;
        double minValue = Double.MAX_VALUE;
        int i = 0;
        for (Branch b : branch) {
            Location branchLocation = new Location("ll");
            branchLocation.setLatitude(b.latitude);
            branchLocation.setLongitude(b.longitude);
            double testDistance = branchLocation.distanceTo(location);
            if (testDistance < minValue) {
                minValue = testDistance;
                minIndex = i;
            }
            i++;
        }


        if (minIndex >= 0) {
            Branch temp = branch.get(minIndex);
            if (minValue < SEARCH_AREA) {
                foundBranch(temp);
            }
        }
    }

    public void foundBranch(Branch data) {
        // Newest event first, so first() is the latest report.
        RealmResults<LastEvent> results = realm.where(LastEvent.class).findAllSorted("lastUpdate", Sort.DESCENDING);
        // Example: with the last event at 10:00 and the time now 13:00, 10:00 + 4 h = 14:00 is
        // still ahead, so this report is skipped. At 14:30 a new one is made. The window applies
        // whichever branch was found.
        if (results.size() > 0 && results.first().lastUpdate.getTime() + DUPICATED_PERIOD > new Date().getTime()) {
            Log.d("GPS", "duplicated");
            return;
        }else {
            // The event is saved before the request is sent, so a failed request still starts a
            // new four-hour window.
            realm.beginTransaction();
            LastEvent event = realm.createObject(LastEvent.class);
            event.branch = data;
            event.lastUpdate = new Date();
            realm.commitTransaction();

            Retrofit retrofitClient = Connector.getInstance().getRetrofit();
            LocationBaseAPI.API api = retrofitClient.create(LocationBaseAPI.API.class);
            Call<LocationBaseAPI.FindResult> call = api.findPrivilege(new LocationBaseAPI.FindLocation(data.latitude, data.longitude, data.branchId));

            call.enqueue(new retrofit.Callback<LocationBaseAPI.FindResult>() {
                @Override
                public void onResponse(Response<LocationBaseAPI.FindResult> response) {
                    // The reply is only logged. Nothing is stored from it.
                    if (response.body() != null) {
                        Log.d("GPS", "Submit: " + response.body().results);
                    }
                }

                @Override
                public void onFailure(Throwable t) {

                }
            });
        }
    }


}
