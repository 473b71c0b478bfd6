// Stand-in for Realm's untyped database view, handed to migrations only (see Realm; the in-memory
// store never migrates, so none is ever made).
package io.realm;

public class DynamicRealm {
    private DynamicRealm() {
    }
}
