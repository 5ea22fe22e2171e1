/*
 * Realm record keyed by a nullable id, linking to an optional presentation, session, topic or
 * poster.
 */
package tri.gcon.ihs2020.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Personal : RealmObject() {
    @PrimaryKey
    var id: Int? = null
    var presentation: Presentation? = null
    var session: Session? = null
    var topic: Topic? = null
    var poster: Poster? = null
}
