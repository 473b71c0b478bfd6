/*
 * Realm-stored record linking a last-update time to a Branch.
 */
package com.calsatia.hotpot.locationbase.model;

import io.realm.RealmObject;

import java.util.Date;

public class LastEvent extends RealmObject {
    public Date lastUpdate;
    public Branch branch;
}
