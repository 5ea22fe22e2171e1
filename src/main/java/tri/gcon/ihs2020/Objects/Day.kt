/*
 * Realm-stored day record holding a date, a name and hall ids; toString joins the name with the
 * formatted date.
 */
package tri.gcon.ihs2020.Objects

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date

open class Day : RealmObject() {

    @PrimaryKey
    var id: Int? = null

    var date: Date? = null

    var halls_id: RealmList<Int> = RealmList()

    var name : String = ""

    override fun toString(): String {
        return "${name} ${formatString()}"
    }

    /**
     * Needs date to be set; formats it as day.month.year.
     */
    fun formatString(): String {
        return SimpleDateFormat("dd.MM.yyy").format(date)
    }
}
