/*
 * Base activity that other screens extend to share two things: a background data refresh on
 * resume, shown behind a progress dialog, and the account activation and deactivation dialogs. The
 * nested startUpdate task registers anonymously through UpdateHelper and runs its update checks.
 * It then picks the current day and, on a first start with an anonymous user, opens activation.
 * Activation has two steps: an email is posted to the login endpoint, then a PIN is posted with
 * the anonymous id, and a positive reply replaces the stored User in Realm. The activity holds one
 * Realm instance from onCreate until onDestroy, and gConApp.needUpdate is cleared by startActivity
 * and set again by onResume.
 */
package tri.gcon.ihs2020.Library

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

import io.realm.Realm

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

import tri.gcon.ihs2020.Activities.Home
import tri.gcon.ihs2020.Objects.Day
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R

/**
 * Subclasses inherit these lifecycle hooks, so onCreate must run before any member touches db,
 * updateDialog or typefaceeRegular, since those lateinit fields are set there.
 */
open class UpdateActivity : AppCompatActivity() {
    fun startUpdate() {

    }


    /**
     * Built once in prepareUpdateDialog, shown and hidden through showUpdateDialog, and dismissed
     * in onDestroy.
     */
    lateinit var updateDialog: Dialog
    /**
     * Replaced by a new dialog on every showPleaseWaitDialog call. Until the first call it is
     * uninitialized, and the catch in hidePleaseWaitDialog absorbs the resulting exception.
     */
    lateinit var pleaseWaitDialog: Dialog
    lateinit var db: Realm
    /**
     * The property db already compiles to a JVM getter named getDb, so this function is renamed
     * dbOf to avoid a clashing signature. Kotlin callers still write getDb().
     */
    @JvmName("dbOf") fun getDb() = db
    lateinit var typefaceeRegular: Typeface

    companion object {
        /**
         * Shared by every instance and read in the constructor through updateConfig, so it must be
         * set before an activity is created for that activity to use it.
         */
        var dLocale: Locale? = null

        /**
         * Holds the activity and calls back into it from onPreExecute and onPostExecute on the
         * main thread. Only doInBackground runs off the main thread.
         */
        class startUpdate(private val context: UpdateActivity) : AsyncTask<Void, Void, Boolean>() {
            private var resp: String? = null

            override fun onPreExecute() {
                super.onPreExecute()
                context.showUpdateDialog(true)
            }

            override fun doInBackground(vararg params: Void?): Boolean? {

                // The two update checks run only after anonymous registration succeeds. The result
                // of CheckUpdate is discarded, and the task's result is whatever checkHtmlUpdate
                // returns.
                return if (UpdateHelper.anonymouseRegistration(context)) {
                        Log.e("Update", "JO")
                        UpdateHelper.CheckUpdate(context)
                        UpdateHelper.checkHtmlUpdate(context)
                } else {
                        Log.e("Update", "NE")
                        false
                }
            }

            /**
             * The result is not read: the dialog closes, the day is chosen and the activation
             * check runs whether or not the update succeeded.
             */
            override fun onPostExecute(result: Boolean) {
                context.showUpdateDialog(false)
                context.setDate()
                if (gConApp.settings.activation) {
                    if (PreferenceManager.getDefaultSharedPreferences(context)
                            .getBoolean("firstStart", true)
                    ) {
                        if (gConApp.settings.user != null) {
                            // The flag is cleared before the dialog opens, so an anonymous user
                            // sees activation on the first start only, even after closing the
                            // dialog. A non-anonymous user leaves the flag true, so later runs
                            // check again.
                            if (gConApp.settings.user!!.anonymouse!!) {
                                val sharedPref =
                                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                                sharedPref.putBoolean("firstStart", false)
                                sharedPref.commit()
                                context.startActivation()
                            }
                        }
                    }
                }
            }
        }
    }

