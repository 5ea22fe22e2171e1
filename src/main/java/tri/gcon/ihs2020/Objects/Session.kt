/*
 * Persists a conference session in Realm, keeping raw hall, chair and tag ids alongside linked
 * Tag, Day and Participant objects. hall() looks up the Hall whose id equals hall_id in the
 * default Realm on every call. The number of Presentation rows with a matching session_id is
 * counted once and kept in memory.
 */
package tri.gcon.ihs2020.Objects

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class Session : RealmObject() {
    @PrimaryKey
    var id: Int? = null
    var name: String = ""
    var time_to: String = ""
    var time_from: String = ""
    var abstractum: String = ""
    var type: String = ""
    var name_search: String = ""
    var day_id: Int? = null
    /**
     * Realm does not store this field, so it is null after each load and marks the count as not
     * yet taken.
     */
    @Ignore
    var presentations: Int? = null
    var hall_id: Int? = null
    var chairs_id = RealmList<Int>()
    var tags_id = RealmList<Int>()
    var tags = RealmList<Tag>()
    var primaryTag: Tag? = null
    var day: Day? = null
    var chairs = RealmList<Participant>()

    fun hall(): Hall? {
        val realm = Realm.getDefaultInstance()
        val hall = realm.where(Hall::class.java).equalTo("id", hall_id).findFirst()
        // Closing this reference leaves the hall readable while the session's own instance is open.
        realm.close()
        return hall
    }

    /**
     * The JVM name is changed because this getter would otherwise compile to getPresentationsCount
     * and clash with the function below.
     */
    val presentationsCount: Int @JvmName("presentationsCountOf") get() = getPresentationsCount()

    // The count is queried once and cached in the non-persisted field
    fun getPresentationsCount(): Int {
        if (presentations == null) {
            val realm = Realm.getDefaultInstance()
            val presentations = realm.where(Presentation::class.java).equalTo("session_id", id).count()
            this.presentations = presentations.toInt()
            realm.close()
        }
        return presentations!!
    }
}
