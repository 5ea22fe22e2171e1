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

/**
 * Builds a non-cancelable rating dialog. It shows a spinner until getCurrentRating answers, and
 * then shows the dialog body.
 */
fun openRatingDialog(context: Context, activity: UpdateActivity, presentation_id: Int) {
    val ratingDialog = Dialog(context, R.style.ActivationDialog)
    ratingDialog.setCancelable(false)
    val dialogView = LayoutInflater.from(context).inflate(R.layout.rating_dialog, null)

    ratingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    ratingDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    ratingDialog.setContentView(dialogView)

    ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.GONE
    ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.VISIBLE
    ratingDialog.show()

    // The body stays hidden until getCurrentRating answers, so this send button can be used only
    // once the current rating has loaded.
    ratingDialog.findViewById<LinearLayout>(R.id.send_button).setOnClickListener {
        sendRating(ratingDialog, activity, presentation_id)
    }
    ratingDialog.findViewById<LinearLayout>(R.id.close_button).setOnClickListener { ratingDialog.dismiss() }

    getCurrentRating(ratingDialog, activity, presentation_id)
}

private fun sendRating(ratingDialog: Dialog, activity: UpdateActivity, presentation_id: Int) {
    // A rating of zero means nothing was picked and is refused locally without a request.
    if(ratingDialog.findViewById<RatingBar>(R.id.rating).getCurrentRating() > 0) {
        val url = gConApp.settings.SERVER_URL() + "presentation/rating"
        val params: JSONObject = JSONObject()
        val realm = Realm.getDefaultInstance()
        // Throws if no User is stored; the request needs the stored user's id and password.
        val user = realm.where(User::class.java).findFirst()!!

        params.put("user_id", user.id)
        params.put("user_password", user.password)
        params.put("presentation_id", presentation_id)
        Log.e("rating", ratingDialog.findViewById<RatingBar>(R.id.rating).getCurrentRating().toString())
        // The rating is sent as a string, not a number.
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

        gConApp.mInstance.requestQueue.add(objectRequest)
    } else {
        activity.createToast(activity.getString(R.string.toast_rating_empty))
    }
}

/**
 * Uses the same endpoint as sendRating but sends no "rating" field, and the response is read as
 * the stored rating.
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
            // When "access" is false the body is shown with no preset rating. A missing "access"
            // key makes getBoolean throw.
            if(response.getBoolean("access")) {
                // A null rating becomes 0, so changeRate receives -1; otherwise the rating is
                // shifted down by one, for example 4 becomes 3.
                val rating = if(response.isNull("rating")) 0 else response.getInt("rating")
                ratingDialog.findViewById<RatingBar>(R.id.rating).changeRate(rating-1)
            }
        },
        Response.ErrorListener { exception ->
            ratingDialog.findViewById<RelativeLayout>(R.id.dialog_body).visibility = View.VISIBLE
            ratingDialog.findViewById<ProgressBar>(R.id.processing).visibility = View.GONE
            // If the current rating cannot be loaded, the dialog is closed, not left empty.
            ratingDialog.dismiss()
            activity.createToast(activity.getString(R.string.check_internet_connection))
        })

    gConApp.mInstance.requestQueue.add(objectRequest)
}

/**
 * Adds duration minutes to an "HH:mm" time. Example: "09:50" plus 20 gives "10:10", and "23:50"
 * plus 20 wraps to "00:10". A malformed time throws.
 */
internal fun calculateTime(time: String, duration: Int): String {
    val format = SimpleDateFormat("HH:mm")
    val date = format.parse(time)
    date!!.time = date.time + duration * 60 * 1000
    return format.format(Date(date.time))
}
