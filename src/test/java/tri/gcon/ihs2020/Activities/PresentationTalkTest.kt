/*
 * Tests live questions and discussions of presentation 3, both opened with the intent the
 * presentation detail builds. Live questions start empty, show a question once it is sent and
 * clear the field; after the server closes questions, the next refresh within 30 seconds turns the
 * input off. Discussions start a thread, reply to it, show the reply count on return, and drop
 * threads the server no longer has when the screen resumes.
 */
package tri.gcon.ihs2020.Activities

import android.app.Activity
import android.view.View
import android.widget.EditText
import backend.EventServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tri.gcon.ihs2020.Activities.Comms.fromPresentation
import tri.gcon.ihs2020.Launcher.launch
import tri.gcon.ihs2020.Activities.Comms.pass
import tri.gcon.ihs2020.Activities.Comms.rows
import tri.gcon.ihs2020.Activities.Comms.text
import tri.gcon.ihs2020.Activities.Discussion.DiscussionActivity
import tri.gcon.ihs2020.Activities.LiveQuestions.LiveQuestionsActivity
import tri.gcon.ihs2020.Fragments.Discussion.DiscussionsFragment
import tri.gcon.ihs2020.Launcher
import tri.gcon.ihs2020.R

/** Live questions and discussions of presentation 3, which has questions. */
@RunWith(RobolectricTestRunner::class)
class PresentationTalkTest {
    /**
     * A new server per test instance, stopped after each test.
     */
    private val server: EventServer = Launcher.backend()

    @After
    fun stop() = server.stop()

    /**
     * Types into message_text, taps send, then settles so the server's answer reaches the list.
     */
    private fun send(screen: Activity, text: String) {
        screen.findViewById<EditText>(R.id.message_text).setText(text)
        screen.findViewById<View>(R.id.send).performClick()
        Launcher.settle()
    }

    @Test
    fun liveQuestionsShowTheQuestionsAskedAndAskingOneAddsIt() {
        val live = fromPresentation(launch(), LiveQuestionsActivity::class.java, 3).get()
        // The header shows the name of presentation 3.
        assertEquals("New approaches to early diagnosis", text(live.window.decorView, R.id.presentation_name))
        // With no questions yet the list holds only the empty row.
        assertEquals(listOf("No questions yet."), rows(live).map { text(it, R.id.empty_text) })
        send(live, "How early is early enough?")
        assertEquals(listOf("How early is early enough?"), rows(live).map { text(it, R.id.question_text) })
        // The field is cleared after sending.
        assertEquals("", text(live.window.decorView, R.id.message_text))
    }

    @Test
    fun afterTheNextRefreshTheInputIsOffWhileThePresentationIsNotPlaying() {
        val live = fromPresentation(launch(), LiveQuestionsActivity::class.java, 3).get()
        val field = live.findViewById<EditText>(R.id.message_text)
        // While questions are open the field takes focus and send is enabled.
        assertTrue(field.isFocusable && live.findViewById<View>(R.id.send).isEnabled)
        server.closeQuestions(3)
        // Thirty seconds let the screen's next refresh run and learn that questions are closed.
        pass(30)
        assertFalse(field.isFocusable || live.findViewById<View>(R.id.send).isEnabled)
        // The hint then tells why the input is off.
        assertEquals("Questions are closed for this presentation at the moment.", field.hint.toString())
    }

    @Test
    fun discussionsStartAThreadAndReplyToItAndShowOnlyTheThreadsTheServerHas() {
        val screen = fromPresentation(launch(), DiscussionActivity::class.java, 3)
        val discussion = screen.get()
        // Presentation 3 starts with no discussions, so the list has no rows, not even an empty
        // one.
        assertEquals(0, rows(discussion).size)
        send(discussion, "Is the data set open?")
        // A new thread is listed with its text and a reply count of 0.
        assertEquals(listOf("Is the data set open?" to "0"), rows(discussion).map { text(it, R.id.discussion_text) to text(it, R.id.replies_count) })

        // Tapping the thread opens it; its rows are then the main text followed by the replies.
        rows(discussion)[0].performClick()
        Launcher.settle()
        send(discussion, "Yes, on request.")
        val thread = rows(discussion)
        assertEquals("Is the data set open?", text(thread[0], R.id.discussion_main_text))
        assertEquals(listOf("Yes, on request."), thread.drop(1).map { text(it, R.id.discussion_text) })
        discussion.onBackPressed()
        Launcher.settle()
        // Back on the list, the thread now counts its one reply.
        assertEquals(listOf("1"), rows(discussion).map { text(it, R.id.replies_count) })

        val threads = (discussion.supportFragmentManager.findFragmentById(R.id.fragmentBox) as DiscussionsFragment).discussionsList
        // The thread's id is a String on the client, so it is turned into an Int for the server.
        server.removeDiscussion(threads[0].id.toInt())     // the organisers delete it; on return the list has no rows left
        // Pause and resume makes the list reload, and the removed thread disappears.
        screen.pause().resume()
        Launcher.settle()
        assertEquals(0, rows(discussion).size)
    }
}
