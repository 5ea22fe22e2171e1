package tri.gcon.ihs2020

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import backend.EventServer
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.security.Permission

/** Starts the app as Android does: the launcher activity from the manifest, through onCreate and onResume. */
object Launcher {

    /** Starts the backend stand-in and points the app at it (Settings.SERVER_URL reads gcon.server). */
    fun backend(): EventServer {
        val server = EventServer.start()
        // Each call starts a new server and overwrites the property, so the app talks to the
        // server started last.
        System.setProperty("gcon.server", server.url())
        return server
    }

    /** The controller of the activity that launch or open started last, to pause, resume or destroy it. */
    lateinit var controller: ActivityController<out Activity>

    fun launch(): Activity {
        // A new process starts with these defaults; Robolectric keeps static fields from test to test.
        gConApp.needUpdate = true
        gConApp.token = null
        val app = RuntimeEnvironment.getApplication()
        // The !! fails at once if the manifest names no launcher activity for the package.
        return open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    /** Starts the activity that the intent names, as Android does for startActivity. */
    fun open(intent: Intent): Activity {
        // Needs an explicit intent: an intent with no component throws here, and a class that is
        // not an Activity fails asSubclass.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // setup() runs create, start, postCreate, resume and visible; controller is replaced, so
        // only the activity opened last can be paused or resumed.
        controller = Robolectric.buildActivity(activityClass, intent).setup()
        sync()
        return controller.get()
    }

    /** Runs the main looper until the start-up sync that onResume started has ended. */
    fun sync() {
        // Activities other than UpdateActivity have no update dialog, so for them the loop below
        // runs once.
        val activity = controller.get() as? UpdateActivity
        // The wait ends after 15 s even if the dialog still shows, so a sync that never ends
        // cannot hang the test.
        val end = System.currentTimeMillis() + 15000
        // onPostExecute hides the update dialog; hide() leaves isShowing set but takes the window off the screen
        do settle(100) while (activity != null && activity.updateDialog.window!!.decorView.isShown && System.currentTimeMillis() < end)
        // One more short settle runs what the main thread posted as the dialog went away.
        settle(300)
    }

    /** Fills in the activation dialog that shows: the e-mail step, then the PIN step. */
    fun signIn(email: String, pin: String) {
        for (text in listOf(email, pin)) {
            // Fetched anew on each pass, as the PIN step may show in another dialog than the
            // e-mail step.
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.input).setText(text)
            dialog.findViewById<View>(R.id.next_button).performClick()
            // Lets the server's answer arrive before the next step types into the dialog.
            settle(500)
        }
    }

    /** Starts the activity that this one asked for last. */
    fun next(from: Activity): Activity = open(shadowOf(from).nextStartedActivity)

    /** Runs the main looper until the background work the screens started has delivered its results. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        do {
            // idle() runs only what is already queued; the sleep gives background threads time to
            // post results for the next pass.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        // A last pass after the deadline, so results posted during the final sleep still run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The texts that the visible views show, in layout order. */
    fun texts(view: View): List<String> = when {
        // A hidden group hides all its children, so the walk stops there.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The views of the given type in the tree, in layout order. */
    fun <T : View> views(v: View, type: Class<T>): List<T> = when {
        // A matching view is not searched further, so views of the type nested inside it are not
        // listed.
        type.isInstance(v) -> listOf(type.cast(v))
        v is ViewGroup -> (0 until v.childCount).flatMap { views(v.getChildAt(it), type) }
        else -> emptyList()
    }

    /** The process exit that restartApp asks for, stopped so that the test's JVM lives on. */
    class ExitAttempt : SecurityException()

    /** Runs block with the process exit turned into an ExitAttempt (a JDK 17 security manager). */
    fun <T> withoutExit(block: () -> T): T {
        /**
         * Setting a manager at run time is allowed on JDK 17 with a warning; from JDK 18 it throws
         * unless the JVM is started to allow it.
         */
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission is granted, so that only exiting is refused.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw ExitAttempt()
        })
        try {
            return block()
        } finally {
            // Removed even when block throws, so exits in later code are not turned into
            // ExitAttempt.
            System.setSecurityManager(null)
        }
    }
}
