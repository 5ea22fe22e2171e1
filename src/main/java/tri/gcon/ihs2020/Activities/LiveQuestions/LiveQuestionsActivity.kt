/*
 * Shows the questions asked during one presentation and lets the user post new ones, polling the
 * server while the screen is visible. onCreate reads the presentation id and name from the
 * launching intent and the stored User from Realm, then binds questionsList to the adapter. The
 * list is shared by reference, so every rebuild of it is followed by a notify call. onResume
 * downloads at once and starts a 30-second loop that onPause stops through the updating flag. Each
 * download replaces the list with questions, a single empty row or a single error row, and opens
 * or locks the input by the server's playing flag; a successful post triggers another download.
 */
package tri.gcon.ihs2020.Activities.LiveQuestions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomnavigation.BottomNavigationView

import io.realm.kotlin.where


import org.json.JSONObject

import tri.gcon.ihs2020.Activities.Home
import tri.gcon.ihs2020.Activities.Settings
import tri.gcon.ihs2020.Library.EqualSpacingItemDecoration
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class LiveQuestionsActivity : UpdateActivity() {

    /**
     * Returns true for every item so the tapped tab is shown as selected; the home tab clears the
     * fragment back stack and any activities above Home, then finishes this screen.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_settings -> {
                    val intent = Intent(this@LiveQuestionsActivity, Settings::class.java)
                    startActivity(intent)
                }
                R.id.navigation_home -> {
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    gConApp.needUpdate = false
                    val intent = Intent(this@LiveQuestionsActivity, Home::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }
            }
            return true
        }

    }
    lateinit var adapter : LiveQuestionsAdapter
    var user : User? = null
    /**
     * Holds either question rows or exactly one placeholder row of type "empty" or "error".
     */
    val questionsList: MutableList<LiveObj> = ArrayList()
    /**
     * The numeric extra is kept as text and sent that way in every request; an extra of 42 gives
     * "42", and a missing extra gives "0".
     */
    private lateinit var presentation_id : String
    var updating = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_questions)
        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        adapter = LiveQuestionsAdapter(questionsList, this)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))

        // The first stored User, or null, in which case no request is sent and the error row is
        // shown instead.
        user = db.where<User>().findFirst()
        presentation_id = intent.getIntExtra("presentation_id", 0).toString()
        val presentationName = intent.getStringExtra("presentation_name")
        presentation_name.text = presentationName
        send.setOnClickListener {
            sendMessage()
        }

    }

    override fun onResume() {
        super.onResume()
        downloadQuestions()
        // updating must be true before startUpdating runs, or the first delayed callback would
        // stop the loop at once.
        updating = true
        startUpdating()
    }

    override fun onPause() {
        super.onPause()
        // A callback already posted still runs once, but it sees false and neither downloads nor
        // reschedules.
        updating = false
    }

    // Reloads the questions every 30 seconds while the screen is in the foreground
    private fun startUpdating(){
        // Each run posts exactly one next run, so polling is a chain: resuming at 0 s polls at 30
        // s, 60 s and so on until paused.
        Handler().postDelayed({
            if (updating){
                downloadQuestions()
                startUpdating()
            }
        }, 30000)
    }

    /**
     * Sends the user's credentials and the presentation id; the reply alone decides the whole
     * content of the list.
     */
    private fun downloadQuestions(){
        val url = gConApp.settings.SERVER_URL()+ "presentation/questions"
        val params = JSONObject()
        if (user != null) {
            params.put("user_id", user!!.id)
            params.put("user_password", user!!.password)
            params.put("presentation_id", presentation_id)
            val request = JsonObjectRequest(Request.Method.POST, url, params, Response.Listener<JSONObject> { response ->
                Log.e("Live-Questions-Response", response.toString())
                if (response.getBoolean("access")) {
                    // Cleared before rebuilding so each poll replaces the rows rather than
                    // appending to them.
                    questionsList.clear()
                    val questionsArray = response.getJSONArray("questions")
                    // Applied on every successful poll, so the input opens or locks as the
                    // presentation starts or ends.
                    setPlaying(response.getBoolean("playing"))
                    if (questionsArray.length() > 0) {
                        for (i in 0 until questionsArray.length()) {
                            val questionObject = questionsArray.getJSONObject(i)
                            val obj = LiveObj()
                            obj.time = questionObject.getString("time")
                            obj.text = questionObject.getString("text")
                            obj.participantName = questionObject.getString("participant")
                            obj.type = "question"
                            questionsList.add(obj)
                        }
                        recycler.adapter!!.notifyDataSetChanged()
                    } else {
                        // An empty array gives one "empty" placeholder row rather than a blank
                        // list.
                        setupEmpty()
                    }
                }
                else{
                    // A refusal for these credentials is shown with the same error row as a
                    // network failure.
                    setupError()
                }
            }, Response.ErrorListener {
                setupError()
            })

            gConApp.mInstance.requestQueue.add(request)
        } else {
            createToast(getString(R.string.check_internet_connection))
            setupError()
        }

    }

    /**
     * Rejects texts under 5 characters, e.g. "Why?" (4) only shows a hint toast while "Why??" (5)
     * is posted; on success the keyboard hides, the field clears and the list reloads so the new
     * question appears.
     */
    private fun sendMessage(){
        val text = message_text.text
        if (text.length < 5){
            createToast(getString(R.string.type_your_question))
        }
        else {
            val url = gConApp.settings.SERVER_URL()+ "presentation/questions/new"
            val params = JSONObject()
            if (user != null) {
                params.put("user_id", user!!.id)
                params.put("user_password", user!!.password)
                params.put("presentation_id", presentation_id)
                params.put("text", text)
                val request = JsonObjectRequest(Request.Method.POST, url, params, Response.Listener<JSONObject> { response ->
                    hideKeyboard1(message_text)
                    message_text.text.clear()
                    downloadQuestions()
                }, Response.ErrorListener {
                    createToast(getString(R.string.check_internet_connection))
                })
                gConApp.mInstance.requestQueue.add(request)
            } else {
                createToast(getString(R.string.check_internet_connection))
                setupError()
            }
        }

    }

    private fun setPlaying(playing : Boolean){
        if (playing){
            // Removes the toast listener set while offline, so a tap on the field just edits it
            // again.
            message_text.setOnClickListener(null)
            message_text.isFocusable = true
            send.isEnabled = true
            message_text.setHint(R.string.type_your_question)
        }
        else
        {
            // The field cannot take focus while offline, so the click listener below is the only
            // feedback a tap gives.
            message_text.isFocusable = false
            message_text.setHint(R.string.toast_live_questions_offline)
            message_text.setOnClickListener {
                createToast(getString(R.string.toast_live_questions_offline))
            }
            send.isEnabled = false
        }

    }

    /**
     * Replaces all rows with one row of type "error", which the adapter draws with its placeholder
     * layout.
     */
    private fun setupError() {
        questionsList.clear()
        val obj = LiveObj()
        obj.type = "error"
        questionsList.add(obj)
        adapter.notifyDataSetChanged()
    }

    private fun hideKeyboard1(v: View) {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Works like setupError but with type "empty", which the adapter shows with the no-questions
     * text.
     */
    private fun setupEmpty() {
        questionsList.clear()
        val obj = LiveObj()
        obj.type = "empty"
        questionsList.add(obj)
        adapter.notifyDataSetChanged()
    }

    override fun onBackPressed() {
        // Clears gConApp.needUpdate before the default back handling, as the home tab does before
        // opening Home.
        gConApp.needUpdate = false
        super.onBackPressed()
    }
}

// The views of the layout that this screen reads by their ids.
private val LiveQuestionsActivity.recycler get() = findViewById<RecyclerView>(R.id.recycler)
private val LiveQuestionsActivity.presentation_name get() = findViewById<TextView>(R.id.presentation_name)
private val LiveQuestionsActivity.send get() = findViewById<View>(R.id.send)
private val LiveQuestionsActivity.message_text get() = findViewById<EditText>(R.id.message_text)
