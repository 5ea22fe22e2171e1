package tri.gcon.ihs2020.Library

import backend.EventServer
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tri.gcon.ihs2020.Launcher
import tri.gcon.ihs2020.Objects.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val server: EventServer = Launcher.backend()

    @After
    fun stop() = server.stop()

    @Test
    fun startUpSyncStoresTheEventAndThePages() {
        val home = Launcher.launch()
        val realm = Realm.getDefaultInstance()
        val user = realm.where(User::class.java).findFirst()!!
        assertTrue(user.anonymouse!!)
        for (model in listOf(Participant::class.java, Day::class.java, Hall::class.java, Tag::class.java, Session::class.java,
                Presentation::class.java, Topic::class.java, Poster::class.java, HtmlObject::class.java))
            assertTrue(model.simpleName, realm.where(model).count() > 0)
        assertTrue(File(home.getExternalFilesDir("web"), "Osummitu_1.html").exists())
    }
}
