/*
 * Realm-stored tag keyed by id, with slug, color, description and an optional order.
 */
package tri.gcon.ihs2020.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Tag : RealmObject() {
    @PrimaryKey
    var id: Int? = null
    var slug: String = ""
    var color: String = ""
    var order: Int? = null
    var description: String = ""
}