    init {
        // This runs in the constructor, before the activity's resources are first read, because
        // applyOverrideConfiguration throws if called after that.
        updateConfig(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prepareUpdateDialog()
        // Kept open for the activity's lifetime and closed in onDestroy. The dialog listeners
        // below read and write through this instance on the main thread.
        db = Realm.getDefaultInstance()
        typefaceeRegular = ResourcesCompat.getFont(this, R.font.tit)!!
        setupBackgroundColors()
        // onResume sets this again, so the field follows whichever subclass instance is in front.
        gConApp.currentActivity = this
    }

    fun updateConfig(wrapper: ContextThemeWrapper) {
        // An empty locale keeps the system default
        if (dLocale == Locale("")) return
        // setDefault changes the locale for the whole process, which also affects date formatting
        // such as setDate's SimpleDateFormat, not only this activity.
        Locale.setDefault(dLocale)
        val configuration = Configuration()
        configuration.setLocale(dLocale)
        wrapper.applyOverrideConfiguration(configuration)
    }

    /**
     * Returns true only for a non-anonymous saved user. For an anonymous one it opens the
     * activation dialog and returns false so the caller can stop. savedUser must be non-null here.
     */
    fun checkActivation(): Boolean {
        if (gConApp.settings.savedUser!!.anonymouse!!) {
            startActivation()
            return false
        }
        return true
    }

    fun startDeactivation() {
        val deactivation = Dialog(this, R.style.ActivationDialog)
        deactivation.setCancelable(false)
        val activationView: View = LayoutInflater.from(this).inflate(R.layout.de_activation_dialog, null)
        deactivation.requestWindowFeature(Window.FEATURE_NO_TITLE)
        deactivation.window?.setBackgroundDrawableResource(android.R.color.transparent)
        deactivation.setContentView(activationView)

        activationView.findViewById<LinearLayout>(R.id.no_button).setOnClickListener{
            deactivation.dismiss()
        }
        activationView.findViewById<LinearLayout>(R.id.yes_button).setOnClickListener{
            // If no User row exists, tapping yes does nothing and the dialog stays open.
            var user: User? = db.where(User::class.java).findFirst()
            val url = gConApp.settings.SERVER_URL()+"unregistration"
            if (user != null) {
                val jsonBody = JSONObject()
                jsonBody.put("user_id", user.id)
                jsonBody.put("user_password", user.password)
                val postRequest = JsonObjectRequest(
                    Request.Method.POST, url, jsonBody,
                    Response.Listener<JSONObject>() {
                        hidePleaseWaitDialog()
                        // The delete is wrapped in a transaction because Realm writes require one.
                        // user is managed by db, which is still open while the activity lives.
                        db.beginTransaction()
                        user.deleteFromRealm()
                        db.commitTransaction()
                        // The refresh then runs against a store with no User row, while goToHome
                        // finishes this activity.
                        startUpdate(this).execute()
                        goToHome()
                    },
                    Response.ErrorListener() {
                        hidePleaseWaitDialog()
                        createToast(getString(R.string.check_internet_connection))
                    }
                )
                gConApp.mInstance.requestQueue.add(postRequest)
                // Shown only after the request is queued. Either callback hides it, and so does
                // the five-second timer inside showPleaseWaitDialog.
                showPleaseWaitDialog()
            }
        }
        deactivation.show()
    }

    fun goToHome() {
        val intent = Intent(this, Home::class.java)
        // If Home is already in the back stack, CLEAR_TOP closes the activities above it and
        // brings it forward; finish also removes this one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        this.startActivity(intent)
        finish()
    }

    fun restartApp() {
        val intent = Intent(this, Home::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        this.startActivity(intent)
        if (this is Activity) this.finish()
        // Ends the process after the Home launch has been requested, dropping all in-memory state
        // such as gConApp settings.
        Runtime.getRuntime().exit(0)
    }

    fun startActivation() {
        val db = Realm.getDefaultInstance()
        var user: User? = db.where(User::class.java).findFirst()
        // The id is copied out, so this instance is closed before the dialog's listeners run.
        val userId = user?.id.toString()
        db.close()
        if (user != null) {
            val activation = Dialog(this, R.style.ActivationDialog)
            activation.setCancelable(false)
            val activationView: View = LayoutInflater.from(this).inflate(R.layout.activation_dialog, null)
            activation.requestWindowFeature(Window.FEATURE_NO_TITLE)
            activation.window?.setBackgroundDrawableResource(android.R.color.transparent)
            activation.setContentView(activationView)
            activationView.findViewById<LinearLayout>(R.id.close_button).setOnClickListener{
                activation.dismiss()
            }

            activationView.findViewById<EditText>(R.id.input).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            activationView.findViewById<LinearLayout>(R.id.next_button).setOnClickListener{
                if (activationView.findViewById<EditText>(R.id.input).text.length > 4) {
                    hideKeyboard(activationView.findViewById<EditText>(R.id.input))
                    // The body is swapped for a spinner here. verifyEmail swaps it back on a
                    // negative or failed reply.
                    activationView.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.INVISIBLE
                    activationView.findViewById<ProgressBar>(R.id.processing).visibility = View.VISIBLE
                    verifyEmail(activation, userId)
                } else {
                    createToast(getString(R.string.input_email))
                }
            }
            activation.show()
        } else {
            createToast(getString(R.string.check_internet_connection))
        }
    }

    private fun verifyEmail(activationDialog: Dialog, userId: String) {
        val url = gConApp.settings.SERVER_URL()+"login"
        val jsonBody = JSONObject()
        // The address is read once here and passed to openSecondStep, so the PIN step sends the
        // same email that was just found.
        val email: String = activationDialog.findViewById<EditText>(R.id.input).text.toString()
        jsonBody.put("email", email)

        val postRequest = JsonObjectRequest( Request.Method.POST, url, jsonBody,
            Response.Listener<JSONObject> { response ->
                Log.e("Response", response.toString())
                // The reply must contain a boolean "found"; getBoolean throws a JSONException
                // otherwise.
                if (response.getBoolean("found")) {
                    // hide, not dismiss, so the email dialog stays attached to the activity while
                    // the PIN dialog is open.
                    activationDialog.hide()
                    openSecondStep(email, userId)
                } else {
                    activationDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
                    activationDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE
                    createToast(getString(R.string.email_not_registered))
                }
            },
            Response.ErrorListener { error ->
                activationDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
                activationDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE
                createToast(getString(R.string.check_internet_connection))
            }
        )
        gConApp.mInstance.requestQueue.add(postRequest)
    }

    /**
     * Posts to the same login endpoint as verifyEmail, adding the anonymous id and the typed PIN
     * as password. Unlike the email step, the body is not swapped for the spinner before sending,
     * though the failure paths still restore it.
     */
    private fun verifyPIN(pinDialog: Dialog, email: String, userId: String) {
        val url = gConApp.settings.SERVER_URL()+"login"
        val jsonBody = JSONObject()
        jsonBody.put("email",email);
        jsonBody.put("anonymous_id",userId);
        jsonBody.put("password", pinDialog.findViewById<EditText>(R.id.input).text.toString())
        val postRequest = JsonObjectRequest( Request.Method.POST, url, jsonBody,
            Response.Listener<JSONObject> { response ->
                if (response.getBoolean("found")) {
                    pinDialog.dismiss()
                    val hash = response.getString("hash")
                    val id = response.getInt("id")
                    // This is the anonymous row to replace; the !! further down requires that it
                    // exists.
                    var oldUser: User? = db.where(User::class.java).findFirst()

                    val user = User()
                    user.id = id
                    user.password = hash
                    user.anonymouse = false
                    // True only when a Participant with this id and participation "active" is
                    // already stored locally.
                    user.isActive = db.where(Participant::class.java).equalTo("id", id).equalTo("participation", "active").findFirst() != null
                    // The settings keep the unmanaged User object, and insertOrUpdate writes a
                    // copy into Realm.
                    gConApp.settings.user = user
                    // The delete and the insert share one transaction, so no committed state holds
                    // both users or neither.
                    db.beginTransaction()
                    oldUser!!.deleteFromRealm()
                    db.insertOrUpdate(user)
                    db.commitTransaction()
                    goToHome()
                } else {
                    pinDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
                    pinDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE
                    createToast(getString(R.string.wrong_pin))
                }
            },
            Response.ErrorListener { error ->
                pinDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
                pinDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE
                createToast(getString(R.string.check_internet_connection))
            }
        )
        gConApp.mInstance.requestQueue.add(postRequest)
    }

    private fun openSecondStep(email: String, userId: String) {
        val pinDialog = Dialog(this, R.style.ActivationDialog)
        pinDialog.setCancelable(false)
        // Reuses the email step's layout; the lines below change the input type, texts and icons
        // so it reads as PIN entry.
        val pinView: View = LayoutInflater.from(this).inflate(R.layout.activation_dialog, null)
        pinDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        pinDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        pinDialog.setContentView(pinView)

        pinView.findViewById<EditText>(R.id.input).inputType = InputType.TYPE_CLASS_NUMBER
        pinView.findViewById<TextView>(R.id.title).text = getString(R.string.input_pin)
        pinView.findViewById<EditText>(R.id.input).hint = getString(R.string.input_pin_from_email)
        pinView.findViewById<TextView>(R.id.next_text).text = getString(R.string.login)
        pinView.findViewById<ImageView>(R.id.next_icon).setImageDrawable(getDrawable(R.drawable.iconconfirm))
        pinView.findViewById<ImageView>(R.id.mailico).setImageDrawable(getDrawable(R.drawable.iconkey))
        pinView.findViewById<LinearLayout>(R.id.close_button).setOnClickListener{
            pinDialog.dismiss()
        }
        pinView.findViewById<LinearLayout>(R.id.next_button).setOnClickListener{
            verifyPIN(pinDialog, email, userId)
        }
        pinDialog.show()
    }

    fun hideKeyboard(view: View) {
        val inputMethodManager = view.context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard without conditions; the view's window token selects which
        // window's input is closed.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The update dialog is dismissed with its window before Realm is closed, after which Realm
        // objects read through db can no longer be used.
        updateDialog.dismiss()
        db.close()
    }

    private fun setupBackgroundColors() {
        val window: Window = window
        window.statusBarColor = getColor(R.color.top_color)
        window.navigationBarColor = getColor(R.color.top_color)
    }

    override fun onResume() {
        super.onResume()
        gConApp.currentActivity = this
        // The token is fetched asynchronously on every resume; a failed fetch keeps the previous
        // gConApp.token.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) return@OnCompleteListener
                gConApp.token = task.result?.token
            })
        // Trace: A calls startActivity(B), which clears the flag. B.onResume skips the refresh and
        // sets it back, so returning to A runs a refresh.
        if (gConApp.needUpdate) startUpdate(this).execute()
        gConApp.needUpdate = true
    }

