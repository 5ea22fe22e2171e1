/*
 * Stores Realm rows that refer to each other by id fields and checks the lookups that the model
 * classes make from them: a session's hall and its number of presentations, and a topic's number
 * of posters. It also checks that Settings.getSavedUser returns the stored User. Each test first
 * calls Realm.init, which clears the in-memory tables, so no rows are left over from another test.
 */
package tri.gcon.ihs2020.Objects

import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tri.gcon.ihs2020.Library.Settings

@RunWith(RobolectricTestRunner::class)
class ModelTest {

    /**
     * Writes every row in one write transaction; insertOrUpdate throws if it is called outside
     * one.
     */
    private fun store(vararg rows: io.realm.RealmObject) {
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        rows.forEach { realm.insertOrUpdate(it) }
        realm.commitTransaction()
    }

    @Test
    fun sessionFindsItsHallAndCountsItsPresentations() {
        Realm.init(RuntimeEnvironment.getApplication())
        // Presentations 100 and 101 belong to session 10 and 102 to session 11, so session 10
        // counts 2. Session 11 names hall 2, which is never stored.
        store(Hall().apply { id = 1; name = "Hall A" },
            Session().apply { id = 10; hall_id = 1 }, Session().apply { id = 11; hall_id = 2 },
            Presentation().apply { id = 100; session_id = 10 }, Presentation().apply { id = 101; session_id = 10 },
            Presentation().apply { id = 102; session_id = 11 })
        val realm = Realm.getDefaultInstance()
        val session = realm.where(Session::class.java).equalTo("id", 10 as Int?).findFirst()!!
        assertEquals("Hall A", session.hall()!!.name)
        assertEquals(2, session.getPresentationsCount())
        // A hall id with no stored hall gives a null hall() instead of an error.
        assertNull(realm.where(Session::class.java).equalTo("id", 11 as Int?).findFirst()!!.hall())
    }

    @Test
    fun topicCountsItsPostersAndTheSavedUserIsTheStoredOne() {
        Realm.init(RuntimeEnvironment.getApplication())
        // Only poster 1 belongs to topic 5, because poster 2 names topic 6, so the count is 1.
        // User 42 is the only user stored.
        store(Topic().apply { id = 5 }, Poster().apply { id = 1; topic_id = 5 }, Poster().apply { id = 2; topic_id = 6 },
            User().apply { id = 42; password = "secret"; anonymouse = true })
        val topic = Realm.getDefaultInstance().where(Topic::class.java).findFirst()!!
        assertEquals(1, topic.getPostersCount())
        val settings = Settings(RuntimeEnvironment.getApplication())
        assertEquals(42, settings.getSavedUser()!!.id)
        // Checks that two calls return the very same object, not just two equal ones.
        assertSame(settings.getSavedUser(), settings.getSavedUser())
    }
}
