/*
 * Realm-persisted presentation record with text, timing and flag fields, where session, speakers,
 * authors and tags are stored both as integer ids and as linked Realm objects.
 */
package tri.gcon.ihs2020.Objects

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Presentation : RealmObject() {

    @PrimaryKey
    var id: Int? = null

    var name: String = ""

    var time: String = ""

    var order: Int = 0

    var abstractum: String = ""

    var in_personal: Boolean = false

    var approval_icon: String = ""

    var name_search: String = ""

    var session_id: Int = 0

    var speakers_id: RealmList<Int> = RealmList()

    var authors_id: RealmList<Int> = RealmList()

    var tags_id: RealmList<Int> = RealmList()

    var tags: RealmList<Tag> = RealmList()


    var speakers: RealmList<Participant> = RealmList()

    var authors: RealmList<Participant> = RealmList()

    var start_time: String = ""

    var primaryTag: Tag? = null
    /**
     * Returns the property's value; the JVM name primaryTagOf avoids a signature clash with the
     * getPrimaryTag getter the property already generates.
     */
    @JvmName("primaryTagOf") fun getPrimaryTag() = primaryTag

    var session: Session? = null

    var has_questions: Boolean = false
}
