/*
 * Shows a settings screen where the user picks a language, a personal reminder lead time and
 * networking on or off, and posts the choices to the server's participant/settings endpoint.
 * onCreate hides the option boxes that the app-wide gConApp.settings flags switch off. Each
 * onResume rebuilds the activation button, loads an optional local HTML page, schedules a fetch of
 * the current server values and resets the confirm button to disabled. Every option's click runs
 * checkChangeSetting, which compares the screen with the stored language and the values last
 * fetched, and arms the confirm button only when something differs. Confirming posts the choices,
 * stores the chosen language string in default shared preferences and restarts the app.
 */
package tri.gcon.ihs2020.Activities

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.File
import java.util.Locale

import org.json.JSONObject

import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R

/**
 * State lives in three fields, two filled from the server response and one from the reminder
 * radios. Views are looked up by id on each use rather than cached.
 */
class Settings : UpdateActivity() {

    /**
     * Only the Home item acts: it empties the whole fragment back stack, clears needUpdate, brings
     * Home forward with CLEAR_TOP and finishes this screen so it is not left under Home.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {

                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    gConApp.needUpdate = false
                    val intent = Intent(this@Settings, Home::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                    return true
                }
            }
            // Any other item is still reported as handled, so the bar shows it as selected even
            // though nothing opens.
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val navView: BottomNavigationView = findViewById(R.id.navigation)

        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)


        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.allowFileAccess = true
        webView.settings.allowFileAccessFromFileURLs = false
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.allowFileAccess = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.mediaPlaybackRequiresUserGesture = true
        webView.settings.setGeolocationEnabled(true)

        // Boxes hidden here can be shown again by getInformationFromServer (networking and
        // personal only), so these settings stand when the fetch is skipped or fails.
        if (!gConApp.settings.multilanguage){
            val lanuage_box = findViewById<LinearLayout>(R.id.language_box)
            lanuage_box.visibility = View.GONE
        }
        if (!gConApp.settings.networking_button) {
            val networking = findViewById<LinearLayout>(R.id.networking_box)
            networking.visibility = View.GONE
        }
        // Requires savedUser and its anonymouse flag to be non-null, or this throws. Anonymous
        // users never see the networking box, whatever networking_button says.
        if (gConApp.settings.savedUser!!.anonymouse!!) {
            val networking = findViewById<LinearLayout>(R.id.networking_box)
            networking.visibility = View.GONE
        }
        if (!gConApp.settings.personal) {
            val personal = findViewById<LinearLayout>(R.id.personal_box)
            personal.visibility = View.GONE
        }
        if (!gConApp.settings.activation){
            val activation = findViewById<LinearLayout>(R.id.activation_box)
            activation.visibility = View.GONE
        }
    }


    /**
     * Runs on every return to the screen, so the radios go back to stored values and the confirm
     * button is disabled and unwired until a new change is made.
     */
    override fun onResume() {
        super.onResume()
        checkUserActivation()
        refreshSettings()
        checkLanguage()
        changeConfirmButton(false)
        findViewById<LinearLayout>(R.id.confirm_button).setOnClickListener(null)

    }

    /**
     * RadioButton.toggle only checks an unchecked button. Any stored language other than 1 selects
     * language2.
     */
    private fun checkLanguage(){
        if (gConApp.settings.language == 1) {
            findViewById<RadioButton>(R.id.language1).toggle()
        } else {
            findViewById<RadioButton>(R.id.language2).toggle()
        }
        findViewById<RadioButton>(R.id.language1).setOnClickListener(checkChangeSettingListener())
        findViewById<RadioButton>(R.id.language2).setOnClickListener(checkChangeSettingListener())
    }

    private fun checkChangeSettingListener() : View.OnClickListener{
        return object: View.OnClickListener {
            override fun onClick(v: View?) {
                checkChangeSetting()
            }
        }
    }

