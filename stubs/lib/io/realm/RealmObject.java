// Stand-in for Realm's RealmObject (Realm's engine is native Android code): base class of objects kept in the in-memory store.
package io.realm;

public abstract class RealmObject implements RealmModel {

    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