    private fun prepareUpdateDialog() {
        updateDialog = Dialog(this)
        updateDialog.setCancelable(false)
        val layout = LayoutInflater.from(this).inflate(R.layout.progress_bar_update,null)
        updateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        updateDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // With the dim flag cleared, the screen behind the spinner stays undimmed.
        updateDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        updateDialog.setContentView(layout)
    }

    fun showPleaseWaitDialog() {
        pleaseWaitDialog = Dialog(this)
        pleaseWaitDialog.setCancelable(false)
        val layout = LayoutInflater.from(this).inflate(R.layout.progress_bar_update,null)
        pleaseWaitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        pleaseWaitDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        pleaseWaitDialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // Unlike the update dialog, this copy of the layout shows its title with the please_wait
        // text.
        layout.findViewById<TextView>(R.id.title).text = getString(R.string.please_wait)
        layout.findViewById<TextView>(R.id.title).visibility = View.VISIBLE
        pleaseWaitDialog.setContentView(layout)
        pleaseWaitDialog.show()
        try {
            // Handler() binds to the calling thread's Looper, here the main thread. The dialog
            // closes after 5000 ms even if no reply arrives.
            Handler().postDelayed({
                hidePleaseWaitDialog()
            }, 5000)
        }catch (e: Exception) {
            Log.e("Error", "UpdateActivity 350")
        }
    }

