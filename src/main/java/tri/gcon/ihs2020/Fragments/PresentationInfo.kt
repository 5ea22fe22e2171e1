/*
 * Shows one presentation's details and offers a dialog for rating it. The rating helpers POST to
 * the same presentation/rating endpoint with the first stored user's id and password through the
 * app's shared Volley queue: one reads the current rating into the dialog, the other sends the
 * chosen one. calculateTime turns a start time and a duration in minutes into an end time. The
 * fragment loads its presentation in onCreate, builds the root view once and fills it in
 * createView from the presentation and the global settings flags. onStart refills the view when
 * the filter date is later than the fragment's first start.
 */
package tri.gcon.ihs2020.Fragments

import android.app.Dialog
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.RatingBar
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.Fragment
import tri.gcon.ihs2020.Activities.Discussion.DiscussionActivity
import tri.gcon.ihs2020.Activities.LiveQuestions.LiveQuestionsActivity
import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Objects.Personal
import tri.gcon.ihs2020.Objects.Presentation
import tri.gcon.ihs2020.UI.ActionButton
import tri.gcon.ihs2020.UI.MyFlowLayout
import tri.gcon.ihs2020.UI.ParticipantRow
import tri.gcon.ihs2020.UI.PersonalButton
import tri.gcon.ihs2020.UI.PersonalType
import tri.gcon.ihs2020.UI.TagView
import tri.gcon.ihs2020.UI.buttonType

/**
 * Opens in a loading state, with the body hidden and the progress bar shown, until
 * getCurrentRating answers. The dialog cannot be cancelled with back; it closes only through the
 * close button, a sent rating or a failed fetch.
 */
fun openRatingDialog(context: Context, activity: UpdateActivity, presentation_id: Int) {
    val ratingDialog = Dialog(context, R.style.ActivationDialog)
    ratingDialog.setCancelable(false)
    val dialogView = LayoutInflater.from(context).inflate(R.layout.rating_dialog, null)

    ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    ratingDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    ratingDialog.setContentView(dialogView)

    // Hiding the body keeps the send button out of reach until the stored rating has been applied.
    ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.GONE
    ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.VISIBLE
    ratingDialog.show()

    ratingDialog.findViewById<LinearLayout>(R.id.send_button).setOnClickListener {
        sendRating(ratingDialog, activity, presentation_id)
    }
    ratingDialog.findViewById<LinearLayout>(R.id.close_button).setOnClickListener { ratingDialog.dismiss() }

    // The fetch is queued after show(), and its callbacks later toggle the dialog's views on the
    // main thread.
    getCurrentRating(ratingDialog, activity, presentation_id)
}

/**
 * Sends the rating only if the bar's value is above 0; otherwise it only shows an "empty rating"
 * toast. On success the dialog closes with a toast; on failure the body is shown, the progress bar
 * hidden and a connection toast shown.
 */
private fun sendRating(ratingDialog: Dialog, activity: UpdateActivity, presentation_id: Int) {
    if(ratingDialog.findViewById<RatingBar>(R.id.rating).getCurrentRating() > 0) {
        val url = gConApp.settings.SERVER_URL() + "presentation/rating"
        val params: JSONObject = JSONObject()
        val realm = Realm.getDefaultInstance()
        // findFirst()!! throws if no User row is stored; the credentials of that first row go into
        // the request body.
        val user = realm.where(User::class.java).findFirst()!!

        params.put("user_id", user.id)
        params.put("user_password", user.password)
        params.put("presentation_id", presentation_id)
        Log.e("rating", ratingDialog.findViewById<RatingBar>(R.id.rating).getCurrentRating().toString())
        // The rating goes into the request as a string, not as a number.
        params.put("rating", ratingDialog.findViewById<RatingBar>(R.id.rating).getCurrentRating().toString())

        val objectRequest = JsonObjectRequest(Request.Method.POST, url,
            params,
            Response.Listener { response ->
                Log.e("Response", response.toString())
                ratingDialog.dismiss()
                activity.createToast(activity.getString(R.string.toast_rating_sent))
            },
            Response.ErrorListener { exception ->
                ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
                ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE
                activity.createToast(activity.getString(R.string.check_internet_connection))
            })

        // The request runs asynchronously; this returns at once, and the listeners fire when the
        // server answers or the request fails.
        gConApp.mInstance.requestQueue.add(objectRequest)
    } else {
        activity.createToast(activity.getString(R.string.toast_rating_empty))
    }
}

