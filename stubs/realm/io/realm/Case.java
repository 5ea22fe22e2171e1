// Stand-in for io.realm.Case (Realm Java).
package io.realm;

public enum Case {
    SENSITIVE, INSENSITIVE
}
