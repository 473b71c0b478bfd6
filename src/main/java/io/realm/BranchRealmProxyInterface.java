/*
 * Accessor contract for branchId, detail, latitude and longitude, each read with realmGet$ and
 * written with realmSet$.
 */
package io.realm;

public interface BranchRealmProxyInterface {
    public int realmGet$branchId();
    public void realmSet$branchId(int value);
    public String realmGet$detail();
    public void realmSet$detail(String value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
}
