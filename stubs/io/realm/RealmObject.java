// Stand-in for Realm's model base class (see Realm). Stored objects are the model instances
// themselves, so field writes after createObject are what the store keeps.
package io.realm;

public abstract class RealmObject {
}
