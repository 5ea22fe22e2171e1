/*
 * Builds the fullscreen home menu as a grid of MenuButton tiles in up to four rows. Each tile is
 * wired to a listener that opens another screen, an in-app Html page, an external link or a dialog
 * of further links. onCreate lays out the grid through createButtons and, when the launching
 * intent carries an uncaughtException string, reports it to the server's crash endpoint. The
 * factories for news, contacts and networking store the button they receive in fields. On every
 * resume, CheckNewNotification uses those fields to decide which counters to request and to show
 * the returned counts as alerts. Several listeners open their screen only after checkActivation
 * succeeds, and for some this check depends on a settings flag.
 */
package tri.gcon.ihs2020.Activities

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import org.json.JSONObject

import tri.gcon.ihs2020.Activities.News.NewsActivity
import tri.gcon.ihs2020.Activities.SupportChat.OrganizerChat
import tri.gcon.ihs2020.Activities.Survey.SurveyActivity
import tri.gcon.ihs2020.Library.ScreenHelper
import tri.gcon.ihs2020.Library.Settings
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.MenuButton
import tri.gcon.ihs2020.UI.extrasButton

/**
 * Button references live in instance fields, so the listeners built in createButtons and the later
 * network callbacks all work on this one activity instance.
 */
class Home : UpdateActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature must be called before setContentView, because Android throws if a
        // window feature is requested after content is added, so the order of these three calls
        // matters.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_home)

        // Building the buttons in onCreate sets newsButton, contactButton and networkingButton
        // before onResume runs its counter request.
        createButtons()

        // Only a non-empty uncaughtException extra leads to a report; if the extras lack that key,
        // getString yields null and sendCrash does nothing.
        if (intent.getExtras() != null)
            sendCrash(intent.extras?.getString("uncaughtException"))
    }

    /**
     * Posts {user_id, error} to SERVER_URL() + "crash", taking the id from the first User in db;
     * the reply and any network error are ignored. Any exception, such as findAll()[0] on an empty
     * User table, is swallowed by the catch, so no report is sent and nothing is shown.
     */
    fun sendCrash(error: String?) {
        try {
            if (!error.isNullOrEmpty()) {
                val url = gConApp.settings.SERVER_URL() + "crash"
                val data: JSONObject = JSONObject()

                val user: User = db.where<User>(User::class.java).findAll()[0]
                data.put("user_id", user.id)
                data.put("error", error)
                val jsonObjReq: JsonObjectRequest = JsonObjectRequest(
                    Request.Method.POST,
                    url, data,
                    Response.Listener { response ->
                    },
                    Response.ErrorListener {

                    }
                )
                // The request is only queued here and completes asynchronously after sendCrash has
                // returned.
                gConApp.mInstance.requestQueue.add(jsonObjReq)
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Building the listener stores the button in newsButton, which CheckNewNotification reads
     * later; a click clears that button's alert before opening NewsActivity.
     */
    private fun newsButtonClick(button: MenuButton?): View.OnClickListener {
        newsButton = button
        return View.OnClickListener {
            val intent = Intent(this, NewsActivity::class.java)
            newsButton!!.offAlert()
            startActivity(intent)
        }
    }

    /**
     * Same pattern as the news factory: stores the button in contactButton, and a click clears its
     * alert before opening OrganizerChat.
     */
    private fun contactsButtonClick(button: MenuButton?): View.OnClickListener {
        contactButton = button
        return View.OnClickListener {
            val intent = Intent(this, OrganizerChat::class.java)
            contactButton!!.offAlert()
            startActivity(intent)
        }
    }

    /**
     * Has two side effects when the listener is built rather than clicked: it stores the button in
     * networkingButton and sets settings.networking_button. It is called for both i = 7 and i =
     * 11, so with 12 buttons the field ends up pointing at button 11 and only that button receives
     * networking counts.
     */
    private fun networkingButtonClick(button: MenuButton?): View.OnClickListener {
        networkingButton = button
        gConApp.settings.networking_button = true;
        return View.OnClickListener {
            // A click navigates only when checkActivation returns true; otherwise it does nothing
            // here.
            if (checkActivation()) {
                val intent = Intent(this, Networking::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * Opens the same Networking screen with start=participants, under the same activation check.
     */
    private fun participantButtonClick(): View.OnClickListener {
        return View.OnClickListener {
            if (checkActivation()) {
                val intent = Intent(this, Networking::class.java)
                intent.putExtra("start", "participants")
                startActivity(intent)
            }
        }
    }

    /**
     * settings.personal is set as soon as the listener is built, not when it is clicked.
     */
    private fun personalButtonClick(): View.OnClickListener {
        gConApp.settings.personal = true;
        return View.OnClickListener {
            val intent = Intent(this, Programme::class.java)
            intent.putExtra("start", "personal")
            startActivity(intent)
        }
    }

    /**
     * survey_activation is read once, when the listener is built. If it is true, clicks must pass
     * checkActivation; otherwise they open SurveyActivity directly, and a later change to the flag
     * does not affect an existing button.
     */
    private fun feedbackButtonClick(): View.OnClickListener {
        if (gConApp.settings.survey_activation)
            return View.OnClickListener {
                if (checkActivation()) {
                    val intent = Intent(this, SurveyActivity::class.java)
                    startActivity(intent)

                }
            } else return View.OnClickListener {
            val intent = Intent(this, SurveyActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Sizes the four row containers, then creates buttons for i = 0..settings.buttons inclusive,
     * giving each a drawable named button_<i>, a listener chosen by index and a row. It must run
     * after setContentView because it looks the rows up by id.
     */
    fun createButtons() {

        fun programmeListener(): View.OnClickListener {
            return View.OnClickListener {
                // Unlike feedbackButtonClick, programme_activation is read on every click, so a
                // change takes effect without rebuilding the buttons; while it is false the
                // programme opens without checkActivation.
                if (!gConApp.settings.programme_activation) {
                    val intent = Intent(this, Programme::class.java)
                    intent.putExtra("start", "program")
                    startActivity(intent)
                } else if (checkActivation()) {
                    val intent = Intent(this, Programme::class.java)
                    intent.putExtra("start", "program")
                    startActivity(intent)
                }
            }
        }

        // These local factories differ only in the start extra they pass to Programme.
        fun timelineListener(): View.OnClickListener {
            return View.OnClickListener {
                val intent = Intent(this, Programme::class.java)
                intent.putExtra("start", "timeline")
                startActivity(intent)
            }
        }


        fun postersListener(): View.OnClickListener? {
            return View.OnClickListener {
                val intent = Intent(this, Programme::class.java)
                intent.putExtra("start", "posters")
                startActivity(intent)
            }
        }


        fun activeParticipantsListener(): View.OnClickListener? {
            return View.OnClickListener {
                val intent = Intent(this, Programme::class.java)
                intent.putExtra("start", "activeParticipants")
                startActivity(intent)
            }
        }

        // GetButtonSize returns an array read by position: 0 button width, 1 button height, 2 gap
        // between buttons, 3 bottom margin of each row, 4 left margin of each row.
        val size = ScreenHelper.GetButtonSize(windowManager, settings)
        val btn_width = size[0]
        val btn_height = size[1]
        val btn_margin = size[2]
        val row_bottom_margin = size[3]
        val row_left_margin = size[4]

        // The casts require each row to be a direct child of a RelativeLayout in activity_home;
        // otherwise they throw ClassCastException.
        var row1 = findViewById<LinearLayout>(R.id.row1)
        var row1_params = row1.layoutParams as RelativeLayout.LayoutParams
        var row2 = findViewById<LinearLayout>(R.id.row2)
        var row2_params = row2.layoutParams as RelativeLayout.LayoutParams
        var row3 = findViewById<LinearLayout>(R.id.row3)
        var row3_params = row3.layoutParams as RelativeLayout.LayoutParams
        var row4 = findViewById<LinearLayout>(R.id.row4)
        var row4_params = row4.layoutParams as RelativeLayout.LayoutParams

        row1_params.bottomMargin = row_bottom_margin
        row1_params.leftMargin = row_left_margin
        row2_params.bottomMargin = row_bottom_margin
        row2_params.leftMargin = row_left_margin
        row3_params.bottomMargin = row_bottom_margin
        row3_params.leftMargin = row_left_margin
        row4_params.bottomMargin = row_bottom_margin
        row4_params.leftMargin = row_left_margin
        // With exactly 9 buttons the fourth row is removed from layout, and the third row is
        // aligned to the bottom of the parent in its place.
        if (settings.buttons == 9) {
            var row = findViewById<LinearLayout>(R.id.row4)
            row.visibility = View.GONE
            row3_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }

        // Changing fields on a params object does not trigger a new layout by itself, but
        // assigning it back through setLayoutParams does, so these assignments are what apply the
        // margins and the bottom rule.
        row1 = findViewById<LinearLayout>(R.id.row1)
        row1.layoutParams = row1_params
        row2 = findViewById<LinearLayout>(R.id.row2)
        row2.layoutParams = row2_params
        row3 = findViewById<LinearLayout>(R.id.row3)
        row3.layoutParams = row3_params
        row4 = findViewById<LinearLayout>(R.id.row4)
        row4.layoutParams = row4_params

        // The range is inclusive: with buttons = 9 it runs i = 0..9 and creates ten MenuButtons.
        // Button 0 gets no listener and no row, so buttons 1..9 appear, three per row; with 12,
        // row4 also receives 10, 11 and 12.
        for (i in 0..settings.buttons) {
            val button = MenuButton(this)
            val param = LinearLayout.LayoutParams(btn_width, btn_height)
            // View ids are i + 1, so they start at 1, and button 0 gets id 1.
            button.id = i + 1

            // the first button of each row gets no left margin
            if (i != 1 && i != 4 && i != 7 && i != 10) param.leftMargin = btn_margin
            button.layoutParams = param
            // getIdentifier returns 0 when no drawable button_<i> exists, and
            // setBackgroundResource(0) then leaves the button without a background.
            val drawableResourceId =
                this.resources.getIdentifier(
                    "button_" + i.toString(),
                    "drawable",
                    this.packageName
                )
            button.setBackgroundResource(drawableResourceId)

            // Any index above 12 gets no listener here and no row below, although it is still kept
            // in buttons.
            when (i) {
                0 -> {
                }
                1 -> button.setOnClickListener(htmlButtonClick("Osummitu"))
                2 -> button.setOnClickListener(htmlButtonClick("Mistokonani"))
                3 -> button.setOnClickListener(newsButtonClick(button))
                4 -> button.setOnClickListener(programmeListener())
                5 -> button.setOnClickListener(activeParticipantsListener())
                6 -> {
                    button.setOnClickListener(feedbackButtonClick())
                }
                7 -> button.setOnClickListener(networkingButtonClick(button))
                8 -> button.setOnClickListener(htmlButtonClick("Partneri"))
                9 -> button.setOnClickListener(contactsButtonClick(button))
                10 -> button.setOnClickListener(extras2ButtonClick())
                11 -> button.setOnClickListener(networkingButtonClick(button))
                12 -> button.setOnClickListener(participantButtonClick())
            }

            // Every created button, including button 0, is kept, so the list holds
            // settings.buttons + 1 entries and a button's list index equals its i.
            buttons.add(button)

            // Each row takes three consecutive indices: 1 to 3, 4 to 6, 7 to 9 and 10 to 12.
            when (i) {
                1 -> row1.addView(button)
                2 -> row1.addView(button)
                3 -> row1.addView(button)
                4 -> row2.addView(button)
                5 -> row2.addView(button)
                6 -> row2.addView(button)
                7 -> row3.addView(button)
                8 -> row3.addView(button)
                9 -> row3.addView(button)
                10 -> row4.addView(button)
                11 -> row4.addView(button)
                12 -> row4.addView(button)
            }
        }


    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so the counters are requested again each time the user returns to
        // the menu, for example after leaving NewsActivity.
        CheckNewNotification()
    }


    /**
     * Looks up the system dimension navigation_bar_height in the android package. getIdentifier
     * returns 0 when it is absent, in which case the height is reported as 0.
     */
    fun getNavigationBarHeight(context: Context): Int {
        val resources = context.resources
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId)
        }
        return 0
    }

    /**
     * Assigned in init from gConApp.settings and read in createButtons for the button count and
     * sizes.
     */
    var settings: Settings
    /**
     * Filled in creation order by createButtons and never cleared, so calling createButtons a
     * second time would append another full set.
     */
    var buttons: MutableList<MenuButton>
    /**
     * These three stay null until their factory runs, and CheckNewNotification asks only for the
     * counters whose button is non-null.
     */
    var newsButton: MenuButton? = null
    var networkingButton: MenuButton? = null
    var contactButton: MenuButton? = null
    /**
     * Sends the stored user's id and password to SERVER_URL() + "counters" together with one flag
     * per existing alert button. When the reply grants access, it sets each returned count as that
     * button's alert. Any exception raised while building the request is swallowed by the catch.
     */
    private fun CheckNewNotification() {
        try {
            val url = gConApp.settings.SERVER_URL() + "counters"
            val data: JSONObject = JSONObject()

            // A new default Realm instance is opened on every call and closed once the user's id
            // and password are copied out.
            val realm = Realm.getDefaultInstance()
            val user = realm.where(User::class.java).findAll()
            // With no stored user nothing is sent, and the Realm is still closed below.
            if (user.size > 0) {
                data.put("user_id", user[0]!!.id)
                data.put("user_password", user[0]!!.password)
                // A key is added only for a button that exists: with newsButton and contactButton
                // set but no networking button, the body is {user_id, user_password, news: true,
                // support: true}.
                if (newsButton != null)
                    data.put("news", true)
                if (contactButton != null)
                    data.put("support", true)
                if (networkingButton != null)
                    data.put("networking", true)
                val jsonObjReq: JsonObjectRequest = JsonObjectRequest(
                    Request.Method.POST,
                    url, data,
                    Response.Listener { response ->
                        Log.e("Response", response.toString())
                        // Counts are applied only when the server answers access=true. This
                        // callback runs later on Volley's delivery thread, outside the surrounding
                        // try.
                        val access = response.getBoolean("access")
                        if (access) {

                            // Each key is read only if present, and the matching button is
                            // dereferenced with !!, so the server is expected to return a key only
                            // for counters that were requested.
                            if (response.has("news"))
                                newsButton!!.setAlert(response.getInt("news"))
                            if (response.has("support"))
                                contactButton!!.setAlert(response.getInt("support"))
                            if (response.has("networking"))
                                networkingButton!!.setAlert(response.getInt("networking"))
                        }
                    },
                    Response.ErrorListener { error ->
                    }
                )
                gConApp.mInstance.requestQueue.add(jsonObjReq)
            }
            realm.close()
        } catch (e: Exception) {

        }
    }


    /**
     * Opens the Html activity with the page key in the name extra; keys such as "Osummitu" are
     * passed exactly as written.
     */
    private fun htmlButtonClick(text: String?): View.OnClickListener {
        return View.OnClickListener {
            val intent = Intent(this, Html::class.java)
            intent.putExtra("name", text)
            startActivity(intent)
        }

    }

    /**
     * Passes the parsed URI to whatever app handles ACTION_VIEW for it, typically a browser for
     * http and https links.
     */
    private fun htmlUrl(text: String?): View.OnClickListener {
        return View.OnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(text)
            startActivity(i)
        }

    }

    /**
     * Stores the button in networkingButton when it is built. Each click builds a fresh dialog
     * with a participants entry and a networking entry, and because networkingButtonClick runs
     * inside the click, every opening reassigns networkingButton and sets
     * settings.networking_button again.
     */
    private fun extras1ButtonClick(button: MenuButton?): View.OnClickListener {
        networkingButton = button
        return View.OnClickListener {
            val headerDialog1 = Dialog(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_extras, null)
            headerDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE)
            headerDialog1.window?.setBackgroundDrawableResource(android.R.color.transparent)
            headerDialog1.setContentView(view)
            headerDialog1.findViewById<TextView>(R.id.close_dialog).setOnClickListener {
                headerDialog1.dismiss()
            }
            headerDialog1.setOnCancelListener {
                headerDialog1.dismiss()
            }
            headerDialog1.findViewById<TextView>(R.id.title).text = getString(R.string.title_extras_1)
            val ll = headerDialog1.findViewById<LinearLayout>(R.id.buttons_box)
            ll.addView(extrasButton(this, getString(R.string.extras1_1), participantButtonClick(), false))
            ll.addView(extrasButton(this, getString(R.string.extras1_2), networkingButtonClick(button), true))

            headerDialog1.show()

        }
    }

    /**
     * Used for button 10. Each click inflates a new dialog_extras dialog whose close label and
     * cancel action both dismiss it, filled with three external links and one in-app Html page.
     */
    private fun extras2ButtonClick(): View.OnClickListener {
        return View.OnClickListener {
            val headerDialog1 = Dialog(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_extras, null)
            headerDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE)
            headerDialog1.window?.setBackgroundDrawableResource(android.R.color.transparent)
            headerDialog1.setContentView(view)
            headerDialog1.findViewById<TextView>(R.id.close_dialog).setOnClickListener {
                headerDialog1.dismiss()
            }
            headerDialog1.setOnCancelListener {
                headerDialog1.dismiss()
            }
            headerDialog1.findViewById<TextView>(R.id.title).text = getString(R.string.title_extras_2)
            val ll = headerDialog1.findViewById<LinearLayout>(R.id.buttons_box)

            ll.addView(extrasButton(this, getString(R.string.extras2_1), htmlUrl("https://congress.example/preliminary-scientific-programme"), false))
            ll.addView(extrasButton(this, getString(R.string.extras2_2), htmlButtonClick("Programmeataglance"), false))
            ll.addView(extrasButton(this, getString(R.string.extras2_3), htmlUrl("https://congress.example/pbld"), false))
            // In every dialog, the last argument to extrasButton is true only for the final entry
            // added.
            ll.addView(extrasButton(this, getString(R.string.extras2_4), htmlUrl("https://congress.example/workshops"), true))


            headerDialog1.show()

        }
    }

    /**
     * Same dialog pattern, titled title_extras_3, with two in-app Html pages.
     */
    private fun extras3ButtonClick(): View.OnClickListener {
        return View.OnClickListener {
            val headerDialog1 = Dialog(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_extras, null)
            headerDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE)
            headerDialog1.window?.setBackgroundDrawableResource(android.R.color.transparent)
            headerDialog1.setContentView(view)
            headerDialog1.findViewById<TextView>(R.id.close_dialog).setOnClickListener {
                headerDialog1.dismiss()
            }
            headerDialog1.setOnCancelListener {
                headerDialog1.dismiss()
            }
            headerDialog1.findViewById<TextView>(R.id.title).text = getString(R.string.title_extras_3)
            val ll = headerDialog1.findViewById<LinearLayout>(R.id.buttons_box)
            ll.addView(extrasButton(this, getString(R.string.extras3_1), htmlButtonClick("Prague"), false))
            ll.addView(extrasButton(this, getString(R.string.extras3_2), htmlButtonClick("Czechrepublic"), true))

            headerDialog1.show()

        }
    }

    /**
     * Same dialog pattern, titled title_extras_4, with three in-app Html pages.
     */
    private fun extras4ButtonClick(): View.OnClickListener {
        return View.OnClickListener {
            val headerDialog1 = Dialog(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_extras, null)
            headerDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE)
            headerDialog1.window?.setBackgroundDrawableResource(android.R.color.transparent)
            headerDialog1.setContentView(view)
            headerDialog1.findViewById<TextView>(R.id.close_dialog).setOnClickListener {
                headerDialog1.dismiss()
            }
            headerDialog1.setOnCancelListener {
                headerDialog1.dismiss()
            }
            headerDialog1.findViewById<TextView>(R.id.title).text = getString(R.string.title_extras_4)
            val ll = headerDialog1.findViewById<LinearLayout>(R.id.buttons_box)
            ll.addView(extrasButton(this, getString(R.string.extras4_1), htmlButtonClick("Publictransportation"), false))
            ll.addView(extrasButton(this, getString(R.string.extras4_2), htmlButtonClick("Goodtoknow"), false))
            ll.addView(extrasButton(this, getString(R.string.extras4_3), htmlButtonClick("Visarequirements"), true))
            headerDialog1.show()

        }
    }

    /**
     * Same dialog pattern, titled title_extras_5, with three external links opened through
     * htmlUrl.
     */
    private fun extras5ButtonClick(): View.OnClickListener {
        return View.OnClickListener {
            val headerDialog1 = Dialog(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_extras, null)
            headerDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE)
            headerDialog1.window?.setBackgroundDrawableResource(android.R.color.transparent)
            headerDialog1.setContentView(view)
            headerDialog1.findViewById<TextView>(R.id.close_dialog).setOnClickListener {
                headerDialog1.dismiss()
            }
            headerDialog1.setOnCancelListener {
                headerDialog1.dismiss()
            }
            headerDialog1.findViewById<TextView>(R.id.title).text = getString(R.string.title_extras_5)
            val ll = headerDialog1.findViewById<LinearLayout>(R.id.buttons_box)
            ll.addView(extrasButton(this, getString(R.string.extras5_1), htmlUrl("https://www.facebook.com/examplecongress/?ref=bookmarks"), false))
            ll.addView(extrasButton(this, getString(R.string.extras5_2), htmlUrl("https://twitter.com/examplecongress"), false))
            ll.addView(extrasButton(this, getString(R.string.extras5_3), htmlUrl("https://www.instagram.com/examplecongress/"), true))
            headerDialog1.show()

        }
    }

    /**
     * Same dialog pattern, titled title_extras_6, with one in-app Html page followed by one
     * external link.
     */
    private fun extras6ButtonClick(): View.OnClickListener {
        return View.OnClickListener {
            val headerDialog1 = Dialog(this)
            val inflater = LayoutInflater.from(this)
            val view = inflater.inflate(R.layout.dialog_extras, null)
            headerDialog1.requestWindowFeature(Window.FEATURE_NO_TITLE)
            headerDialog1.window?.setBackgroundDrawableResource(android.R.color.transparent)
            headerDialog1.setContentView(view)
            headerDialog1.findViewById<TextView>(R.id.close_dialog).setOnClickListener {
                headerDialog1.dismiss()
            }
            headerDialog1.setOnCancelListener {
                headerDialog1.dismiss()
            }
            headerDialog1.findViewById<TextView>(R.id.title).text = getString(R.string.title_extras_6)
            val ll = headerDialog1.findViewById<LinearLayout>(R.id.buttons_box)
            ll.addView(extrasButton(this, getString(R.string.extras6_1), htmlButtonClick("Oursocieties"), false))
            ll.addView(extrasButton(this, getString(R.string.extras6_2), htmlUrl("https://societies.example/get-involved/donate"), true))
            headerDialog1.show()
        }
    }

    /**
     * Assigns the two properties that have no initializer when the activity is constructed;
     * settings receives the object gConApp.settings refers to at that moment.
     */
    init {
        settings = gConApp.settings
        buttons = ArrayList()
    }
}
