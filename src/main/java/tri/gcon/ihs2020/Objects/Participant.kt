/*
 * Realm-stored participant profile keyed by a nullable id; text fields default to empty strings,
 * photo_file may stay null, and networking defaults to false.
 */
package tri.gcon.ihs2020.Objects

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Participant : RealmObject() {

    @PrimaryKey
    var id: Int? = null
    var firstname = ""
    var surname = ""
    var participation = ""
    var country = ""
    var company = ""
    var function = ""
    var titles_before = ""
    var title_after = ""
    var photo_file: String? = null
    var www = ""
    var linkedin = ""
    var facebook = ""
    var twitter = ""
    var instagram = ""
    var description = ""
    var networking = false
    var name_search = ""

}
