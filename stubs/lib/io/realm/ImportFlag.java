// Stand-in for Realm's ImportFlag (Realm's engine is native Android code): accepted by copyToRealm and ignored.
package io.realm;

public enum ImportFlag {
    CHECK_SAME_VALUES_BEFORE_SET
}
