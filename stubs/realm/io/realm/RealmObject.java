// Stand-in for io.realm.RealmObject (Realm Java): base class of the stored models of io.realm.Realm.
package io.realm;

import java.util.Collections;

public abstract class RealmObject implements RealmModel {
    public final void deleteFromRealm() {
        // An object that is not stored is silently left alone here, unlike Realm, which throws for
        // an unmanaged object.
        Realm.delete(Collections.singletonList(this));
    }
}