/**
 * Posts the same fields as sendRating but with no rating, and reads back access and rating. Either
 * way the loading state ends.
 */
private fun getCurrentRating(ratingDialog: Dialog, activity: UpdateActivity, presentation_id: Int) {
    val url = gConApp.settings.SERVER_URL() + "presentation/rating"
    val params: JSONObject = JSONObject()
    val realm = Realm.getDefaultInstance()
    val user = realm.where(User::class.java).findFirst()!!

    params.put("user_id", user.id)
    params.put("user_password", user.password)
    params.put("presentation_id", presentation_id)

    val objectRequest = JsonObjectRequest(Request.Method.POST, url,
        params,
        Response.Listener { response ->
            Log.e("Response", response.toString())
            ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
            ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE
            // If access is false, the body is shown but the bar keeps its initial state.
            if(response.getBoolean("access")) {
                val rating = if(response.isNull("rating")) 0 else response.getInt("rating")
                // The value passed is one less than the stored rating. A stored 4 passes 3, and a
                // null rating becomes 0, which passes -1.
                ratingDialog.findViewById<RatingBar>(R.id.rating).changeRate(rating-1)
            }
        },
        Response.ErrorListener { exception ->
            ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
            ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE
            // On a failed fetch the dialog is dismissed right after its views are toggled, so the
            // user only sees the toast.
            ratingDialog.dismiss()
            activity.createToast(activity.getString(R.string.check_internet_connection))
        })

    gConApp.mInstance.requestQueue.add(objectRequest)
}

/**
 * Parses an "HH:mm" start, adds duration minutes as milliseconds and formats the result back as
 * "HH:mm". For example, "09:30" with 45 gives "10:15". Because only hours and minutes are shown,
 * the result wraps past midnight, so "23:30" with 60 gives "00:30". An unparsable time throws
 * ParseException.
 */
internal fun calculateTime(time: String, duration: Int): String {
    val format = SimpleDateFormat("HH:mm")
    val date = format.parse(time)
    date!!.time = date.time + duration * 60 * 1000
    return format.format(Date(date.time))
}

class PresentationInfo : Fragment() {
    /**
     * Set in onCreate from the host activity; the cast throws if the host is not an
     * UpdateActivity.
     */
    lateinit var activity : UpdateActivity

    /**
     * Recorded on the first onStart and not changed afterwards.
     */
    private var last_update : Date?= null

    private var mRootView: View? = null

    var presentation_id: Int = 0

