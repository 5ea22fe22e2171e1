/*
 * Shows the signed-in user's networking conversations in a list that is fetched from the server
 * every time the fragment resumes. onCreateView builds the view only once and keeps it in
 * mRootView. onResume then calls getDataFromServer, which posts the saved user's credentials and
 * shows a wait dialog. The Volley callback turns the reply into ConversationsObj rows, or a single
 * message row, and hands them to a new ConversationsAdapter. The hosting context must be a
 * Networking activity, because the code casts it to one for spacing, dialogs and navigation.
 */
package tri.gcon.ihs2020.Fragments.Networking

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONArray
import org.json.JSONObject
import tri.gcon.ihs2020.Activities.Networking
import tri.gcon.ihs2020.Library.EqualSpacingItemDecoration
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.R

class Conversations : Fragment() {
    lateinit var recycler: RecyclerView
    /**
     * Cached root view. Once it is set, onCreateView returns it unchanged, so the item decoration
     * and the click listener are attached only once.
     */
    var mRootView: View? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_conversations, container, false)

            recycler = mRootView!!.findViewById(R.id.recycler)
            val spacing: Int = (context as Networking).convertDPtoPX(10f)
            recycler.addItemDecoration(EqualSpacingItemDecoration(spacing))
            recycler.layoutManager = LinearLayoutManager(context)

            val button_plus: ImageView =  mRootView!!.findViewById(R.id.button_plus)
            button_plus.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    (context as Networking).startParticipantsWithNetworking()
                }
            })
        }
        return mRootView
    }

    /**
     * Builds a POST carrying the saved user's id and password, queues it, and then shows the wait
     * dialog. getSavedUser must not be null here, or the !! throws.
     */
    private fun getDataFromServer() {
        val url: String = gConApp.settings.SERVER_URL() + "networking/conversations"

        val map: JSONObject = JSONObject()
        map.put("user_id", gConApp.settings.getSavedUser()!!.id)
        map.put("user_password", gConApp.settings.getSavedUser()!!.password)

        val request: JsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            url,
            map,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    // The reply can arrive after the fragment has been detached. Returning early
                    // avoids getString and requireContext, which need an attached fragment.
                    if (!isAdded) return
                    val originalList : MutableList<ConversationsObj> = mutableListOf()
                    Log.e("Response", response.toString())
                    // When access is granted, each entry in conversations becomes one CONVERSATION
                    // row. Otherwise the server's message becomes the only row.
                    if (response.getBoolean("access")) {
                        val conversationsArray : JSONArray = response.getJSONArray("conversations")
                        for (i in 0 until conversationsArray.length()) {
                            val conversationObject : JSONObject = conversationsArray.getJSONObject(i)
                            val obj : ConversationsObj = ConversationsObj(ConversationsObj.CONVERSATION)
                            obj.name = conversationObject.getString("name")
                            obj.id = conversationObject.getString("id")
                            obj.message = conversationObject.getString("last_message")
                            // Only whether the count is above zero matters: unread 3 gives true,
                            // and unread 0 gives false.
                            obj.new_message = conversationObject.getInt("unread") > 0
                            originalList.add(obj)
                        }

                        // An empty array still produces one MESSAGE row, so the list is never
                        // blank.
                        if (originalList.isEmpty()) {
                            val obj : ConversationsObj = ConversationsObj(ConversationsObj.MESSAGE)
                            obj.message = getString(R.string.you_dont_have_conversation)
                            originalList.add(obj)
                        }
                    }
                    else {
                        val message: String = response.getString("message")
                        val obj : ConversationsObj = ConversationsObj(ConversationsObj.MESSAGE)
                        obj.message = message
                        originalList.add(obj)
                    }

                    (context as Networking).hidePleaseWaitDialog()
                    // Each fetch replaces the adapter with a new one, so rows from the previous
                    // fetch are discarded.
                    recycler.adapter = ConversationsAdapter(originalList, requireContext(), activity as Networking)
                    (recycler.adapter as ConversationsAdapter).notifyDataSetChanged()
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    // On failure the list is left as it was, and only the dialog is closed.
                    if (!isAdded) return
                    (context as Networking).hidePleaseWaitDialog()
                }
            }
        )
        // Volley delivers callbacks later on the main thread, so the dialog shown right after
        // queuing is already up before either callback hides it.
        gConApp.mInstance.requestQueue.add(request)

        (context as Networking).showPleaseWaitDialog()
    }

    override fun onResume() {
        super.onResume()

        getDataFromServer()
    }
}
