// Stand-in for Realm's RealmModel (Realm's engine is native Android code): marker for classes kept in the in-memory store.
package io.realm;

public interface RealmModel {
}