    var presentation = Presentation()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presentation_id = requireArguments().getInt("presentation_id",0)
        // findFirst()!! throws if the stored data has no presentation with this id. A missing
        // argument gives id 0.
        presentation = Realm.getDefaultInstance().where(Presentation::class.java).equalTo("id", presentation_id).findFirst()!!
        activity = getActivity() as UpdateActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cached root is returned as is, and createView runs again only from onStart.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_presentation_info, container, false)
            createView(mRootView!!)
        }
        return mRootView
    }

    /**
     * Fills the cached root and can run more than once. The tag, participant and button containers
     * are cleared before they are refilled, so entries are not duplicated, while the text fields
     * are simply overwritten.
     */
    private fun createView(v: View) {
        // The session is required here; a presentation without one throws at session!!.
        v.presentation_day.text = presentation.session!!.day.toString()

        val line = v.findViewById<RelativeLayout>(R.id.presentation_item)
        val primary_tag = line.findViewById<View>(R.id.primary_tag)
        // The tag's background must be a GradientDrawable, and its colour is changed in place.
        val shape = primary_tag.background as GradientDrawable
        val primaryTag = presentation.getPrimaryTag()
        // Without a primary tag the item_border colour is used; otherwise parseColor throws if the
        // tag's colour string is malformed.
        if(primaryTag == null)  {
            shape.setColor(requireContext().getColor(R.color.item_border))
        }
        else {
            shape.setColor(Color.parseColor(presentation.getPrimaryTag()!!.color))
        }

        v.presentation_name.text = presentation.name

        v.session_name.text = presentation.session!!.name
        v.session_name.setOnClickListener {
            val programme = requireActivity() as Programme
            programme.startSessionInfo(presentation.session!!)
        }

        // The end is derived from the start and the duration in minutes. For example, "14:00" and
        // 20 show "14:00 - 14:20".
        v.presentation_time.text = presentation.start_time + " - " + calculateTime(presentation.start_time, presentation.time.toInt())

        // Both the session and its hall are required; a missing hall throws.
        v.presentation_hall.text = presentation.session!!.hall()!!.name

        // tags_box and separator2 are only ever made visible here; with no tags they keep the
        // state they already had.
        v.tags_layout_box.removeAllViews()
        if(!presentation.tags.isEmpty()) {
            v.tags_box.visibility = View.VISIBLE
            v.separator2.visibility = View.VISIBLE

            for (tag in presentation.tags) {
                v.tags_layout_box.addView(TagView(requireContext(), tag.slug, tag.color))
            }
        }

        //Display filter
        if(gConApp.settings.activeFilter) {
            // With a filter active the overlay starts visible. It is hidden if any filtered tag is
            // among the presentation's tags, or if the presentation has no tags and
            // filterWithoutTag is set. For example, a filter on tag X and a presentation tagged X
            // leaves no overlay.
            v.presentation_box_overlay.visibility = View.VISIBLE

            for(item in gConApp.settings.filterTag) {
                if(presentation.tags.contains(item)) {
                    v.presentation_box_overlay.visibility = View.GONE
                    // One matching tag is enough, so the search stops at the first match.
                    break
                }
            }

            if(presentation.tags.size == 0 && gConApp.settings.filterWithoutTag) {
                v.presentation_box_overlay.visibility = View.GONE
            }
        }
        else {
            v.presentation_box_overlay.visibility = View.GONE
        }

        // Speaker rows are added before author rows. The third constructor argument is true for
        // speakers and false for authors.
        v.participant_box.removeAllViews()
        if(presentation.speakers.isEmpty() && presentation.authors.isEmpty()) {
            v.participant_box.visibility = View.GONE
            v.separator4.visibility = View.GONE
        }
        else {
            for(s in presentation.speakers) {
                val p = ParticipantRow(requireContext(), s, true)
                p.setOnClickListener {
                    val activity = context as Programme
                    // Both speaker and author rows open participant info with true as the second
                    // argument. A null participant id throws here.
                    activity.startParticipantInfo(s.id!!, true)
                }
                v.participant_box.addView(p)
            }
            for(a in presentation.authors) {
                val p = ParticipantRow(requireContext(), a, false)
                p.setOnClickListener {
                    val activity = context as Programme
                    activity.startParticipantInfo(a.id!!, true)
                }
                v.participant_box.addView(p)
            }
            v.participant_box.visibility = View.VISIBLE
            v.separator4.visibility = View.VISIBLE
        }

        // separator3 is turned on by whichever button is added; if no button is added it is left
        // as it was.
        v.buttons_box.removeAllViews()
        if(gConApp.settings.personal) {
            // The presentation counts as a favourite when any Personal row points to it.
            val fav = Realm.getDefaultInstance().where(Personal::class.java).equalTo("presentation.id",presentation.id).findFirst() != null
            val buttonFav = PersonalButton(requireContext(), PersonalType.PRESENTATION, presentation.id!!, fav)
            v.separator3.visibility = View.VISIBLE
            v.buttons_box.addView(buttonFav)
        }
        if(gConApp.settings.presentation_rating){
            val button = ActionButton(requireContext(), getString(R.string.button_rating), buttonType.RATING, false, {
                // Opens the rating dialog bound to this fragment's UpdateActivity and presentation
                // id.
                openRatingDialog(requireContext(), activity, presentation_id)
            })
            v.buttons_box.addView(button)
            v.separator3.visibility = View.VISIBLE
        }
        if(gConApp.settings.presentation_download){
            val button = ActionButton(requireContext(), getString(R.string.button_download), buttonType.DOWNLOAD, false, {
                Log.e("Click","Download")
            })
            v.buttons_box.addView(button)
            v.separator3.visibility = View.VISIBLE
        }
        if(gConApp.settings.presentation_note){
            val button = ActionButton(requireContext(), getString(R.string.button_write_note), buttonType.NOTE, false, {
                Log.e("Click","Write Note")
            })
            v.buttons_box.addView(button)
            v.separator3.visibility = View.VISIBLE
        }
        if(presentation.has_questions) {
            val button = ActionButton(requireContext(), getString(R.string.button_live_questions), buttonType.LIVEQUESTIONS, false, {
                val intent = Intent(context, LiveQuestionsActivity::class.java)
                intent.putExtra("presentation_id", presentation_id)
                intent.putExtra("presentation_name", presentation.name)
                // The flag is cleared before either question or discussion activity is started,
                // and the activity receives the presentation's id and name.
                gConApp.needUpdate = false
                startActivity(intent)
            })
            v.buttons_box.addView(button)
            v.separator3.visibility = View.VISIBLE
        }
        if(gConApp.settings.presentation_discussions) {
            val button = ActionButton(requireContext(), getString(R.string.button_discussion), buttonType.DISCUSSION, false, {
                val intent = Intent(context, DiscussionActivity::class.java)
                intent.putExtra("presentation_id", presentation_id)
                intent.putExtra("presentation_name", presentation.name)
                gConApp.needUpdate = false
                startActivity(intent)
            })
            v.buttons_box.addView(button)
            v.separator3.visibility = View.VISIBLE
        }

        // The abstract is placed unchanged inside an HTML body whose style loads the bundled font
        // from the app's assets. The WebView appears only when there is an abstract.
        if (presentation.abstractum.isNotEmpty()) {
            v.separator5.visibility = View.VISIBLE

            val dataText = "<html><head><style type=\"text/css\">@font-face {font-family: Titillium Web;src: url(\"file:///android_asset/font/tit_regular.ttf\")}body {font-family: Titillium Web;font-size: medium;}</style></head><body>" + presentation.abstractum + "</body></html>"

            v.info_box.loadDataWithBaseURL("", dataText, "text/html", "UTF-8", "")
            v.info_box.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()

        // The host must be a Programme, or this cast throws.
        val activity = context as Programme
        activity.resetNavigation("PresentationInfo")
    }

    override fun onStart() {
        super.onStart()

        // The first start only records the time, because onCreateView has just filled the view.
        // Because last_update is never advanced afterwards, once the filter date passes it, every
        // later start refills the view.
        if(last_update == null) {
            last_update = Date()
        }
        else{
            if(gConApp.settings.filterDate != null) {
                if (gConApp.settings.filterDate!! > last_update) {
                    createView(mRootView!!)
                }
            }
        }
    }
}

