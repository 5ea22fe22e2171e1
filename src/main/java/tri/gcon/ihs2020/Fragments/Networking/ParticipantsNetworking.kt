/*
 * Shows the list of networking participants fetched from the server and filters it locally as the
 * user types. Each onResume reads the stored User from the Realm of the hosting Networking
 * activity, posts that user's id and password, and rebuilds allParticipants from the reply before
 * handing it to refreshRecycler. Typing in the search field filters allParticipants through
 * startSearch, and clearing it shows the full list again. The recycler is lateinit and only
 * setupView assigns it, so setupView must run in onCreateView before any refreshRecycler call.
 */
package tri.gcon.ihs2020.Fragments.Networking

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.RealmChangeListener
import io.realm.RealmResults

import java.text.Normalizer
import java.util.Locale

import org.json.JSONObject

import tri.gcon.ihs2020.Activities.Networking
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R

class ParticipantsNetworking : Fragment() {

    lateinit var recycler: RecyclerView
    var searchText: EditText? = null
    var mRootView: View? = null
    var allParticipants: MutableList<NetworkingParticipantObj> = ArrayList()
    /**
     * Matches runs of combining marks, which NFD normalization splits off from their base letters
     * so they can be stripped.
     */
    private val REGEX_UNACCENT = "\\p{InCombiningDiacriticalMarks}+".toRegex()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated view is kept in mRootView, so a recreated view hierarchy reuses it and
        // setupView and its text listener are attached only once.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_participants, container, false)
            setupView(mRootView!!)
        }
        return mRootView
    }

    override fun onResume() {
        super.onResume()
        // Data is fetched again on every resume, so the list reflects the server each time the
        // fragment becomes visible.
        getDataFromServer()
    }

    private fun getDataFromServer() {
        val requestURL: String = gConApp.settings.SERVER_URL() + "networking/participants"

        val jsonBody = JSONObject()
        val db = (context as Networking).db
        val query = db.where(User::class.java)

        val data = query.findAllAsync()
        // The query is asynchronous, so the request can only be built once the results arrive
        // here. Removing the listeners first means later Realm changes do not send the request
        // again.
        data.addChangeListener(RealmChangeListener<RealmResults<User>> { result ->
            data.removeAllChangeListeners()
            // An empty result means no user is stored locally, so no request is sent and only a
            // toast is shown.
            if (data.size > 0) {
                // Only the first stored User supplies the credentials.
                jsonBody.put("user_id", data[0]!!.id)
                jsonBody.put("user_password", data[0]!!.password)
                jsonBody.put("only_networking", true)
                val jsonObjectRequest = JsonObjectRequest(
                    Request.Method.POST, requestURL, jsonBody,
                    Response.Listener<JSONObject> { response ->
                        if (!isAdded) return@Listener
                        // Clearing before parsing keeps repeated resumes from appending the same
                        // participants twice.
                        allParticipants.clear()
                        Log.e("Response", response.toString())
                        // If access is false, nothing is added here, and the empty row below stands
                        // in.
                        if (response.getBoolean("access")) {
                            // When networking is off, the list becomes a single MESSAGE row
                            // carrying the server's text instead of participants.
                            val participantsOn = response.getBoolean("networking_on")
                            if (participantsOn) {
                                val participants = response.getJSONArray("participants")
                                val participantsCount = participants.length()
                                // Получаем данные об участниках
                                var i = 0
                                while (i < participantsCount) {
                                    val participant = participants.getJSONObject(i)
                                    val participantObj = NetworkingParticipantObj(NetworkingParticipantObj.PARTICIPANT)
                                    participantObj.firstname = participant.getString("firstname")
                                    participantObj.surname = participant.getString("surname")
                                    participantObj.searchName = participant.getString("name_search")
                                    participantObj.id = participant.getInt("id")
                                    participantObj.company = participant.getString("company")
                                    participantObj.country = participant.getString("country")
                                    participantObj.participation = participant.getString("participation")
                                    // The signed-in user's own entry is skipped. savedUser must be
                                    // non-null here or the !! throws.
                                    if (participantObj.id != gConApp.settings.savedUser!!.id) {
                                        Log.e("Participant_id",participantObj.id.toString());
                                        Log.e("MyId", gConApp.settings.savedUser!!.id.toString());
                                        allParticipants.add(participantObj)
                                    }
                                    i += 1
                                }
                            } else {
                                val message = response.getString("message")
                                val participantObj = NetworkingParticipantObj(NetworkingParticipantObj.MESSAGE)
                                participantObj.message = message
                                allParticipants.add(participantObj)
                            }
                        }
                        // This covers no access, an empty participants array, or a list that held
                        // only the user's own entry.
                        if (allParticipants.isEmpty()) {
                            val templateObj = NetworkingParticipantObj(NetworkingParticipantObj.MESSAGE)
                            templateObj.message = getString(R.string.empty_networking_participants)
                            allParticipants.add(templateObj)
                        }
                        refreshRecycler(allParticipants)
                        (context as Networking).hidePleaseWaitDialog()
                    },
                    Response.ErrorListener {
                        if (!isAdded) return@ErrorListener
                        // On failure the list is not cleared, so it shows the previous successful
                        // result, or an empty list on the first load.
                        refreshRecycler(allParticipants)
                        (context as Networking).hidePleaseWaitDialog()
                    })
                // The request goes on the app-wide Volley queue. The wait dialog shown next is
                // hidden in both the success and error listeners.
                gConApp.mInstance.requestQueue.add(jsonObjectRequest)
                (context as Networking).showPleaseWaitDialog()
            } else {
                (context as Networking).createToast(getString(R.string.check_internet_connection))
            }
        })
    }

    /**
     * Matches when the lowercased searchName or company contains the unaccented, lowercased query.
     * For example, "Émile" becomes "emile". The participant fields are only lowercased, not
     * unaccented, and `or` evaluates both sides.
     */
    private fun startSearch(search: String) {
        val results: MutableList<NetworkingParticipantObj> = ArrayList()
        for (participant in allParticipants) {
            if (participant.searchName.lowercase(Locale.getDefault()).contains(unaccent(search)) or participant.company.lowercase(Locale.getDefault()).contains(unaccent(search))) {
                results.add(participant)
            }
        }
        // If nothing matches, one "nothing found" MESSAGE row is shown instead of an empty list.
        if (results.isEmpty()) {
            val message = NetworkingParticipantObj(NetworkingParticipantObj.MESSAGE)
            message.message = getString(R.string.nothing_found)
            results.add(message)
        }

        refreshRecycler(results)
    }



    private fun setupView(v: View) {
        recycler = mRootView!!.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        val searchText = v.findViewById<EditText>(R.id.search_text)
        searchText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // While the text is changing, a single MESSAGE row with no text set replaces the list.
            // afterTextChanged then swaps in the real result.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val loader = ArrayList<NetworkingParticipantObj>()
                loader.add(NetworkingParticipantObj(NetworkingParticipantObj.MESSAGE))
                refreshRecycler(loader)
            }

            override fun afterTextChanged(s: Editable) {
                val search = s.toString()
                // An empty query restores the full list without filtering.
                if (search.length > 0) {
                    startSearch(search)
                } else {
                    refreshRecycler(allParticipants)
                }
            }
        })

        // Gives the recycler an empty adapter until the server reply arrives.
        val loader: MutableList<NetworkingParticipantObj> = ArrayList<NetworkingParticipantObj>()
        refreshRecycler(loader)
    }

    /**
     * Decomposes the text, drops the combining marks and lowercases the rest. For example, "Café"
     * becomes "Cafe" plus a combining acute accent, and then "cafe".
     */
    fun unaccent(text: CharSequence): String {
        val temp = Normalizer.normalize(text, Normalizer.Form.NFD)
        return REGEX_UNACCENT.replace(temp, "").lowercase(Locale.getDefault())
    }

    /**
     * A new adapter is built on every call. context!! requires the fragment to be attached, which
     * the network callbacks check with isAdded first.
     */
    internal fun refreshRecycler(objects: List<NetworkingParticipantObj>) {
        recycler.adapter = NetworkingParticipantAdapter(objects, context!!)
        (recycler.adapter as NetworkingParticipantAdapter).notifyDataSetChanged()
    }
}
