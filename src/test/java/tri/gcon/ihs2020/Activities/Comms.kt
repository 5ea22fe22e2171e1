package tri.gcon.ihs2020.Activities

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import io.realm.Realm
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import tri.gcon.ihs2020.Launcher
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Presentation
import tri.gcon.ihs2020.R
import java.time.Duration

/** Helpers of the tests of news, support chat, surveys, live questions and discussions. */
object Comms {

    /** Taps Home button `number` (its MenuButton has the id number + 1) and starts the screen it asked for. */
    fun open(home: Activity, number: Int): ActivityController<out Activity> {
        home.findViewById<View>(number + 1).performClick()
        return startNext(home)
    }

    /** Starts the activity that `from` asked for, as Android does. */
    fun startNext(from: Activity): ActivityController<out Activity> {
        val intent = shadowOf(from).nextStartedActivity
        // asSubclass throws ClassCastException if the started component is not an Activity.
        val screen = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() takes the screen through create, start and resume. settle then lets its first
        // loads finish before the caller looks at it.
        return Robolectric.buildActivity(screen, intent).setup().also { Launcher.settle() }
    }

    /** Starts `screen` with the intent that the presentation detail (Fragments/PresentationInfo.kt) builds for its buttons. */
    fun <T : Activity> fromPresentation(home: Activity, screen: Class<T>, id: Int): ActivityController<T> {
        // Throws if the default Realm has no presentation with this id.
        val presentation = Realm.getDefaultInstance().where(Presentation::class.java).equalTo("id", id).findFirst()!!
        val intent = Intent(home, screen).putExtra("presentation_id", id).putExtra("presentation_name", presentation.name)
        // Cleared before the screen is built directly, as the other direct builds in these tests
        // do.
        gConApp.needUpdate = false
        return Robolectric.buildActivity(screen, intent).setup().also { Launcher.settle() }
    }

    /** Lets `seconds` pass on the main looper (delayed work such as polling runs), then lets the replies arrive. */
    fun pass(seconds: Long) {
        // Moves the main looper's clock forward, so tasks posted with a delay that falls in this
        // span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        Launcher.settle()
    }

    /**
     * Only the rows the RecyclerView has views for, not every adapter item.
     */
    fun rows(screen: Activity): List<View> =
        screen.findViewById<RecyclerView>(R.id.recycler).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }

    /**
     * Fails with a NullPointerException if the row has no TextView with this id.
     */
    fun text(row: View, id: Int): String = row.findViewById<TextView>(id).text.toString()

    /** The text of the app's last toast (UpdateActivity.createToast shows it in a dialog). */
    fun toast(): String = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString()
}