// The views of fragment_presentation_info that createView reads as v.<id>.
private val View.presentation_day get() = findViewById<TextView>(R.id.presentation_day)
/**
 * Each property calls findViewById on every access, searching from the receiver view, which in
 * createView is the cached root.
 */
private val View.presentation_name get() = findViewById<TextView>(R.id.presentation_name)
private val View.session_name get() = findViewById<TextView>(R.id.session_name)
private val View.presentation_time get() = findViewById<TextView>(R.id.presentation_time)
private val View.presentation_hall get() = findViewById<TextView>(R.id.presentation_hall)
private val View.tags_layout_box get() = findViewById<LinearLayout>(R.id.tags_layout_box)
private val View.tags_box get() = findViewById<View>(R.id.tags_box)
private val View.separator2 get() = findViewById<View>(R.id.separator2)
private val View.separator3 get() = findViewById<View>(R.id.separator3)
private val View.separator4 get() = findViewById<View>(R.id.separator4)
private val View.separator5 get() = findViewById<View>(R.id.separator5)
private val View.presentation_box_overlay get() = findViewById<View>(R.id.presentation_box_overlay)
private val View.participant_box get() = findViewById<LinearLayout>(R.id.participant_box)
private val View.buttons_box get() = findViewById<MyFlowLayout>(R.id.buttons_box)
private val View.info_box get() = findViewById<WebView>(R.id.info_box)