    /**
     * Example: stored language 1 with language2 checked gives true; server reminder 30 with the
     * user picking 10 gives change_reminder 10, which differs, so true. Picking the original
     * values again disables the button and removes its listener.
     */
    private fun checkChangeSetting() {
        var need_save_button =
            (gConApp.settings.language == 1 && findViewById<RadioButton>(R.id.language2).isChecked) ||
                    (gConApp.settings.language == 2 && findViewById<RadioButton>(R.id.language1).isChecked)
        // Both fields start at 0, so before the fetch returns the reminder counts as unchanged.
        if (personal_reminder != change_reminder) {
            need_save_button = true
        }
        // networking holds the server value; until a fetch succeeds it is false, so a checked
        // networking_on would count as a change.
        if (networking){
            if (findViewById<RadioButton>(R.id.networking_off).isChecked){
                need_save_button = true
            }
        } else {
            if (findViewById<RadioButton>(R.id.networking_on).isChecked){
                need_save_button = true
            }
        }
        if (need_save_button){
            changeConfirmButton(true)
            findViewById<LinearLayout>(R.id.confirm_button).setOnClickListener(
                object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        sendSettingsToServer()
                    }
                }
            )
        } else {
            changeConfirmButton(false)
            findViewById<ImageView>(R.id.confirm_icon).setImageDrawable(
                getDrawable(R.drawable.iconconfirmdisabled))
            findViewById<LinearLayout>(R.id.confirm_button).setOnClickListener(null)
        }
    }

    /**
     * The language code sent is 1 or 2 from the radios. Without a stored User nothing is sent and
     * no dialog appears.
     */
    private fun sendSettingsToServer(){
        var language = 2
        if (findViewById<RadioButton>(R.id.language1).isChecked){
            language = 1
        }

        val results = db!!.where(User::class.java)
        val user = results!!.findFirst()

        val SEND_URL = gConApp.settings.SERVER_URL()+"participant/settings"
        if (user != null) {
            val jsonObject = JSONObject()
            jsonObject.put("user_id", user.id)
            jsonObject.put("user_password", user.password)
            jsonObject.put("language", language)
            jsonObject.put("networking", findViewById<RadioButton>(R.id.networking_on).isChecked)
            // Sends change_reminder, so an untouched reminder sends the value shown after the
            // fetch, which is 60 when the server's value was not one of the listed options.
            jsonObject.put("personal_notification", change_reminder)

            val req = JsonObjectRequest(
                Request.Method.POST,
                SEND_URL,
                jsonObject,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        Log.e("Settings-response", response.toString())

                        val locale = Locale.getDefault()
                        Log.e("default", locale.language)

                        // The server gets the numeric code, while preferences get the matching
                        // language string from settings.language1 or language2.
                        var language = gConApp.settings.language2
                        if (findViewById<RadioButton>(R.id.language1).isChecked){
                            language = gConApp.settings.language1
                        }
                        var prefs: SharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(this@Settings)
                        var editor = prefs.edit()
                        editor.putString("language", language)
                        // commit writes synchronously, so the new language is stored before
                        // restartApp runs.
                        editor.commit()

                        hidePleaseWaitDialog()


                        restartApp()
                    }
                },
                object : Response.ErrorListener {
                    // On failure the choices stay on screen and the confirm button stays armed, so
                    // the user can retry.
                    override fun onErrorResponse(error: VolleyError?) {
                        hidePleaseWaitDialog()
                        createToast(this@Settings.getString(R.string.check_internet_connection))
                    }
                })
            gConApp.getMInstance().requestQueue.add(req)

            // The dialog is shown after enqueueing; Volley delivers callbacks later on the main
            // thread, so the hide in either callback follows this show.
            showPleaseWaitDialog()
        }
    }

    /**
     * Label and action come from the first stored User: anonymouse equal to false gives
     * Deactivate, any other value gives Activate.
     */
    private fun checkUserActivation(){
        val results = db!!.where(User::class.java)
        val user = results!!.findFirst()

        if (user != null){
            if (user.anonymouse == false){

                val text = findViewById<TextView>(R.id.activation_button_name)
                text.setText(getString(R.string.deactivate))
                findViewById<LinearLayout>(R.id.activation_button).setOnClickListener(
                    object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            startDeactivation()
                        }
                })
            } else {
                val text = findViewById<TextView>(R.id.activation_button_name)
                text.setText(getString(R.string.activate))
                findViewById<LinearLayout>(R.id.activation_button).setOnClickListener(
                    object: View.OnClickListener {
                        override fun onClick(v: View?) {
                            startActivation()
                        }
                    }
                )
            }
        } else {
            // With no stored User, the button only shows the connection toast.
            findViewById<LinearLayout>(R.id.activation_button).setOnClickListener(
                object: View.OnClickListener {
                    override fun onClick(v: View?) {
                        createToast(this@Settings.getString(R.string.check_internet_connection))
                    }
                }
            )
        }
    }

    /**
     * Minutes chosen on screen: 0 for never, otherwise 5, 10, 15, 30 or 60.
     */
    var change_reminder : Int = 0
    /**
     * Last networking value from the server, the baseline for change detection.
     */
    var networking: Boolean = false

    /**
     * Example: language 2 loads settings_2.html from the "web" external files folder, only if that
     * file exists.
     */
    private fun refreshSettings() {
        val folder = applicationContext.getExternalFilesDir("web")
        if (File("${folder?.absolutePath}/settings_${gConApp.settings.language}.html").exists()) {
            findViewById<WebView>(R.id.webview).loadUrl(
                "file:///${folder?.absolutePath}/settings_${gConApp.settings.language}.html")
        }

        // The fetch runs only if at least one of these three flags is set, and starts 200 ms after
        // onResume.
        if (gConApp.settings.multilanguage || gConApp.settings.personal || gConApp.settings.networking) {
            val handler = Handler()
            handler.postDelayed({ getInformationFromServer() }, 200)
        }
    }

    /**
     * Server's reminder value, kept as read, even when it matches none of the radios.
     */
    var personal_reminder: Int = 0
    private fun getInformationFromServer(){
        val results = db!!.where(User::class.java)
        val user = results!!.findFirst()

        val SEND_URL = gConApp.settings.SERVER_URL()+"participant/settings"
        if (user != null) {
            val jsonObject = JSONObject()
            jsonObject.put("user_id", user.id)
            jsonObject.put("user_password", user.password)

            val req = JsonObjectRequest(
                Request.Method.POST,
                SEND_URL,
                jsonObject,
                object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        Log.e("Settings-response", response.toString())

                        // getInt and getBoolean throw when the key is missing, and the remaining
                        // UI updates here are then not run.
                        personal_reminder = response.getInt("personal_notification")
                        networking = response.getBoolean("networking")
                        // Networking radios get their click listeners only here, so they cannot
                        // arm the confirm button until a fetch succeeds.
                        if (gConApp.settings.networking_button) {
                            if (!gConApp.settings.savedUser!!.anonymouse!!) {
                                val networking = findViewById<LinearLayout>(R.id.networking_box)
                                networking.visibility = View.VISIBLE

                                findViewById<RadioButton>(R.id.networking_on).
                                setOnClickListener(checkChangeSettingListener())

                                findViewById<RadioButton>(R.id.networking_off).
                                setOnClickListener(checkChangeSettingListener())

                                if (this@Settings.networking) {
                                    findViewById<RadioButton>(R.id.networking_on).isChecked = true
                                } else {
                                    findViewById<RadioButton>(R.id.networking_off).isChecked = true
                                }
                            }
                        }

                        if (gConApp.settings.personal) {
                            val personal = findViewById<LinearLayout>(R.id.personal_box)
                            personal.visibility = View.VISIBLE

                            // Unlisted values fall back to 60. Example: server 20 shows min60 and
                            // sets change_reminder 60 while personal_reminder stays 20, so the
                            // next option click arms the confirm button.
                            when (personal_reminder) {
                                60 -> {
                                    findViewById<RadioButton>(R.id.min60).setChecked(true)
                                    change_reminder = 60
                                }
                                30 -> {
                                    findViewById<RadioButton>(R.id.min30).setChecked(true)
                                    change_reminder = 30
                                }
                                15 -> {
                                    findViewById<RadioButton>(R.id.min15).setChecked(true)
                                    change_reminder = 15
                                }
                                10 -> {
                                    findViewById<RadioButton>(R.id.min10).setChecked(true)
                                    change_reminder = 10
                                }
                                5 -> {
                                    findViewById<RadioButton>(R.id.min5).setChecked(true)
                                    change_reminder = 5
                                }
                                0 -> {
                                    findViewById<RadioButton>(R.id.never).setChecked(true)
                                    change_reminder = 0
                                }
                                else -> {
                                    findViewById<RadioButton>(R.id.min60).setChecked(true)
                                    change_reminder = 60
                                }
                            }
                        }


                        // Hide the whole control block when none of its options is shown
                        val networking = findViewById<LinearLayout>(R.id.networking_box)
                        // The language box is never re-shown in this callback; its visibility
                        // comes only from onCreate.
                        val personal = findViewById<LinearLayout>(R.id.personal_box)
                        val lanuage_box = findViewById<LinearLayout>(R.id.language_box)
                        if (networking.visibility == View.GONE &&
                            personal.visibility == View.GONE &&
                            lanuage_box.visibility == View.GONE) {
                            findViewById<LinearLayout>(R.id.control_box).visibility = View.GONE
                        }

                        hidePleaseWaitDialog()
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        hidePleaseWaitDialog()
                        createToast(this@Settings.getString(R.string.check_internet_connection))
                    }
                })
            gConApp.getMInstance().requestQueue.add(req)

            // Shown after enqueueing; both callbacks hide it.
            showPleaseWaitDialog()
        }

    }

    /**
     * Only restyles the text color and icon; callers set or clear the click listener themselves.
     */
    private fun changeConfirmButton(enable : Boolean){
        if (enable){
            findViewById<TextView>(R.id.confirm_name).
            setTextColor(this.getColor(R.color.blueStyle))

            findViewById<ImageView>(R.id.confirm_icon).setImageDrawable(
                this.getDrawable(R.drawable.iconconfirm))
        } else {
            findViewById<TextView>(R.id.confirm_name).setTextColor(
                this.getColor(R.color.disable_button))

            findViewById<ImageView>(R.id.confirm_icon).setImageDrawable(
                this.getDrawable(R.drawable.iconconfirmdisabled))
        }
    }

    /**
     * The reminder radios are kept exclusive by hand: every listed button is checked only if it is
     * the clicked view.
     */
    fun onReminderChange(v: View){
        val button_list = arrayListOf<RadioButton>()
        button_list.add(findViewById<RadioButton>(R.id.never))
        button_list.add(findViewById<RadioButton>(R.id.min5))
        button_list.add(findViewById<RadioButton>(R.id.min10))
        button_list.add(findViewById<RadioButton>(R.id.min15))
        button_list.add(findViewById<RadioButton>(R.id.min30))
        button_list.add(findViewById<RadioButton>(R.id.min60))

        for (element in button_list){
            element.setChecked(element == v)
        }
        // Example: clicking min15 sets 15, then checkChangeSetting compares it with
        // personal_reminder. The else branch covers min60 and any other view.
        change_reminder = when(v){
            findViewById<RadioButton>(R.id.never) -> 0
            findViewById<RadioButton>(R.id.min5) -> 5
            findViewById<RadioButton>(R.id.min10) -> 10
            findViewById<RadioButton>(R.id.min15) -> 15
            findViewById<RadioButton>(R.id.min30) -> 30
            else -> 60
        }
        checkChangeSetting()
    }

    /**
     * Clears needUpdate before the default back action, as the Home navigation item does.
     */
    override fun onBackPressed() {
        gConApp.needUpdate = false
        super.onBackPressed()
    }
}
