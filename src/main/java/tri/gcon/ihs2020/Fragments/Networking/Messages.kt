/*
 * Shows a chat thread with one participant, chosen by the "receiver_id" argument, as a
 * RecyclerView over a mutable list that the adapter shares. Each resume calls getDataFromServer,
 * which clears and rebuilds the list: a participant header entry first, then the messages. It also
 * shows or hides the typing box from both sides' networking flags. Sending posts the text, and on
 * success updateMessages fetches messages after the last known id and appends them to the same
 * list. Every request goes through the app-wide Volley queue, shows a wait dialog once queued,
 * hides it in both callbacks and returns early once the fragment is no longer added.
 */
package tri.gcon.ihs2020.Fragments.Networking

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject
import tri.gcon.ihs2020.Activities.Networking
import tri.gcon.ihs2020.Library.EqualSpacingItemDecoration
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.NetworkingMessage
import tri.gcon.ihs2020.R

class Messages : Fragment() {

    /**
     * Cached so that onCreateView inflates and wires the layout only once, and every later call
     * returns the same view.
     */
    var mRootView: View? = null
    lateinit var recycler: RecyclerView
    /**
     * The adapter holds this same list object, so the two load paths change it in place and then
     * notify the adapter instead of passing it new data.
     */
    var messagesList: MutableList<NetworkingMessage> = ArrayList<NetworkingMessage>()
    /**
     * Compared as a string with each message's "id_sender" to pick INCOME or OUTCOME, and sent as
     * "receiver_id" in every request.
     */
    var receiverId = ""

