/*
 * Tests that Settings shows Anna's saved choices, saves new ones on confirm, and that changing the
 * language restarts the app with Home. The confirm step ends in an attempt to exit, which
 * Launcher.withoutExit turns into a thrown Launcher.ExitAttempt so the test can go on. The saved
 * choices are then checked by opening Settings again.
 */
package tri.gcon.ihs2020.Activities

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.LinearLayout
import android.widget.RadioButton
import backend.EventServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tri.gcon.ihs2020.Launcher
import tri.gcon.ihs2020.R
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val server: EventServer = Launcher.backend()

    @After
    fun stop() = server.stop()

    private fun openSettings(home: android.app.Activity): Settings {
        val settings = Launcher.open(Intent(home, Settings::class.java)) as Settings
        // 200 ms on the main looper let the new screen's delayed work run; settle then waits for
        // the server's answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Launcher.settle(500)
        return settings
    }

    @Test
    fun settingsAreReadAndSavedAndTheLanguageRestartsTheApp() {
        val home = Launcher.launch()
        Launcher.signIn("anna.novak@example.org", "1234")
        var settings = openSettings(home)
        // Anna's starting choices: never and networking on.
        assertTrue(settings.findViewById<RadioButton>(R.id.never).isChecked)
        assertTrue(settings.findViewById<RadioButton>(R.id.networking_on).isChecked)
        settings.findViewById<RadioButton>(R.id.min15).performClick()
        settings.findViewById<RadioButton>(R.id.networking_off).performClick()
        // language1 is the choice that saves the code cs, as checked below.
        settings.findViewById<RadioButton>(R.id.language1).performClick()
        Launcher.withoutExit {
            settings.findViewById<LinearLayout>(R.id.confirm_button).performClick()
            // Settling runs the restart, which tries to exit; the test expects that to surface as
            // ExitAttempt.
            assertThrows(Launcher.ExitAttempt::class.java) { Launcher.settle(500) }
        }
        assertEquals("cs", PreferenceManager.getDefaultSharedPreferences(home).getString("language", null))
        // Settings starts Home before the exit attempt.
        assertEquals(Home::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings = openSettings(home)
        // A new Settings shows min15 and networking_off, so those choices were saved along with
        // the language.
        assertTrue(settings.findViewById<RadioButton>(R.id.min15).isChecked)
        assertTrue(settings.findViewById<RadioButton>(R.id.networking_off).isChecked)
    }
}
