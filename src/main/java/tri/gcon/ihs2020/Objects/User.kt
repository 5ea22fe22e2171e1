/*
 * Realm-stored user keyed by id, with a nullable password, anonymity flag and activity flag.
 */
package tri.gcon.ihs2020.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class User : RealmObject() {
    @PrimaryKey
    var id: Int? = null
    var password: String? = null
    var anonymouse: Boolean? = null
    var isActive: Boolean? = null
}