    fun hidePleaseWaitDialog() {
        try {
            // The catch also covers the first call made before any dialog exists.
            pleaseWaitDialog.dismiss()
        }catch (e: Exception) {
            Log.e("Error", "UpdateActivity 358")
        }
    }

    fun showUpdateDialog(show: Boolean) {
        try {
            // hide keeps the dialog for reuse. Failures, for example when the activity's window is
            // gone, are only logged.
            if (show) updateDialog.show() else updateDialog.hide()
        } catch (e: Exception) {
            Log.e("Dialog Error 81", e.toString())
        }
    }

    private fun setDate() {
        // Runs only while no day is saved, so a saved choice is never replaced here.
        if (gConApp.settings.savedDay == null) {
            val db = Realm.getDefaultInstance()
            // Three y letters still print the full year: on 5 March 2024 this yields "05.03.2024",
            // which is compared with each Day's formatString().
            val simple = SimpleDateFormat("dd.MM.yyy")
            val currentDate = simple.format(Date())
            var day: Day? = db.where(Day::class.java).findAll().find { it -> currentDate == it.formatString() }
            // If no day matches but some exist, the first stored Day is used. With none stored the
            // value stays null, and the next call tries again.
            gConApp.settings.savedDay = if (day == null && db.where(Day::class.java).findAll().size > 0) {
                db.where(Day::class.java).findAll().get(0)
            } else {
                day
            }
        }
        if (gConApp.settings.filterDate == null) {
            // Without a filter date, the current time is used.
            gConApp.settings.filterDate = Date()
        }
    }

