// Stand-in for io.realm.RealmList (Realm Java): a plain list; io.realm.Realm copies it when storing an object.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
