/*
 * Shows one participant's card, downloading it only the first time the view is built. The inflated
 * layout is kept in mRootView, so a later onCreateView reuses it and sends no new request. On
 * first creation it POSTs the saved user's id and password, plus the "participant_id" argument, to
 * the server's "participant" endpoint through the app's shared Volley queue. On success the reply
 * is copied into a Participant, shown through a ParticipantItemView and appended to layoutBox. The
 * host must be a Networking activity: it shows the wait dialog before sending, and both listeners
 * hide it again, returning early if the fragment has been detached.
 */
package tri.gcon.ihs2020.Fragments.Networking

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.makeramen.roundedimageview.RoundedImageView

import org.json.JSONObject

import tri.gcon.ihs2020.Activities.Networking
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.ParticipantItemView

class PassiveParticipantFragment : Fragment() {


    // Main root so we only download data when fragment is opened first time
    var mRootView: View? = null

    // Fragment
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Main root if needed (first time)
        if (mRootView == null) {

            // Root view
            mRootView = inflater.inflate(R.layout.fragment_passive_participant, container, false)

            // Download data
            downloadData(requireArguments().getInt("participant_id"))
        }

        // Return root
        return mRootView
    }

    // Download data
    private fun downloadData(participant_id: Int) {
        // Server url for participant
        val url: String = gConApp.settings.SERVER_URL() + "participant"

        // Json body
        val jsonObject = JSONObject()
        // Both savedUser!! calls throw if no user is saved, so this fragment assumes someone is
        // logged in.
        jsonObject.put("user_id", gConApp.settings.savedUser!!.id)
        jsonObject.put("user_password", gConApp.settings.savedUser!!.password)
        jsonObject.put("participant_id", participant_id)

        // Json object request
        val postRequest: JsonObjectRequest = JsonObjectRequest(
                Request.Method.POST, url, jsonObject,
                Response.Listener { response ->
                    if (!isAdded) return@Listener

                    // Hide wait dialog
                    (context as Networking).hidePleaseWaitDialog()

                    // Display response
                    Log.e("Response", response.toString())

                    // Get new participant
                    val participant = Participant()

                    // Set fields
                    participant.id = participant_id
                    // getString throws JSONException for an absent key, so the reply must carry
                    // all nine keys read here.
                    participant.country = response.getString("country")
                    participant.company = response.getString("company")
                    participant.description = response.getString("description")
                    participant.firstname = response.getString("firstname")
                    participant.surname = response.getString("surname")
                    participant.instagram = response.getString("instagram")
                    participant.linkedin = response.getString("linkedin")
                    participant.titles_before = response.getString("titles_before")
                    // The server key is "titles_after", but it is stored in the field title_after.
                    participant.title_after = response.getString("titles_after")

                    // The isAdded check at the top of the listener means the fragment is still
                    // attached when context!! is read here.
                    val participantItemView = ParticipantItemView(context!!, participant)

                    // Name
                    var name: String = participant.firstname + " " + participant.surname

                    // Prepend titles before name
                    if (participant.titles_before.isNotEmpty())
                        // Titles are only added when non-empty, so no stray spaces appear; "Dr."
                        // with "John" and "Doe" gives "Dr. John Doe".
                        name = "${participant.titles_before} $name"

                    // Append titles after name
                    if (participant.title_after.isNotEmpty())
                        // Continuing the example, title_after "MBA" turns "Dr. John Doe" into "Dr.
                        // John Doe, MBA".
                        name = "$name, ${participant.title_after}"

                    participantItemView.view.findViewById<TextView>(R.id.participant_name).text = name
                    // Company
                    if (participant.company.isNotEmpty()) {
                        // The company line is only made visible when there is text; otherwise it
                        // keeps whatever visibility the item layout gives it.
                        participantItemView.view.findViewById<TextView>(R.id.participant_company).text = participant.company
                        participantItemView.view.findViewById<TextView>(R.id.participant_company).visibility = View.VISIBLE
                    }
                    // Country visibility is set in both directions, so an empty country hides the
                    // row.
                    if (participant.country.isEmpty()) {
                        participantItemView.view.findViewById<TextView>(R.id.participant_country).visibility = View.GONE
                    } else {
                        participantItemView.view.findViewById<TextView>(R.id.participant_country).visibility = View.VISIBLE
                    }
                    participantItemView.view.findViewById<TextView>(R.id.participant_country).text = participant.country

                    // Photo
                    participantItemView.view.findViewById<RoundedImageView>(R.id.participant_photo).visibility = View.VISIBLE

                    // Disable clicks
                    participantItemView.disableInfoAndRollup()

                    // Add to layout box
                    mRootView!!.findViewById<LinearLayout>(R.id.layoutBox).addView(participantItemView)

                }, Response.ErrorListener { error: VolleyError ->
            if (!isAdded) return@ErrorListener
            // Error

            // Hide wait dialog
            (context as Networking).hidePleaseWaitDialog()

            // Show toast message check internet connection
            (context as Networking).createToast(getString(R.string.check_internet_connection))
        })

        // Show wait dialog
        (context as Networking).showPleaseWaitDialog()

        // The request runs asynchronously; the wait dialog is already showing, and one of the two
        // listeners later hides it on the main thread.
        gConApp.mInstance.requestQueue.add(postRequest)
    }

}
