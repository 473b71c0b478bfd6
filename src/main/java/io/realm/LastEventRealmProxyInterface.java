/*
 * Paired realmGet$ and realmSet$ accessors for a Branch reference and a Date lastUpdate.
 */
package io.realm;

import com.calsatia.hotpot.locationbase.model.Branch;

import java.util.Date;

public interface LastEventRealmProxyInterface {
    public Branch realmGet$branch();
    public void realmSet$branch(Branch value);
    public Date realmGet$lastUpdate();
    public void realmSet$lastUpdate(Date value);
}
