// Stand-in for Realm's sort order (see RealmQuery.findAllSorted).
package io.realm;

public enum Sort { ASCENDING, DESCENDING }