    override fun startActivity(intent: Intent) {
        // Every launch from this activity, including goToHome and restartApp, clears the flag so
        // the next onResume skips one refresh.
        gConApp.needUpdate = false
        super.startActivity(intent)
    }

    fun convertDPtoPX(dip: Float): Int {
        val r = resources
        // applyDimension multiplies by the screen density and toInt truncates: 3 dp at density
        // 2.625 gives 7.875, so 7.
        val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dip,
            r.displayMetrics)
            .toInt()
        return px
    }

    fun createToast(text: String) {
        // A Dialog stands in for a toast so the app's own layout is used. It cannot be cancelled
        // and closes on its timer after 2000 ms.
        val toast = Dialog(this, R.style.ActivationDialog)
        toast.setCancelable(false)
        val toastView: View = LayoutInflater.from(this).inflate(R.layout.toast_dialog, null)
        toast.requestWindowFeature(Window.FEATURE_NO_TITLE)
        toast.window?.setBackgroundDrawableResource(android.R.color.transparent)
        toast.setContentView(toastView)
        toastView.findViewById<TextView>(R.id.message).text = text
        toast.show()
        val handler = Handler()
        val runnable: Runnable = Runnable { toast.dismiss() }
        // Whenever the dialog is dismissed, the pending runnable is removed, so it never fires for
        // a dialog that is already gone.
        toast.setOnDismissListener {
            handler.removeCallbacks(runnable)
        }
        handler.postDelayed(runnable, 2000)
    }

    fun changeBg() {
        val directory = this.applicationContext.filesDir
        // A fixed file in internal storage. If it is missing, createFromPath returns null and the
        // background is cleared.
        val path = directory.absolutePath+"/obrazek1.jpeg"
        val file = File(path)
        // The subclass's layout must contain a RelativeLayout with id body.
        val layout = findViewById<RelativeLayout>(R.id.body)
        layout.background = Drawable.createFromPath(file.absolutePath)
    }

    fun dpToPx(dp:Int):Int {
       // Rounds instead of truncating: 3 dp at density 2.625 gives 8 here, while convertDPtoPX
       // gives 7.
       val px = Math.round(dp * this.resources.displayMetrics.density);
        return px
    }
}
