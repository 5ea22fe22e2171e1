/*
 * Shows a searchable list of networking participants loaded from the server. On the first resume
 * it reads the stored user from Realm without blocking, posts that user's id and password to the
 * participants endpoint through Volley, and fills allParticipants with participant rows or a
 * single message row. Typing in the search field filters that cached list in memory, and every
 * change to what is shown goes through refreshRecycler. The host context must be the Networking
 * activity, because it is cast to it for the database, toasts and the wait dialog.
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
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import io.realm.RealmChangeListener
import io.realm.RealmQuery
import io.realm.RealmResults
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import tri.gcon.ihs2020.Activities.Networking
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R

class ParticipantsModule : Fragment() {
    var savedPosition:Int = 0
    var searchText: EditText?=null
    /**
     * Cache of the last server result: searches filter this list, and clearing the search text
     * shows it again.
     */
    var allParticipants: MutableList<NetworkingParticipantObj> = ArrayList()
    /**
     * onResume runs each time the fragment returns to the foreground, so this flag makes the
     * server fetch happen once per fragment instance.
     */
    var firstStart: Boolean = true
    lateinit var recycler: RecyclerView

    var mRootView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The root view is kept across onCreateView calls, so the layout and text listener are
        // built only once; setupView needs mRootView to be set before it runs.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_participants, container, false)
            setupView(mRootView!!)
        }

        return mRootView
    }


    override fun onResume() {
        super.onResume()
        if (firstStart) {
            getDataFromServer()
            firstStart = false
        }

    }


    private fun getDataFromServer() {
        val url = gConApp.settings.SERVER_URL() + "networking/participants"
        var params: JSONObject = JSONObject()
        val query: RealmQuery<User> = (context as Networking).db.where(User::class.java)
        // findAllAsync returns at once and the results arrive in the change listener, which is why
        // the request is built inside onChange.
        val users: RealmResults<User> = query.findAllAsync()
        users.addChangeListener(object : RealmChangeListener<RealmResults<User?>?> {
            override fun onChange(results: RealmResults<User?>?) {
                // Removing the listeners first makes this callback run only once, so later Realm
                // changes do not send the request again.
                users.removeAllChangeListeners()
                // With no stored user, a toast is shown and nothing is sent, so the list stays
                // empty as setupView left it.
                if (users.size > 0) {
                    params.put("user_id", users.get(0)!!.id)
                    params.put("user_password", users.get(0)!!.password)
                } else {
                    (context as Networking).createToast(getString(R.string.check_internet_connection))
                    return
                }
                val request = JsonObjectRequest(com.android.volley.Request.Method.POST, url, params, object : Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        // The response can arrive after the fragment is detached, when getString
                        // and the context cast would fail.
                        if (!isAdded) return
                        // Cleared before refilling so that a repeated response does not duplicate
                        // rows.
                        allParticipants.clear()
                        Log.e("Response", response.toString())
                        // When access is false, nothing is added and the empty-list message
                        // further down is shown.
                        if (response.getBoolean("access")) {
                            if (response.getBoolean("networking_on")) {
                                val array: JSONArray = response.getJSONArray("participants")

                                for (i in 0 until array.length()) {
                                    val participant = array.getJSONObject(i)
                                    // A participant missing any of these keys makes getString or
                                    // getInt throw, which stops the loop.
                                    val obj: NetworkingParticipantObj = NetworkingParticipantObj(NetworkingParticipantObj.PARTICIPANTMODULE)
                                    obj.firstname = participant.getString("firstname")
                                    obj.surname = participant.getString("surname")
                                    obj.searchName = participant.getString("name_search")
                                    obj.id = participant.getInt("id")
                                    obj.company = participant.getString("company")
                                    obj.country = participant.getString("country")
                                    obj.participation = participant.getString("participation")
                                    allParticipants.add(obj)
                                }
                            } else {
                                val message: String = response.getString("message")
                                val obj: NetworkingParticipantObj = NetworkingParticipantObj(NetworkingParticipantObj.MESSAGE)
                                obj.message = message
                                allParticipants.add(obj)
                            }
                        }
                        // For example, access and networking_on both true with an empty
                        // participants array leads here and shows the empty-participants message.
                        if (allParticipants.isEmpty()) {
                            val obj: NetworkingParticipantObj = NetworkingParticipantObj(NetworkingParticipantObj.MESSAGE)
                            obj.message = getString(R.string.empty_networking_participants)
                            allParticipants.add(obj)
                        }
                        refreshRecycler(allParticipants)
                        (context as Networking).hidePleaseWaitDialog()

                    }
                }, object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError?) {
                        if (!isAdded) return
                        // On error the list keeps its earlier contents, which is empty on the
                        // first load.
                        refreshRecycler(allParticipants)
                        (context as Networking).hidePleaseWaitDialog()
                    }

                })

                // Access the RequestQueue through your singleton class.
                gConApp.mInstance.getRequestQueue().add(request)
                (context as Networking).showPleaseWaitDialog()
            }

        })


    }

    private fun startSearch(search: String) {
        val filteredParticipants: List<NetworkingParticipantObj> =
        allParticipants.filter {
            // Both sides are lowercased, but only the search text is unaccented: typing "Zoë"
            // becomes "zoe", which matches a stored "zoe" but not a stored "zoë".
            it.searchName.lowercase(Locale.getDefault()).contains(search.unaccent()) or
                    it.company.lowercase(Locale.getDefault()).contains(search.unaccent())
        }
        val arrayToDisplay: MutableList<NetworkingParticipantObj> = filteredParticipants.toMutableList()
        // When nothing matches, a single message row with the nothing-found text is shown instead
        // of an empty list.
        if (arrayToDisplay.isEmpty()) {
            val networkingParticipantObj: NetworkingParticipantObj =
                NetworkingParticipantObj(NetworkingParticipantObj.MESSAGE)
            networkingParticipantObj.message = getString(R.string.nothing_found)
            arrayToDisplay.add(networkingParticipantObj)
        }
        refreshRecycler(arrayToDisplay)
    }


    /**
     * Matches runs of combining marks, which NFD decomposition separates from their base letters.
     */
    private val REGEX_UNACCENT = "\\p{InCombiningDiacriticalMarks}+".toRegex()

    // Strips diacritics and lowercases the text for accent-insensitive matching.
    fun CharSequence.unaccent(): String {
        // NFD splits "é" into "e" plus a combining acute accent, so the regex below leaves plain
        // "e".
        val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
        return REGEX_UNACCENT.replace(temp, "").lowercase(Locale.getDefault())
    }



    private fun setupView(v: View) {
        // Reads from mRootView, which is the same view that onCreateView passes in as v.
        recycler = mRootView!!.findViewById(R.id.recycler)
        recycler.setLayoutManager(LinearLayoutManager(context))
        (v.findViewById(R.id.search_text) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            // While the text is changing, the list is briefly replaced by one blank message row;
            // afterTextChanged then sets the real contents.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val nulls: MutableList<NetworkingParticipantObj> = ArrayList()
                nulls.add(NetworkingParticipantObj(NetworkingParticipantObj.MESSAGE))
                refreshRecycler(nulls)
            }

            override fun afterTextChanged(s: Editable) {
                val search = s.toString()
                // Empty text restores the full cached list instead of filtering it.
                if (search.length > 0) {
                    startSearch(search)
                }
                else {
                    refreshRecycler(allParticipants)
                }
            }
        })
        // The list starts empty until the server response arrives.
        refreshRecycler(ArrayList())
    }


    fun refreshRecycler(data: MutableList<NetworkingParticipantObj>) {
        // A new adapter is made on every call, and context!! requires the fragment to be attached.
        recycler.adapter = NetworkingParticipantAdapter(data, context!!)
        (recycler.getAdapter() as NetworkingParticipantAdapter).notifyDataSetChanged()
    }
}
