/*
 * Realm-stored branch record: id, latitude, longitude and detail text.
 */
package com.calsatia.hotpot.locationbase.model;

import io.realm.RealmObject;

public class Branch extends RealmObject {
    public int branchId;
    public double latitude;
    public double longitude;
    public String detail;
}
