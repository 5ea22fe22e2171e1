/*
 * Runs the app under Robolectric against a local EventServer and drives its activation dialog,
 * then checks the User row stored in Realm. launch() resets the app's static start-up state and
 * waits for the start-up sync. answer() types into the newest dialog and presses its next button.
 * One test activates a participant with e-mail and PIN, one checks that a wrong e-mail and a wrong
 * PIN are refused, and one deactivates from Settings and expects a new anonymous user.
 */
package tri.gcon.ihs2020.Library

import android.app.Dialog
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import backend.EventServer
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import tri.gcon.ihs2020.Activities.Home
import tri.gcon.ihs2020.Launcher
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * JUnit makes a new instance of this class for each test, so each test gets its own server on
     * a free port, and gcon.server is set before launch() runs.
     */
    private val server: EventServer = Launcher.backend()

    /**
     * Stops this test's server, so its port and thread do not carry over into the next test.
     */
    @After
    fun stop() = server.stop()

    /** Types into the dialog that shows last and presses its next button. */
    private fun answer(text: String): Dialog {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.input).setText(text)
        dialog.findViewById<LinearLayout>(R.id.next_button).performClick()
        // The 500 ms wait lets the app's request reach the server and its reply reach the main
        // looper before the next dialog is read.
        Launcher.settle(500)
        return dialog
    }

    /**
     * Reads the text of the message view in the dialog shown last; the refusal tests compare it
     * with the expected string resource.
     */
    private fun toast() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString()

    /**
     * The first User row in the default Realm; the !! fails the test if start-up stored no user.
     */
    private fun user() = Realm.getDefaultInstance().where(User::class.java).findFirst()!!

    @Test
    fun theFirstStartPromptActivatesTheParticipantWithEmailAndPin() {
        val home = Launcher.launch()
        // Keeps the id of the user stored at start-up, so the test can later show that activation
        // replaced it.
        val anonymous = user().id
        answer("anna.novak@example.org")
        answer("1234")
        val user = user()
        assertEquals(1, user.id)
        assertFalse(user.anonymouse!!)
        assertTrue(user.isActive!!)
        assertTrue(anonymous != user.id)
        // After activation, the launcher activity has asked for Home, and next() starts whatever
        // it asked for.
        assertEquals(Home::class.java, Launcher.next(home).javaClass)
    }

    @Test
    fun anUnknownEmailAndAWrongPinAreRefused() {
        val home = Launcher.launch()
        answer("nobody@example.com")
        assertEquals(home.getString(R.string.email_not_registered), toast())
        (home as UpdateActivity).startActivation()
        // startActivation above brings the prompt back, so a known e-mail with a wrong PIN can be
        // tried.
        answer("anna.novak@example.org")
        answer("9999")
        assertEquals(home.getString(R.string.wrong_pin), toast())
        // Both refusals leave the stored user anonymous.
        assertTrue(user().anonymouse!!)
    }

    @Test
    fun settingsDeactivateGivesANewAnonymousUser() {
        val home = Launcher.launch()
        answer("anna.novak@example.org")
        answer("1234")
        val settings = Launcher.open(android.content.Intent(home, tri.gcon.ihs2020.Activities.Settings::class.java))
        assertEquals(settings.getString(R.string.deactivate), settings.findViewById<TextView>(R.id.activation_button_name).text)
        settings.findViewById<LinearLayout>(R.id.activation_button).performClick()
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.yes_button).performClick()
        // The default 1500 ms gives deactivation time to reach the server and for the new user to
        // be stored.
        Launcher.settle()
        val user = user()
        assertTrue(user.anonymouse!!)
        // The server hands out anonymous ids from 1001, so an id above 1000 shows a new
        // registration rather than participant 1.
        assertTrue(user.id!! > 1000)
    }
}
