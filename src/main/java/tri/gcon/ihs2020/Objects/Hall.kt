/*
 * Realm-stored hall with a name and an integer order, keyed by id.
 */
package tri.gcon.ihs2020.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Hall : RealmObject() {

    @PrimaryKey
    var id: Int? = null
    var name : String = ""
    var order : Int = 0

}
