/*
 * Shows one poster's details, loaded from Realm by the "poster_id" argument, and lets the user
 * rate it through a server-backed dialog. onCreate fetches the Poster, and onCreateView inflates
 * the layout once and fills it through createView. createView shows the tags, authors and filter
 * overlay, the action buttons the settings allow, and the HTML abstract. openRatingDialog shows a
 * dialog with a spinner, and getCurrentRating loads the user's stored rating to reveal the dialog
 * body. The send button posts the chosen rating through sendRating, and both requests go on the
 * shared Volley queue with the first stored User's id and password.
 */
package tri.gcon.ihs2020.Fragments

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import org.json.JSONObject

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Personal
import tri.gcon.ihs2020.Objects.Poster
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.ActionButton
import tri.gcon.ihs2020.UI.MyFlowLayout
import tri.gcon.ihs2020.UI.ParticipantRow
import tri.gcon.ihs2020.UI.PersonalButton
import tri.gcon.ihs2020.UI.PersonalType
import tri.gcon.ihs2020.UI.RatingBar
import tri.gcon.ihs2020.UI.TagView
import tri.gcon.ihs2020.UI.buttonType

class PosterInfo: Fragment(){

    /**
     * Cached root view, so later onCreateView calls return the same view instead of rebuilding it
     * and appending tag rows, participant rows and buttons a second time.
     */
    private var mRootView: View? = null
    /**
     * Empty placeholder until onCreate replaces it with the stored record.
     */
    private var poster: Poster = Poster()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle throws here; a missing key falls back to 0, and the
        // findFirst()!! below throws if no Poster has that id.
        val poster_id = arguments!!.getInt("poster_id", 0)
        val realm = Realm.getDefaultInstance()
        poster = realm.where(Poster::class.java).equalTo("id", poster_id).findFirst()!!

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // createView runs only on the first call, because it adds child views and would duplicate
        // them on a rebuilt layout.
        if (mRootView == null) {
            // Inflate the layout for this fragment
            mRootView = inflater.inflate(R.layout.fragment_poster_info, container, false)
            createView(mRootView!!)
        }
        return mRootView
    }

    /**
     * Tells the host activity which screen is showing; the cast throws if the fragment sits in any
     * activity other than Programme.
     */
    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("PosterInfo")
    }

    private fun createView(v: View){
        // A poster whose topic has no day keeps the layout's default day text; a null topic throws
        // at topic!!.
        if(poster.topic!!.day != null) {
            (v.findViewById<TextView>(R.id.poster_day)).text =
                poster.topic!!.day.toString()//topic's day
        }
        //color rectangle of the primary tag
        val drawable = (v.findViewById<View>(R.id.poster_item).findViewById<View>(R.id.primary_tag)).background as GradientDrawable
        // Without a primary tag the swatch uses the item border color; otherwise Color.parseColor
        // throws IllegalArgumentException on a malformed color string.
        if(poster.primaryTag == null){
            drawable.setColor(context!!.getColor(R.color.item_border))
        }else{
            drawable.setColor(
                Color.parseColor(poster.primaryTag!!.color))
        }
        (v.findViewById<View>(R.id.poster_item).findViewById<TextView>(R.id.poster_name)).text = poster.name
        (v.findViewById<View>(R.id.poster_item).findViewById<TextView>(R.id.topic_name)).text = poster.topic!!.name
        //print tags
        if(poster.tags.isNotEmpty()){
            (v.findViewById<View>(R.id.poster_item).findViewById<LinearLayout>(R.id.tags_box)).visibility = View.VISIBLE
            (v.findViewById<View>(R.id.poster_item).findViewById<View>(R.id.separator2)).visibility = View.VISIBLE
            // Adds one TagView per tag, in the order of the tags list, into the flow box shown
            // just above.
            for (tag in poster.tags){
                (v.findViewById<View>(R.id.poster_item).findViewById<LinearLayout>(R.id.tags_layout_box)).addView(TagView(context!!, tag.slug, tag.color))
            }
        }
        //participants and poster additional info
        if(poster.authors.isEmpty()){
            (v.findViewById<View>(R.id.poster_item).findViewById<LinearLayout>(R.id.participant_box)).visibility = View.GONE
            (v.findViewById<View>(R.id.poster_item).findViewById<View>(R.id.separator4)).visibility = View.GONE
        }else{
            // Each author row opens that participant's info screen with backStack = true, so back
            // returns to this poster; author.id!! throws for an author without an id.
            for(author in poster.authors){
                var row = ParticipantRow(context!!, author, speaking = false)
                row.setOnClickListener {
                    (context as Programme).startParticipantInfo(author.id!!, backStack = true)
                }
                (v.findViewById<View>(R.id.poster_item).findViewById<LinearLayout>(R.id.participant_box)).addView(row)
            }

            (v.findViewById<View>(R.id.poster_item).findViewById<LinearLayout>(R.id.participant_box)).visibility = View.VISIBLE
            (v.findViewById<View>(R.id.poster_item).findViewById<View>(R.id.separator4)).visibility = View.VISIBLE
        }
        //apply overlay
        if(gConApp.settings.activeFilter) {
            (v.findViewById<RelativeLayout>(R.id.poster_box_overlay)).visibility = View.VISIBLE

            // With a filter active the overlay starts visible and is hidden as soon as any filter
            // tag is among the poster's tags, e.g. filter {A, B} with poster tags {B} hides it on
            // B.
            for (tag in gConApp.settings.filterTag) {
                if (poster.tags.contains(tag)) {
                    (v.findViewById<RelativeLayout>(R.id.poster_box_overlay)).visibility = View.GONE
                    break
                }
            }

            // Untagged posters also pass the filter when filterWithoutTag is set, since the loop
            // above can never match them.
            if ((poster.tags.size == 0) && gConApp.settings.filterWithoutTag) {
                (v.findViewById<RelativeLayout>(R.id.poster_box_overlay)).visibility = View.GONE
            }

        }else{
            (v.findViewById<RelativeLayout>(R.id.poster_box_overlay)).visibility = View.GONE
        }

        (v.findViewById<View>(R.id.separator3)).visibility = View.GONE

        //buttons
        //feedback
        if(gConApp.settings.poster_rating){
            // separator3 was hidden just before, and each button block that adds a button makes it
            // visible again, so it shows only when at least one button exists.
            val addButton = ActionButton(context!!, this.getString(R.string.button_rating), buttonType.RATING, false)
            { openRatingDialog(context!!, activity as UpdateActivity, poster.id!!) }
            (v.findViewById<MyFlowLayout>(R.id.buttons_box)).addView(addButton)
            (v.findViewById<View>(R.id.separator3)).visibility = View.VISIBLE
        }

        //download
        if(gConApp.settings.poster_download) {
            val addButton =
                ActionButton(context!!, this.getString(R.string.button_download), buttonType.DOWNLOAD, false)
                { Log.e("Click", "Download") }
            (v.findViewById<MyFlowLayout>(R.id.buttons_box)).addView(addButton)
            (v.findViewById<View>(R.id.separator3)).visibility = View.VISIBLE
        }

        //personal
        if(gConApp.settings.personal && (poster.topic!!.day != null)) {

            (v.findViewById<View>(R.id.separator3)).visibility = View.VISIBLE
            (v.findViewById<MyFlowLayout>(R.id.buttons_box)).visibility = View.VISIBLE

            // Personal buttons appear only when settings enable them and the poster's topic has a
            // day.
            val realm: Realm = Realm.getDefaultInstance()
            // true when some Personal record references this poster; PersonalButton starts in that
            // state.
            val personal = realm.where(Personal::class.java).
            equalTo("poster.id", poster.id).findFirst() != null
            var addButton =
                PersonalButton(context!!, PersonalType.POSTER, poster.id!!, personal)
            (v.findViewById<MyFlowLayout>(R.id.buttons_box)).addView(addButton)
        }

        //print if not empty
        if(poster.abstractum.isNotEmpty()){
            (v.findViewById<View>(R.id.separator5)).visibility = View.VISIBLE
            val mimeType = "text/html"
            val encoding = "UTF-8"
            // Wraps the abstract in a page whose @font-face loads the bundled asset font, so the
            // WebView text matches the app's typeface.
            val header = "<html><head><style type=\"text/css\">@font-face {font-family: Titillium Web;" +
                    "src: url(\"file:///android_asset/font/tit_regular.ttf\")}" +
                    "body {font-family: Titillium Web;font-size: medium;}</style></head><body>"
            val html = header + poster.abstractum + "</body></html>"

            val webView = (v.findViewById<WebView>(R.id.info_box))
            webView.loadDataWithBaseURL("", html, mimeType, encoding, "")
            (v.findViewById<WebView>(R.id.info_box)).visibility = View.VISIBLE
        }
    }

    /**
     * The dialog cannot be cancelled with back or an outside tap, so only the close button or a
     * request outcome closes it; the body stays hidden behind a spinner until getCurrentRating
     * answers.
     */
    fun openRatingDialog(context: Context, activity: UpdateActivity, poster_id: Int) {
        val ratingDialog = Dialog(context, R.style.ActivationDialog)
        ratingDialog.setCancelable(false)
        val view =
            LayoutInflater.from(context).inflate(R.layout.rating_dialog, null)
        ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        ratingDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        ratingDialog.setContentView(view)
        ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.GONE
        ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.VISIBLE
        ratingDialog.show()

        // Listeners are attached after show(), which is needed because the views exist only once
        // setContentView has inflated the layout.
        ratingDialog.findViewById<LinearLayout>(R.id.send_button).setOnClickListener { sendRating(ratingDialog, activity, poster_id) }
        ratingDialog.findViewById<LinearLayout>(R.id.close_button).setOnClickListener { ratingDialog.dismiss()  }

        // Runs last, so its response can reveal the body and preset the rating bar.
        getCurrentRating(ratingDialog, activity, poster_id)
    }

    private fun sendRating(ratingDialog: Dialog, activity: UpdateActivity, poster_id: Int) {
        // A currentRating of 0 or less counts as nothing selected and only shows a toast; no
        // request is sent.
        if((ratingDialog.findViewById<RatingBar>(R.id.rating)).currentRating > 0){
            val url = gConApp.settings.SERVER_URL()+"poster/rating"
            val jsonBody = JSONObject()
            val owner: User
            val realm: Realm = Realm.getDefaultInstance()
            // The first stored User serves as the signed-in account; findFirst()!! throws if none
            // is stored.
            owner = realm.where(User::class.java).findFirst()!!
            jsonBody.put("user_id", owner.id)
            jsonBody.put("user_password", owner.password)
            jsonBody.put("poster_id", poster_id)
            Log.e("rating", (ratingDialog.findViewById<RatingBar>(R.id.rating)).currentRating.toString())
            // The rating is sent as its string form, not as a JSON number.
            jsonBody.put("rating", (ratingDialog.findViewById<RatingBar>(R.id.rating)).currentRating.toString())

            val postRequest = JsonObjectRequest(Request.Method.POST, url, jsonBody,
                Response.Listener { response ->
                    Log.e("Response", response.toString())
                    // On success the dialog closes and a confirmation toast is shown.
                    ratingDialog.dismiss()
                    val string = activity.getString(R.string.toast_rating_sent)
                    activity.createToast(string)
                },
                Response.ErrorListener { error ->
                    ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
                    // On failure the body is shown again and the dialog stays open so the user can
                    // retry.
                    ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE
                    val string = activity.getString(R.string.check_internet_connection)
                    activity.createToast(string)
                }
            )

            // Volley runs the request asynchronously and delivers both listeners on the main
            // thread, so they may touch the dialog's views.
            gConApp.mInstance.requestQueue.add(postRequest)

        }else{
            val string = activity.getString(R.string.toast_rating_empty)
            activity.createToast(string)
        }
    }

    /**
     * Posts to the same endpoint as sendRating with the same credentials but without a "rating"
     * field, and reads the stored rating from the reply.
     */
    private fun getCurrentRating(ratingDialog: Dialog, activity: UpdateActivity, poster_id: Int) {
        val url = gConApp.settings.SERVER_URL()+"poster/rating"
        val jsonBody = JSONObject()
        val owner: User
        val realm: Realm = Realm.getDefaultInstance()
        owner = realm.where(User::class.java).findFirst()!!
        jsonBody.put("user_id", owner.id)
        jsonBody.put("user_password", owner.password)
        Log.e("Rating", poster_id.toString())
        jsonBody.put("poster_id", poster_id)

        val postRequest = JsonObjectRequest(Request.Method.POST, url, jsonBody,
            Response.Listener { response ->
                Log.e("Response", response.toString())
                ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
                ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE
                // When "access" is false the rating bar keeps its initial state; getBoolean throws
                // JSONException if the key is absent.
                if(response.getBoolean("access")){
                    val rating: Int = if(!response.isNull("rating")){
                        // A null rating becomes 0; the bar gets rating-1, so a stored 4 calls
                        // changeRate(3) and none calls changeRate(-1).
                        response.getInt("rating")
                    }else{0}
                    (ratingDialog.findViewById<RatingBar>(R.id.rating)).changeRate(rating-1)
                }
            },
            Response.ErrorListener { error ->
                ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
                ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE
                // If the current rating can't be fetched, the dialog closes entirely instead of
                // letting the user rate.
                ratingDialog.dismiss()
                val string = activity.getString(R.string.check_internet_connection)
                activity.createToast(string)
            }
        )

        gConApp.mInstance.requestQueue.add(postRequest)

    }
}
