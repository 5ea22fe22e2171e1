/*
 * Realm-stored named integer value, keyed by its name.
 */
package tri.gcon.ihs2020.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Version : RealmObject() {
    @PrimaryKey
    var name = ""
    var value = 0
}
