/*
 * Realm-persisted poster record with text fields, where tag, author and topic data are held twice:
 * as integer ids and as linked Realm objects.
 */
package tri.gcon.ihs2020.Objects

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Declared open because Realm generates proxy subclasses of its model classes.
 */
open class Poster : RealmObject() {

    @PrimaryKey
    var id: Int? = null

    var name: String = ""

    var order: String = ""

    var abstractum: String = ""

    var name_search: String = ""

    var tags_id: RealmList<Int> = RealmList()

    var authors_id: RealmList<Int> = RealmList()

    var tags: RealmList<Tag> = RealmList()

    var authors: RealmList<Participant> = RealmList()

    var topic_id: Int? = null

    var topic: Topic? = null

    var primaryTag: Tag? = null
}