    override  fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both non-null assertions throw if the fragment is created without arguments or without
        // this key.
        receiverId = this.arguments!!.getString("receiver_id")!!
    }

    override  fun onResume() {
        super.onResume()

        // Runs on every resume, so coming back to the screen replaces the whole list rather than
        // appending to it.
        getDataFromServer()
    }

    override  fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // This sets the lateinit recycler that the response callbacks use, so a response that
        // arrives before the first onCreateView would throw.
        if (mRootView == null) {
            mRootView= inflater.inflate(R.layout.fragment_messages, container, false)

            // recycler
            recycler = mRootView!!.findViewById(R.id.recycler)
            // The host activity must be Networking, or this cast throws a ClassCastException; the
            // callbacks below rely on the same cast.
            val spacing: Int = (context as Networking).convertDPtoPX(10f)
            recycler.addItemDecoration(EqualSpacingItemDecoration(spacing))
            recycler.layoutManager = LinearLayoutManager(context)
            recycler.adapter = MessagesAdapter(messagesList, context!!)

            val linearLayout = mRootView!!.findViewById<LinearLayout>(R.id.type_box)
            // The box stays hidden until a successful full load calls setupButtons, so no message
            // can be sent before the participant data is known.
            linearLayout.visibility = View.GONE
        }

        return mRootView
    }

    /**
     * The box is shown and the listener attached first, then each flag that is false hides the box
     * again. For example, myNetworking true and clientNetworking false gives one toast and a
     * hidden box. The listener is replaced on every full load.
     */
    private fun setupButtons(myNetworking: Boolean, clientNetworking: Boolean) {

        val linearLayout = mRootView!!.findViewById<LinearLayout>(R.id.type_box)
        linearLayout.visibility = View.VISIBLE

        val send = mRootView!!.findViewById<ImageView>(R.id.send)
        send.setOnClickListener(object : View.OnClickListener {
            override  fun onClick(v: View) {
                val editText = mRootView!!.findViewById<EditText>(R.id.message_text)

                val text = editText.text.toString()

                // Only an empty string is rejected; text made only of spaces is still sent.
                if (text.length > 0) {
                    sendMessage(text)
                } else {
                    gConApp.currentActivity.createToast(getString(R.string.type_your_message))
                }
            }
        })

        if (!myNetworking) {
            (activity as Networking).createToast(getString(R.string.you_havent_networking))
            val linearLayout1 = mRootView!!.findViewById<LinearLayout>(R.id.type_box)
            linearLayout1.visibility = View.GONE
        }

        // This check runs on its own and does not depend on the check above, so when both flags
        // are false two toasts are shown.
        if (!clientNetworking) {
            (activity as Networking).createToast(getString(R.string.participant_havent_networking))
            val linearLayout1 = mRootView!!.findViewById<LinearLayout>(R.id.type_box)
            linearLayout1.visibility = View.GONE
        }
    }

    /**
     * Credentials come from getUser() here, while getDataFromServer uses getSavedUser(). On
     * success the input is cleared and updateMessages sends a second request with its own wait
     * dialog.
     */
    private fun sendMessage(message: String) {

        val url =
            gConApp.getSettings().SERVER_URL() + "networking/message"

        val data = JSONObject()
        data.put("user_id", gConApp.getSettings().getUser()!!.id)
        data.put("user_password", gConApp.getSettings().getUser()!!.password)
        data.put("receiver_id", receiverId)
        data.put("text", message)

        val request = JsonObjectRequest(Request.Method.POST, url, data,
            Response.Listener<JSONObject> { response ->
                if (!isAdded) return@Listener
                (context as Networking).hidePleaseWaitDialog()

                Log.e("Response", response.toString())

                val editText = mRootView!!.findViewById<EditText>(R.id.message_text)
                editText.setText("")

                updateMessages()
            },
            Response.ErrorListener { error ->
                if (!isAdded) return@ErrorListener
                (context as Networking).hidePleaseWaitDialog()

                (context as Networking).createToast(getString(R.string.check_internet_connection))
            })

        // The dialog is shown after the request is queued; Volley delivers the callbacks later on
        // the main thread, so the hide always comes after this show.
        gConApp.mInstance.getRequestQueue().add(request)

        (context as Networking).showPleaseWaitDialog()
    }

    public fun updateMessages() {
        val url =
            gConApp.getSettings().SERVER_URL() + "networking/messages"

        val data = JSONObject()
        data.put("user_id", gConApp.getSettings().getUser()!!.id)
        data.put("user_password", gConApp.getSettings().getUser()!!.password)
        data.put("receiver_id", receiverId)

        // With at most one entry (for example, only the participant header after loading an empty
        // thread) 0 is sent. Without this, the header's participant id would be sent as a message
        // id.
        if (messagesList.size > 1) {
            data.put("id", messagesList.last().id)
        } else {
            data.put("id", 0)
        }

        val request = JsonObjectRequest(Request.Method.POST, url, data,
            Response.Listener<JSONObject> { response ->
                if (!isAdded) return@Listener

                val list = ArrayList<String>()

                Log.e("Response", response.toString())

                // When access is false, nothing is cleared and a MESSAGE entry with the
                // connection-error text is appended to the current list.
                if (response.getBoolean("access")) {
                    val messages = response.getJSONArray("messages")

                    for (i in 0 until messages.length()) {
                        val msg = messages.getJSONObject(i)

                        val senderId = msg.getString("id_sender")

                        val message = NetworkingMessage()
                        // A message whose sender is the other participant is INCOME. Every other
                        // sender, in practice the current user, gives OUTCOME.
                        if (senderId == receiverId) {
                            message.type = NetworkingMessage.INCOME
                        } else {
                            message.type = NetworkingMessage.OUTCOME
                        }
                        message.text = msg.getString("text")
                        message.time = msg.getString("time")
                        message.id = msg.getInt("id")

                        messagesList.add(message)
                    }

                } else {
                    val message = NetworkingMessage()
                    message.type = NetworkingMessage.MESSAGE
                    message.text = getString(R.string.check_internet_connection)
                    messagesList.add(message)
                }

                (context as Networking).hidePleaseWaitDialog()

                // The existing adapter is kept. notifyDataSetChanged redraws every row even though
                // only new items were appended.
                val adapter: RecyclerView.Adapter<*> = recycler.adapter as MessagesAdapter
                adapter.notifyDataSetChanged()

                // Guarded so that scrollToPosition is never passed -1 for an empty list.
                if (messagesList.size > 0) {
                    recycler.scrollToPosition(messagesList.size - 1)
                }
            },
            Response.ErrorListener { error ->
                if (!isAdded) return@ErrorListener
                (context as Networking).hidePleaseWaitDialog()

                (context as Networking).createToast(getString(R.string.check_internet_connection))
            })

        gConApp.mInstance.getRequestQueue().add(request)

        (context as Networking).showPleaseWaitDialog()
    }

    /**
     * Performs the full reload: it clears the list, then adds the participant header and all
     * messages, sending no "id" field.
     */
    private fun getDataFromServer() {
        val url =
            gConApp.getSettings().SERVER_URL() + "networking/messages"

        val data = JSONObject()
        data.put("user_id", gConApp.getSettings().getSavedUser()!!.id)
        data.put("user_password", gConApp.getSettings().getSavedUser()!!.password)
        data.put("receiver_id", receiverId)

        val request = JsonObjectRequest(Request.Method.POST, url, data,
            Response.Listener<JSONObject> { response ->
                if (!isAdded) return@Listener

                val list = ArrayList<String>()

                Log.e("Response", response.toString())

                if (response.getBoolean("access")) {

                    // The list is cleared only on access true, so a failed access keeps the old
                    // entries and appends the error entry below them.
                    messagesList.clear()

                    val networking = response.getBoolean("networking")

                    val participant = response.getJSONObject("participant")

                    val partMessage = NetworkingMessage()
                    partMessage.type = NetworkingMessage.PARTICIPANT
                    partMessage.firstname = participant.getString("firstname")
                    partMessage.participation = participant.getString("participation")
                    partMessage.surname = participant.getString("surname")
                    partMessage.company = participant.getString("company")
                    partMessage.country = participant.getString("country")
                    partMessage.id = participant.getInt("id")

                    // The header is always at index 0 after a successful load, which is why
                    // updateMessages treats a list of size 1 as holding no messages.
                    messagesList.add(partMessage)

                    val participantNetworking = participant.getBoolean("networking")

                    // Called before the messages are parsed, and again on every resume, so the box
                    // visibility follows the flags from the latest response.
                    setupButtons(networking, participantNetworking)

                    val messages = response.getJSONArray("messages")

                    for (i in 0 until messages.length()) {
                        val msg = messages.getJSONObject(i)

                        val senderId = msg.getString("id_sender")

                        val message = NetworkingMessage()
                        if (senderId == receiverId) {
                            message.type = NetworkingMessage.INCOME
                        } else {
                            message.type = NetworkingMessage.OUTCOME
                        }
                        message.text = msg.getString("text")
                        message.time = msg.getString("time")
                        message.id = msg.getInt("id")

                        messagesList.add(message)
                    }

                } else {
                    val message = NetworkingMessage()
                    message.type = NetworkingMessage.MESSAGE
                    message.text = getString(R.string.check_internet_connection)
                    messagesList.add(message)
                }

                (context as Networking).hidePleaseWaitDialog()

                // A new adapter over the same list is set on every full load, so the notify call
                // on the next line only repeats what setting the adapter already does.
                recycler.adapter = MessagesAdapter(messagesList, context!!)
                val adapter: RecyclerView.Adapter<*> = recycler.adapter as MessagesAdapter
                adapter.notifyDataSetChanged()

                if (messagesList.size > 0) {
                    recycler.scrollToPosition(messagesList.size - 1)
                }
            },
            Response.ErrorListener { error ->
                if (!isAdded) return@ErrorListener
                (context as Networking).hidePleaseWaitDialog()

                (context as Networking).createToast(getString(R.string.check_internet_connection))
            })

        gConApp.mInstance.getRequestQueue().add(request)

        (context as Networking).showPleaseWaitDialog()
    }

}
