/*
 * Drives the networking screens of a signed-in participant against a local event server:
 * conversations, the participant picker, the directory, a passive participant's profile, the chat
 * and push messages. Each test signs Anna in from Home, then opens Networking either through a
 * Home button or with an intent naming the start screen and participant. Helpers read whatever
 * fragment is in fragmentBox and settle for 500 after each action so the server's replies reach
 * it. Pushes are handed straight to a created messaging service, and holding the server's monitor
 * keeps its replies back so a screen can be closed before they arrive.
 */
package tri.gcon.ihs2020.Activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import backend.EventServer
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import tri.gcon.ihs2020.Activities.SupportChat.OrganizerChat
import tri.gcon.ihs2020.Fragments.Networking.Messages
import tri.gcon.ihs2020.Fragments.Networking.ParticipantsNetworking
import tri.gcon.ihs2020.Fragments.Networking.PassiveParticipantFragment
import tri.gcon.ihs2020.Launcher
import tri.gcon.ihs2020.Library.MyFirebaseMessagingService
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.ActionButton
import tri.gcon.ihs2020.UI.NetworkingConversationRow
import tri.gcon.ihs2020.UI.NetworkingParticipantRow

@RunWith(RobolectricTestRunner::class)
class NetworkingTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, stopped in
     * stop() after it.
     */
    private val server: EventServer = Launcher.backend()

    @After
    fun stop() = server.stop()

    /** Creates the activity that `from` asked Android to start, through onCreate and onResume, and lets it load. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> opened(from: Activity): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        // The activity class comes from the intent's component name, so T is only a cast chosen by
        // the caller; a wrong T fails where the caller uses the result.
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        settle()
        return controller
    }

    /** Fills in the open activation dialog: the e-mail step, then the PIN step; the login then restarts Home. */
    private fun signIn(from: UpdateActivity, email: String, pin: String): ActivityController<Home> {
        // Launcher.signIn answers the dialog that is open now; opened then builds the activity the
        // login asked to start.
        Launcher.signIn(email, pin)
        return opened(from)
    }

    /** Anna (participant 1) signs in through the dialog that Home's networking button opens for an anonymous user. */
    private fun anna(): ActivityController<Home> {
        val home = Launcher.launch() as Home
        // View id 8 is Home button 7, since ids are the button number plus one; for an anonymous
        // user it opens the activation dialog.
        home.findViewById<View>(8).performClick()
        return signIn(home, "anna.novak@example.org", "1234")
    }

    /** Home's button `n` (7 and 11: conversations, 12: participants) opens Networking. */
    private fun networking(home: Home, n: Int): Networking {
        // Ids are the button number plus one, so button 7 is id 8 and button 12 is id 13.
        home.findViewById<View>(n + 1).performClick()
        return opened<Networking>(home).get()
    }

    /** The chat with participant `id`, started with the intent a participant's profile sends. */
    private fun chat(home: Home, id: Int): Networking {
        // No Home button is tapped, so the activity is built straight from this intent instead of
        // through opened.
        val intent = Intent(home, Networking::class.java).putExtra("start", "message").putExtra("participant_id", id)
        return Robolectric.buildActivity(Networking::class.java, intent).setup().get().also { settle() }
    }

    /**
     * Every helper and test waits with this one value so replies have arrived before the next
     * assertion.
     */
    private fun settle() = Launcher.settle(500)

    /**
     * Always the fragment currently in fragmentBox, so it follows the test's navigation; the !!
     * fails a test if no fragment is shown yet.
     */
    private fun screen(a: Networking) = a.supportFragmentManager.findFragmentById(R.id.fragmentBox)!!
    private fun shown(a: Networking) = Launcher.texts(screen(a).requireView())

    private fun <T : View> on(a: Networking, id: Int): T = screen(a).requireView().findViewById(id)
    private fun rows(a: Networking) = Launcher.views(screen(a).requireView(), NetworkingParticipantRow::class.java)
    /**
     * first throws when the participant has no row on screen, for example after a search has
     * filtered it out.
     */
    private fun row(a: Networking, id: Int) = rows(a).first { it.participant.id == id }

    /** Taps the list item that holds `view`. */
    private fun tap(a: Networking, view: View) {
        // findContainingItemView climbs from view to the root of its list item; the !! fails if
        // the view is not inside the list.
        on<RecyclerView>(a, R.id.recycler).findContainingItemView(view)!!.performClick()
        settle()
    }

    private fun send(a: Networking, text: String) {
        on<EditText>(a, R.id.message_text).setText(text)
        on<View>(a, R.id.send).performClick()
        settle()
    }

    private fun push(clickAction: String, body: String) {
        // The gcm.n.* keys are where RemoteMessage reads a notification's click action and body,
        // so the service sees the message as a notification.
        val bundle = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.click_action", clickAction)
            putString("gcm.n.body", body)
        }
        // A fresh service is created for each push and onMessageReceived is called on it directly.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
        settle()
    }

    @Test
    fun conversationsListMyChatsAndOpenThem() {
        // Participant 2 writes to participant 1, Anna, before she opens her conversations, so one
        // unread conversation is waiting.
        server.networkingMessage(2, 1, "See you at the poster session")
        val net = networking(anna().get(), 7)
        // The one conversation row: partner's name, last message and the New label.
        assertEquals(listOf("Peter Smith", "See you at the poster session", "New"), shown(net))
        val conversation = Launcher.views(screen(net).requireView(), NetworkingConversationRow::class.java).single()
        tap(net, conversation)
        // receiverId holds the id as a String.
        assertEquals("2", (screen(net) as Messages).receiverId)
        assertTrue(shown(net).contains("See you at the poster session"))
        net.onBackPressed()
        settle()
        // button_plus on the conversation list opens the participant picker.
        on<View>(net, R.id.button_plus).performClick()
        settle()
        assertTrue(screen(net) is ParticipantsNetworking)
    }

    @Test
    fun networkingParticipantsSearchAndOpenAMessageOrTheInfo() {
        val net = networking(anna().get(), 7)
        on<View>(net, R.id.button_plus).performClick()
        settle()
        // Anna (1) is not offered to herself; 2, 4 and 5 are the others with networking on.
        assertEquals(listOf(2, 4, 5), rows(net).map { it.participant.id })
        val search = on<EditText>(net, R.id.search_text)
        search.setText("Smi")
        settle()
        // The search narrows the list as typed; Smi matches only participant 2.
        assertEquals(listOf(2), rows(net).map { it.participant.id })
        search.setText("")
        settle()
        row(net, 2).view.performClick()
        row(net, 4).view.performClick()
        // Only the last tapped row keeps its bottom_box open: once row 4 is tapped, row 2's is
        // GONE.
        assertEquals(View.GONE, row(net, 2).view.findViewById<View>(R.id.bottom_box).visibility)
        row(net, 4).view.findViewById<View>(R.id.info_button).performClick()
        settle()
        // info_button shows participant 4's profile inside Networking; back returns to the picker.
        assertTrue(shown(net).contains("John Doe"))
        net.onBackPressed()
        settle()
        row(net, 5).view.performClick()
        row(net, 5).view.findViewById<View>(R.id.message_button).performClick()
        settle()
        // message_button opens the chat with participant 5.
        assertEquals("5", (screen(net) as Messages).receiverId)
    }

    @Test
    fun anEmptyAnswerGivesTheEmptyRow() {
        val home = anna()
        for (id in listOf(2, 4, 5)) server.remove("participant", id)   // nobody else has networking on
        val net = networking(home.get(), 7)
        on<View>(net, R.id.button_plus).performClick()
        settle()
        // The list then holds only the empty row with its text.
        assertEquals(listOf(net.getString(R.string.empty_networking_participants)), shown(net))
    }

    @Test
    fun participantsDirectoryListsEveryoneAndOpensTheProgrammeOfAnActiveOne() {
        val home = anna().get()
        val net = networking(home, 12)
        // The directory adapter has all five participants, Anna included, while only rows 1 to 4
        // are laid out, which is all that rows() can see.
        assertEquals(5, on<RecyclerView>(net, R.id.recycler).adapter!!.itemCount)
        assertEquals(listOf(1, 2, 3, 4), rows(net).map { it.participant.id })
        on<EditText>(net, R.id.search_text).setText("university")
        settle()
        // The search matches more than names: university keeps participants 1, 2 and 5.
        assertEquals(listOf(1, 2, 5), rows(net).map { it.participant.id })
        tap(net, row(net, 2))
        val programme = shadowOf(net).nextStartedActivity
        assertEquals(Programme::class.java.name, programme.component!!.className)
        // Participant 2 is active, so the tap starts Programme with start set to participant and
        // participant_id 2 instead of showing a profile in place.
        assertEquals("participant", programme.getStringExtra("start"))
        assertEquals(2, programme.getIntExtra("participant_id", 0))
    }

    @Test
    fun aPassiveParticipantsProfileComesFromTheServerAndOffersAMessage() {
        val net = networking(anna().get(), 12)
        on<EditText>(net, R.id.search_text).setText("eva")
        settle()
        tap(net, row(net, 5))
        // Participant 5 is passive: the tap shows a profile fragment inside Networking, filled
        // from the server.
        assertTrue(screen(net) is PassiveParticipantFragment)
        assertTrue(shown(net).containsAll(listOf("Mgr. Eva Svobodova", "Masaryk University", "Czech Republic")))
        // The profile has exactly one ActionButton; its first child takes the tap and opens the
        // chat with participant 5.
        Launcher.views(screen(net).requireView(), ActionButton::class.java).single().getChildAt(0).performClick()
        settle()
        assertEquals("5", (screen(net) as Messages).receiverId)
    }

    /** Runs `steps` while the stand-in holds its replies back, closes the screen they leave, then lets the replies arrive. */
    private fun leaveBeforeTheReplies(steps: () -> ActivityController<Networking>) {
        // While this block holds the server's monitor the server's replies wait, so the screen is
        // destroyed with its requests still open.
        synchronized(server) {
            val screen = steps()
            // Commits pending fragment transactions so the fragment that made the request exists,
            // and is torn down, before destroy.
            screen.get().supportFragmentManager.executePendingTransactions()
            screen.pause().stop().destroy()
        }
        // Outside the lock the replies reach a destroyed screen; the test passes as long as
        // nothing throws.
        settle()
    }

    @Test
    fun leavingAScreenBeforeItsReplyArrivesIsHarmless() {
        val home = anna().get()
        fun start(start: String?, id: Int = 0): ActivityController<Networking> {
            // Cleared before each direct build, as Comms.fromPresentation does for activities
            // built straight from an intent.
            gConApp.needUpdate = false
            val intent = Intent(home, Networking::class.java).putExtra("start", start).putExtra("participant_id", id)
            return Robolectric.buildActivity(Networking::class.java, intent).setup()
        }
        // Each case leaves with a different request open: the chat's messages, the participant
        // list, and below a passive profile opened from the picker.
        leaveBeforeTheReplies { start("message", 2) }
        leaveBeforeTheReplies { start("participants") }
        leaveBeforeTheReplies {
            start(null).also {                                  // conversations, as Home opens them
                it.get().startParticipantsWithNetworking()
                it.get().supportFragmentManager.executePendingTransactions()
                // Participant 5 is the passive one, so this asks the server for a profile.
                it.get().startParticipantInfo(5)
            }
        }
        // This chat settles normally, so only the message sent below is cut off by leaving.
        val chat = start("message", 2).also { settle() }
        leaveBeforeTheReplies {
            on<EditText>(chat.get(), R.id.message_text).setText("Hello Peter")
            on<View>(chat.get(), R.id.send).performClick()
            chat
        }
    }

    @Test
    fun chatSendsAMessageAndAPushWhileItIsOpenFetchesOnlyTheNewOnes() {
        val net = chat(anna().get(), 2)
        // The chat header shows the surname first, unlike the conversation list.
        assertEquals("Smith Peter", shown(net).first())
        send(net, "Hello Peter")
        // Filtering on H keeps the chat bubbles and drops the header.
        assertEquals(listOf("Hello Peter"), shown(net).filter { it.startsWith("H") })
        server.networkingMessage(2, 1, "Hi Anna")
        push("networking", "Peter Smith wrote to you")
        // After the push only the new message is added; the one Anna sent is not shown twice.
        assertEquals(listOf("Hello Peter", "Hi Anna"), shown(net).filter { it.startsWith("H") })
        // Anna's own message sits on the right, Peter's on the left.
        assertEquals(listOf(R.id.right_text, R.id.left_text), Launcher.views(screen(net).requireView(), TextView::class.java)
                .filter { it.text.startsWith("H") }.map { it.id })
    }

    @Test
    fun aMessageSentShowsInBothParticipantsConversations() {
        val home = anna().get()
        send(chat(home, 2), "Hello Peter")
        assertEquals(listOf("Peter Smith", "Hello Peter"), shown(networking(home, 11)))
        // startActivation opens the sign-in dialog again, so Peter can sign in on the same device.
        home.startActivation()                                 // as Settings offers it
        val peter = networking(signIn(home, "peter.smith@example.com", "2345").get(), 7)
        // Peter sees Anna's message as a new conversation in his own list.
        assertEquals(listOf("Anna Novak", "Hello Peter", "New"), shown(peter))
    }

    @Test
    fun pushWhileTheChatIsClosedShowsADialogWhoseOpenButtonStartsTheScreen() {
        val homeScreen = anna()
        val home = homeScreen.get()
        // With Anna signed in, id 8 starts Networking; Home is then paused and stopped as if
        // Networking covered it.
        home.findViewById<View>(8).performClick()              // Anna opens networking and leaves it again
        homeScreen.pause().stop()
        val net = opened<Networking>(home)
        net.get().onBackPressed()
        net.pause().stop().destroy()
        // Home is back in front with no chat open, so a push has to be shown as a dialog.
        homeScreen.restart().resume()
        settle()
        for ((action, target) in listOf("networking" to Networking::class.java, "support" to OrganizerChat::class.java)) {
            push(action, "New message: $action")
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals(listOf("New message: $action"), Launcher.texts(dialog.findViewById(R.id.title)))
            dialog.findViewById<View>(R.id.open_button).performClick()
            // The open button closes the dialog before the target screen is asked for.
            assertFalse(dialog.isShowing)
            assertEquals(target.name, shadowOf(home).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun pushWhileTheSupportChatIsOpenFetchesTheReplyAndNewTokensAreKept() {
        val home = anna().get()
        // View id 10 is Home button 9, the support chat.
        home.findViewById<View>(10).performClick()
        val chat = opened<OrganizerChat>(home).get()
        // The organisers reply to user 1, Anna, while her support chat is open.
        server.supportReply(1, "Your badge is at the desk")
        push("support", "The organisers replied")
        assertTrue(Launcher.texts(chat.window.decorView).contains("Your badge is at the desk"))
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("token-2")
        // onNewToken keeps the token in the default shared preferences under firebaseToken.
        assertEquals("token-2", PreferenceManager.getDefaultSharedPreferences(home).getString("firebaseToken", null))
    }
}
