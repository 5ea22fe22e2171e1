/*
 * Tests surveys for a signed-in participant: questions come one at a time with a count, answers
 * survive going back and a rebind, a required question needs an answer, no more options can be
 * ticked than allowed, and a finished survey cannot be taken again. A last test leaves screens
 * while server replies or the delayed way home are pending and checks that the list still works.
 * The tall screen lets every row of a question be laid out, so rows() can reach it.
 */
package tri.gcon.ihs2020.Activities

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import backend.EventServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tri.gcon.ihs2020.Launcher.launch
import tri.gcon.ihs2020.Activities.Comms.open
import tri.gcon.ihs2020.Activities.Comms.pass
import tri.gcon.ihs2020.Activities.Comms.rows
import tri.gcon.ihs2020.Activities.Comms.startNext
import tri.gcon.ihs2020.Activities.Comms.text
import tri.gcon.ihs2020.Activities.Comms.toast
import tri.gcon.ihs2020.Activities.Survey.SurveyActivity
import tri.gcon.ihs2020.Launcher
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.SurveyCheckBox
import java.time.Duration

/** A tall screen, so that a question with its image and all its options fits. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class SurveyTest {
    /**
     * A new server per test instance, stopped after each test.
     */
    private val server: EventServer = Launcher.backend()

    @After
    fun stop() = server.stop()

    /** Surveys ask for a signed-in participant: Home button 6 opens the sign-in, then the app returns to Home. */
    private fun openSurveys(): Activity {
        val home = launch()
        // View id 7 is Home button 6; for an anonymous user it opens the sign-in.
        home.findViewById<View>(7).performClick()
        Launcher.signIn("anna.novak@example.org", "1234")
        // startNext creates the Home started after sign-in, and open then taps button 6 on it.
        return open(startNext(home).get(), 6).get()
    }

    private fun tap(survey: Activity, id: Int) {
        survey.findViewById<View>(id).performClick()
        // Settles after each button so the next question or the server's answer is shown.
        Launcher.settle()
    }

    /**
     * Row 0 is the question and the option rows follow, so drop(1) gives one value per option.
     */
    private fun checked(survey: Activity) = rows(survey).drop(1).map { it.findViewById<SurveyCheckBox>(R.id.checkbox).checked }

    @Test
    fun aSurveyIsAnsweredQuestionByQuestionAndThenShownAsCompleted() {
        val survey = openSurveys()
        // Row 0 opens Congress feedback, the first survey.
        assertEquals(listOf("Congress feedback", "Congress quiz"), rows(survey).map { text(it, R.id.survey_name) })
        rows(survey)[0].performClick()
        Launcher.settle()
        assertEquals("How do you rate the congress?", text(rows(survey)[0], R.id.question_name))
        // Row 2 is the second option of question 1.
        rows(survey)[2].performClick()
        tap(survey, R.id.button_next)
        // question_count reads current number slash total.
        assertEquals("2/3", text(survey.window.decorView, R.id.question_count))
        pass(1)
        assertNotNull(rows(survey)[0].findViewById<ImageView>(R.id.image).drawable)     // loaded by Glide from the stand-in

        tap(survey, R.id.button_back)
        // Going back shows question 1 with its second option still ticked.
        assertEquals(listOf(false, true, false), checked(survey))
        tap(survey, R.id.button_next)
        rows(survey)[1].performClick()
        tap(survey, R.id.button_next)
        assertEquals("Any other comments?", text(rows(survey)[0], R.id.question_name))
        // The typed answer is in the EditText only; the rebind below shows that the row keeps it.
        rows(survey)[1].findViewById<EditText>(R.id.input).setText("More posters, please.")
        survey.findViewById<RecyclerView>(R.id.recycler).adapter!!.notifyDataSetChanged()   // the rows are bound again
        Launcher.settle()
        assertEquals("More posters, please.", rows(survey)[1].findViewById<EditText>(R.id.input).text.toString())
        tap(survey, R.id.button_next)
        pass(1)
        // The last next submits; back in the list, tapping the finished survey shows the completed
        // toast.
        rows(survey)[0].performClick()
        assertEquals("You have already completed this survey.", toast())
    }

    @Test
    fun aRequiredQuestionNeedsAnAnswerAndNoMoreThanTheMaximumCanBeTicked() {
        val survey = openSurveys()
        rows(survey)[0].performClick()
        Launcher.settle()
        tap(survey, R.id.button_next)
        // Next with nothing ticked shows the required toast and stays on question 1.
        assertEquals("An answer is required.", toast())
        assertEquals("1/3", text(survey.window.decorView, R.id.question_count))

        rows(survey)[1].performClick()
        rows(survey)[2].performClick()
        // Question 1 takes one answer: a second tick shows the maximum toast and is not set.
        assertEquals("You have reached the maximum number of answers.", toast())
        assertEquals(listOf(true, false, false), checked(survey))
        rows(survey)[1].performClick()
        rows(survey)[2].performClick()
        // Unticking the first option frees the place for the second one.
        assertEquals(listOf(false, true, false), checked(survey))
        tap(survey, R.id.button_next)
        assertEquals("2/3", text(survey.window.decorView, R.id.question_count))
    }

    /** The user leaves a question or the list while its reply, or the way home after a refusal, is still pending. */
    @Test
    fun leavingWhileAReplyOrTheWayHomeIsPendingDoesNotCrash() {
        val survey = openSurveys()
        val looper = shadowOf(Looper.getMainLooper())
        synchronized(server) {                          // the stand-in answers only once the user has gone back
            rows(survey)[0].performClick()
            looper.idle()
            // Back while the question's reply is still held.
            survey.onBackPressed()
            looper.idle()
        }
        Launcher.settle()

        // Survey 1 is removed, so opening it is refused and the app heads for Home two seconds
        // later.
        server.remove("survey", 1)                      // the survey is gone when it is opened: refused
        rows(survey)[0].performClick()
        Launcher.settle()
        survey.onBackPressed()                          // back within the two seconds before Home opens
        // The delayed trip home runs after the screen has been left.
        pass(2)

        synchronized(server) {
            // Cleared before building a SurveyActivity straight from no intent.
            gConApp.needUpdate = false
            val screen = Robolectric.buildActivity(SurveyActivity::class.java).setup()
            looper.idleFor(Duration.ofMillis(300))      // the list is asked for, then the screen is left
            // The second list screen is destroyed while its list request is still held.
            screen.pause().stop().destroy()
        }
        Launcher.settle()
        // The first list now shows only Congress quiz, since survey 1 is gone.
        assertEquals(listOf("Congress quiz"), rows(survey).map { text(it, R.id.survey_name) })
    }
}
