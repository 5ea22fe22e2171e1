// Stand-in for io.realm.RealmModel (Realm Java): marker interface of the stored models.
package io.realm;

public interface RealmModel {
}
