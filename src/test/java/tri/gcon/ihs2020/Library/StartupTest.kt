package tri.gcon.ihs2020.Library

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import backend.EventServer
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tri.gcon.ihs2020.Activities.Home
import tri.gcon.ihs2020.Launcher
import tri.gcon.ihs2020.Objects.*
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.MenuButton
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val server: EventServer = Launcher.backend()

    @After
    fun stop() = server.stop()

    private fun presentation(id: Int) =
        Realm.getDefaultInstance().where(Presentation::class.java).equalTo("id", id).findFirst()

    @Test
    fun startUpSyncStoresTheEventAndThePages() {
        val home = Launcher.launch() as Home
        val realm = Realm.getDefaultInstance()
        assertTrue(realm.where(User::class.java).findFirst()!!.anonymouse!!)
        // Every model that the start-up sync fills must have at least one row; the model name is
        // the failure message.
        for (model in listOf(Participant::class.java, Day::class.java, Hall::class.java, Tag::class.java, Session::class.java,
                Presentation::class.java, Topic::class.java, Poster::class.java, HtmlObject::class.java))
            assertTrue(model.simpleName, realm.where(model).count() > 0)
        assertEquals("Opening Ceremony", presentation(1)!!.session!!.name)
        // Pages are written as HTML files under the external files folder "web".
        assertTrue(File(home.getExternalFilesDir("web"), "Osummitu_1.html").exists())
        // The dialog keeps its last title after it hides, so the finished download reads 100 %.
        assertEquals(home.getString(R.string.downloading_data) + " 100 %",
            home.updateDialog.findViewById<TextView>(R.id.title).text.toString())
    }

    @Test
    fun aLaterSyncDeletesWhatTheServerNoLongerSends() {
        Launcher.launch()
        server.remove("prog_presentation", 2)
        // Pausing and resuming runs onResume again, which starts a new sync without presentation
        // 2.
        Launcher.controller.pause().resume()
        Launcher.sync()
        assertNull(presentation(2))
        // Rows the server still sends are kept.
        assertEquals("Welcome address", presentation(1)!!.name)
    }

    @Test
    fun refusedCredentialsDeleteTheUserAndRestartTheApp() {
        val home = Launcher.launch()
        val realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        // A password the server does not know makes the login of the next sync fail.
        realm.where(User::class.java).findFirst()!!.password = "forgotten by the server"
        realm.commitTransaction()
        Launcher.withoutExit {
            Launcher.controller.pause().resume()
            Launcher.sync()
        }
        assertEquals(0, realm.where(User::class.java).count())
        // firstStart is set back to true, as for a new installation.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("firstStart", false))
        assertEquals(Home::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun homeReportsACrashWithTheUserAndShowsTheCounters() {
        Launcher.launch()
        val userId = Realm.getDefaultInstance().where(User::class.java).findFirst()!!.id
        // The extra makes Home send the given crash text to the server, prefixed with the user id.
        val intent = Intent(RuntimeEnvironment.getApplication(), Home::class.java).putExtra("uncaughtException", "boom")
        val home = Launcher.open(intent) as Home
        assertEquals(listOf("$userId: boom"), server.crashes())
        val news = home.findViewById<MenuButton>(4)
        assertTrue(news.alerBox.isShown)
        assertEquals("2", news.alert.text.toString())
        assertEquals("2", home.findViewById<MenuButton>(10).alert.text.toString())
    }

    @Test
    fun changeBgShowsTheImageStoredInTheFilesFolder() {
        val home = Launcher.launch() as Home
        // A 7 by 5 image; its width of 7 tells it apart from whatever background was set before.
        ImageIO.write(BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "jpeg", File(home.filesDir, "obrazek1.jpeg"))
        home.changeBg()
        assertEquals(7, (home.findViewById<View>(R.id.body).background as BitmapDrawable).bitmap.width)
    }
}
