/*
 * Shows a support chat thread in a list and lets the user post to it, using Volley POST requests
 * that carry the saved user's id and password. On the first resume, downloadChat fetches the whole
 * thread behind a progress dialog and then starts a 6-second Handler loop. Each tick of that loop
 * calls downdloadNewMessages with the id of the last shown message, so only newer messages are
 * appended. Sending a message posts it, clears the input and triggers an immediate fetch. The
 * downloading flag, set in onResume and cleared in onStop, gates the loop and reply handling, and
 * start makes the full download run once per activity instance.
 */
package tri.gcon.ihs2020.Activities.SupportChat

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomnavigation.BottomNavigationView


import org.json.JSONObject

import tri.gcon.ihs2020.Activities.Home
import tri.gcon.ihs2020.Activities.Settings
import tri.gcon.ihs2020.Library.EqualSpacingItemDecoration
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.SupportMessage
import tri.gcon.ihs2020.R
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView

class OrganizerChat : UpdateActivity() {

    /**
     * Home clears the fragment back stack, returns to an existing Home with CLEAR_TOP and finishes
     * this screen, clearing needUpdate first as onBackPressed does. Settings opens on top and
     * leaves this screen in the stack. Returning true marks any tapped item as selected.
     */
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                gConApp.needUpdate = false
                val intent = Intent(this, Home::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                startActivity(intent)
                finish()
            }
            R.id.navigation_settings -> {
                val intent = Intent(this, Settings::class.java).apply {
                }
                startActivity(intent)
            }
        }
        true
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organizer_chat)
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        // An adapter over messagesList is set here so getLastItemId can be read before any
        // download; it yields null while the list is empty.
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = SupportAdapter(messagesList, this)
        recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))
        send.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                sendMessage()
            }

        })
    }

    private fun sendMessage(){
        // Empty input sends nothing. On success the keyboard is hidden, the field is cleared and
        // new messages are fetched at once, so the sent text appears without waiting for the next
        // poll. On failure the text stays in the field and a toast is shown.
        if (message_text.text.length > 0 ){
            val url = gConApp.settings.SERVER_URL() + "support/message"
            val jsonBody = JSONObject()
            val savedUser = gConApp.settings.savedUser!!
            jsonBody.put("user_id", savedUser.id)
            jsonBody.put("user_password", savedUser.password)
            jsonBody.put("message", message_text.text.toString())

            val jsonObjReq = JsonObjectRequest(Request.Method.POST,
                url, jsonBody,
                Response.Listener { response ->
                    val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
                    message_text.text.clear()
                    downdloadNewMessages()
                },
                Response.ErrorListener { error ->
                    createToast(getString(R.string.check_internet_connection))
                })
            gConApp.mInstance.requestQueue.add(jsonObjReq)
        }
    }

    /**
     * The first resume does the full download, which starts the timer itself when it ends. Later
     * resumes, such as returning from Settings, only restart the polling loop. downloading must be
     * set before either, since both check it.
     */
    override fun onResume() {
        super.onResume()
        downloading = true
        if (start){
            downloadChat()
            start = false
        } else startTimer()
    }

    /**
     * Clearing downloading stops startTimer from rescheduling and makes downdloadNewMessages skip
     * its request. A runnable already posted still fires once, but then does nothing and posts no
     * successor.
     */
    override fun onStop() {
        super.onStop()
        downloading = false
    }

    lateinit var dialog: Dialog

    /**
     * Shows a non-cancelable, untitled progress overlay whose window is transparent and does not
     * dim the screen. The download callbacks close it through the dialog field.
     */
    private fun createDialog() {
        dialog = Dialog(this)
        dialog.setCancelable(false)
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.progress_bar_update, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.setContentView(view)

        dialog.show()
    }

    var mKeyboardStatus: Boolean = false
    var downloading = true
    var start = true
    /**
     * The same list object is held by every SupportAdapter made here, so appending to it and then
     * setting or notifying an adapter is how new rows appear.
     */
    var messagesList: MutableList<SupportMessage> = mutableListOf()

    fun downdloadNewMessages(){
        if (downloading){
            // last_id is the id of the last listed message, or null when the list is empty, so the
            // server is asked only for what follows it.
            val id = ((recycler.adapter)as SupportAdapter).getLastItemId()

            val url = gConApp.settings.SERVER_URL() + "support/messages"
            val jsonBody = JSONObject()
            val savedUser = gConApp.settings.savedUser!!
            jsonBody.put("user_id", savedUser.id)
            jsonBody.put("user_password", savedUser.password)
            jsonBody.put("last_id", id)

            val jsonObjReq = JsonObjectRequest(Request.Method.POST,
                url, jsonBody,
                Response.Listener { response ->
                    Log.e("Response", response.toString())
                    if (response.getBoolean("access")) {
                        // A reply to a request sent from an older last id is dropped: another
                        // reply has already added these messages, and the next poll asks again.
                        if (downloading && id == (recycler.adapter as SupportAdapter).getLastItemId()) {
                            val jA = response.getJSONArray("messages")

                            for (i in 0 until jA.length()) {
                                val o = jA.getJSONObject(i)

                                // Uses the same mapping as downloadChat: a null id_sender gives
                                // type 1, and any other value gives type 0 plus the sender id and,
                                // if present, the sender timestamp.
                                val message = SupportMessage()
                                message.id = o.getString("id")
                                message.text = o.getString("text")
                                message.time = o.getString("time")

                                if (o.isNull("id_sender")) {
                                    message.type = 1
                                } else {
                                    message.type = 0
                                    message.sender_id = o.getString("id_sender")
                                    if (!o.isNull("sender_timestamp"))
                                        message.timeStamp = o.getString("sender_timestamp")
                                }

                                messagesList.add(message)
                            }

                            // Example: with ids 5 and 6 shown, a reply carrying 7 and 8 appends
                            // both, sets a fresh adapter and scrolls to position 3. An empty reply
                            // leaves the adapter untouched, so idle polls neither rebind nor
                            // scroll.
                            if (jA.length() > 0) {
                                recycler.adapter = SupportAdapter(messagesList, this)
                                (recycler.adapter as SupportAdapter).notifyDataSetChanged()

                                if (messagesList.size > 0)
                                    recycler.scrollToPosition(messagesList.size - 1)
                            }
                        }
                        // Dismissing a dialog that is no longer showing has no effect, so this
                        // runs on every reply that grants access.
                        dialog.dismiss()
                    }
                },
                Response.ErrorListener { error ->
                    if (downloading){
                        dialog.dismiss()
                    }
                })
            gConApp.mInstance.requestQueue.add(jsonObjReq)
        }
    }

    /**
     * Fetches the whole thread by sending no last_id, appends it to messagesList and sets a new
     * adapter with a fall-down layout animation, scrolled to the newest message. On success or
     * error the dialog closes and startTimer begins polling, so the loop starts only after this
     * first load ends.
     */
    private fun downloadChat(){
        createDialog()
        val url = gConApp.settings.SERVER_URL() + "support/messages"
        val jsonBody = JSONObject()
        val savedUser = gConApp.settings.savedUser!!
        jsonBody.put("user_id", savedUser.id)
        jsonBody.put("user_password", savedUser.password)

        val jsonObjReq = JsonObjectRequest(Request.Method.POST,
            url, jsonBody,
            Response.Listener { response ->
                Log.e("Response", response.toString())
                if (response.getBoolean("access")){

                    val jA = response.getJSONArray("messages")
                    for (i in 0 until  jA.length()) {
                        val o = jA.getJSONObject(i)

                        val message = SupportMessage()
                        Log.e("message", "${ o.getString("id")} - ${o.getString("text")}")
                        message.id = o.getString("id")
                        message.text = o.getString("text")
                        message.time = o.getString("time")

                        if (o.isNull("id_sender")){
                            message.type = 1
                        } else{
                            message.type = 0
                            message.sender_id = o.getString("id_sender")
                            if (!o.isNull("sender_timestamp"))
                                message.timeStamp = o.getString("sender_timestamp")
                        }

                        messagesList.add(message)
                    }

                    val animationController =
                        AnimationUtils.loadLayoutAnimation(this, R.anim.layout_animation_fall_down)
                    recycler.layoutAnimation = animationController
                    recycler.adapter = SupportAdapter(messagesList, this)

                    if (messagesList.size > 0)
                        recycler.scrollToPosition(messagesList.size - 1)
                }
                dialog.dismiss()
                startTimer()
            },
            Response.ErrorListener { error ->
                dialog.dismiss()
                startTimer()
            })
        gConApp.mInstance.requestQueue.add(jsonObjReq)
    }

    // Polls for new messages every 6 seconds while the screen is active
    private val timer = android.os.Handler()
    /**
     * Removing pending callbacks first keeps at most one loop queued, even when onResume calls
     * this while a runnable is still waiting. Each run reschedules itself right after queuing its
     * request, so ticks are 6 seconds apart whether or not the previous reply has arrived.
     */
    private fun startTimer(){
        timer.removeCallbacksAndMessages(null)
        if (downloading) {
            timer.postDelayed(object : Runnable {
                override fun run() {
                    downdloadNewMessages()
                    startTimer()
                }

            }, 6000)
        }
    }


    override fun onBackPressed() {
        // needUpdate is cleared before leaving, just as the Home navigation item does.
        gConApp.needUpdate = false
        super.onBackPressed()
    }
}

// The views of the layout that this screen reads by their ids.
private val OrganizerChat.recycler get() = findViewById<RecyclerView>(R.id.recycler)
private val OrganizerChat.send get() = findViewById<View>(R.id.send)
private val OrganizerChat.message_text get() = findViewById<EditText>(R.id.message_text)
