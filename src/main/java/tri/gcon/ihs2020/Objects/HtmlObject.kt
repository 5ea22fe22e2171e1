/*
 * Realm record keyed by an integer id, with a name, two titles and a zoom flag.
 */
package tri.gcon.ihs2020.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class HtmlObject : RealmObject() {

    @PrimaryKey
    var id: Int = 0

    var name : String = ""
    var title_1 : String = ""
    var title_2 : String = ""
    var zoom: Boolean = false

}
