/*
 * Persists a poster topic in Realm, with raw tag and chair ids next to the linked objects. Its
 * poster count comes from counting Poster rows whose topic_id equals this id. The count is taken
 * once per loaded object and held in a field Realm ignores.
 */
package tri.gcon.ihs2020.Objects

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.Ignore
import io.realm.annotations.PrimaryKey

open class Topic : RealmObject() {
    @PrimaryKey
    var id: Int? = null
    var name: String = ""
    var order: Int = 0
    var time_from: String? = null
    var time_to: String? = null
    var name_search: String = ""
    var day: Day? = null
    var tags_id = RealmList<Int>()
    var chairs_id = RealmList<Int>()
    var tags = RealmList<Tag>()
    var chairs = RealmList<Participant>()
    @Ignore
    var posters: Int? = null
    var primaryTag: Tag? = null
    var abstractum: String = ""

    /**
     * The JVM name is changed so this getter does not collide with getPostersCount.
     */
    val postersCount: Int @JvmName("postersCountOf") get() = getPostersCount()

    // The count is queried once and cached in the non-persisted field
    fun getPostersCount(): Int {
        if (posters == null) {
            val realm = Realm.getDefaultInstance()
            posters = realm.where(Poster::class.java).equalTo("topic_id", id).count().toInt()
            realm.close()
        }
        return posters!!
    }
}
