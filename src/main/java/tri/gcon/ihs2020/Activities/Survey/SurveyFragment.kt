/*
 * Runs a survey one question at a time against the server and shows each question in a
 * RecyclerView. onCreate reads the survey, user and game settings from the arguments. Each
 * onResume posts the credentials to the survey URL. Every successful reply goes through
 * jsonParser, which rewrites the shared question object and optionsList in place and installs a
 * fresh SurveyQuestionAdapter. The next and back buttons post to the same URL and differ only in
 * the body fields. The downloading flag blocks both buttons while one of those two requests is in
 * flight.
 */
package tri.gcon.ihs2020.Activities.Survey

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest

import org.json.JSONArray
import org.json.JSONObject

import tri.gcon.ihs2020.Library.EqualSpacingItemDecoration
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.R

class SurveyFragment : Fragment() {
    /**
     * The inflated hierarchy is cached, so a later onCreateView returns the same views and the
     * setup block runs only once.
     */
    private var mRootView: View? = null
    private var user_id = ""
    private var is_game = false

    /**
     * Overwritten from question.maximum on every parse, and public while the adapter is handed
     * this fragment.
     */
    var maximumAnswers = 0
    private var user_password = ""
    private lateinit var adapter: SurveyQuestionAdapter

    /**
     * One instance for the whole survey: the adapter holds this reference, and jsonParser
     * overwrites its fields instead of creating a new object.
     */
    val question = QuestionObj()
    /**
     * Reset to 0 for each question, then raised once for every option the server reports as
     * already checked.
     */
    var currentAnswersCount = 0
    private var questionsCount = 0
    val optionsList: MutableList<OptionObj> = ArrayList()
    /**
     * Only sendQuestions and goToBack set this; downloadSurveys leaves it untouched.
     */
    var downloading = false
    private var survey_id: String = ""
    private lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the fragment was created without a bundle. Missing strings
        // fall back to empty, and a missing count gives 0.
        survey_id = requireArguments().getString("survey_id", "")
        is_game = requireArguments().getBoolean("is_game", false)
        user_id = requireArguments().getString("user_id", "")
        user_password = requireArguments().getString("user_password", "")
        questionsCount = requireArguments().getInt("count")
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreateView, so recycler and adapter exist before any reply arrives. Every
        // resume reloads the question the server returns, for example after the app comes back
        // from the background.
        downloadSurveys()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (mRootView == null) {
            mRootView = inflater.inflate(
                R.layout.fragment_survey,
                container, false
            )
            recycler = mRootView!!.findViewById(R.id.recycler)
            adapter = SurveyQuestionAdapter(
                question,
                optionsList,
                requireContext(),
                this
            )
            recycler.adapter = adapter
            // Added inside the one-time guard; adding it on each call would stack the spacing.
            recycler.addItemDecoration(
                EqualSpacingItemDecoration(
                    convertDPtoPX(10f)
                )
            )
            recycler.layoutManager = LinearLayoutManager(context)
            mRootView!!.findViewById<ImageView>(R.id.button_next).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(view: View) {
                        if (!downloading) {
                            goToNext()
                        }
                    }
                })
            mRootView!!.findViewById<ImageView>(R.id.button_back).setOnClickListener(object :
                    View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (!downloading) {
                            goToBack()
                        }
                    }
                })
        }
        return mRootView
    }

    /**
     * Posts only the credentials and parses the reply as the current question. The wait dialog is
     * shown after the request is queued and hidden in either callback.
     */
    private fun downloadSurveys() {
        val url: String = gConApp.settings.SERVER_URL() + "survey/" + this.survey_id
        val jsonObject = JSONObject()
        jsonObject.put("user_id", user_id)
        jsonObject.put("user_password", user_password)
        // The round trip through a string builds a separate object, so removing the password
        // affects only the logged copy and not the request body.
        Log.e("survey", JSONObject(jsonObject.toString()).apply { remove("user_password") }.toString())
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            url,
            jsonObject,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    // A reply can arrive after the fragment is detached; without this check
                    // context would be null and the cast would fail.
                    if (!isAdded) return
                    (context as UpdateActivity).hidePleaseWaitDialog()
                    Log.e("Survey-Response", response.toString())
                    jsonParser(response)
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    if (!isAdded) return
                    (context as UpdateActivity).hidePleaseWaitDialog()
                    (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
                }
            }
        )
        // Volley delivers callbacks on the main thread, which this method is running on, so the
        // show below always happens before any hide.
        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        (context as UpdateActivity).showPleaseWaitDialog()


    }

    /**
     * The label reads question.order and questionsCount, e.g. order 3 of 10 gives "3/10". The back
     * button is hidden on question 1, and in game mode it is hidden on every question.
     */
    private fun setupOrder(order: Int) {
        mRootView!!.findViewById<TextView>(R.id.question_count).text =
            question.order.toString() + "/" + questionsCount
        if (order == 1) {
            view!!.findViewById<ImageView>(R.id.button_back).visibility = View.GONE
        } else {
            if (!is_game) {
                view!!.findViewById<ImageView>(R.id.button_back).visibility = View.VISIBLE
            } else {
                view!!.findViewById<ImageView>(R.id.button_back).visibility = View.GONE
            }

        }
    }

    /**
     * applyDimension scales by display density, and toInt truncates: 10dp at density 2.0 gives
     * 20px, and at 1.5 gives 15px.
     */
    fun convertDPtoPX(dip: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.displayMetrics)
            .toInt()
    }

    /**
     * Answers come from the adapter installed by the last parse. A required question with none
     * shows a toast and sends nothing. An optional one is sent even with an empty array.
     */
    private fun goToNext() {
        val array = adapter.getAnswers()
        if (question.required) {
            if (array.length() > 0) {
                sendQuestions(array)
            } else {
                (context as UpdateActivity).createToast(getString(R.string.answers_required))
            }
        } else {
            sendQuestions(array)
        }

    }

    private fun jsonParser(mainObject: JSONObject) {
        // When access is false, the reply is treated as a failure: a toast, then the home screen
        // after two seconds.
        val access: Boolean = mainObject.getBoolean("access")
        if (access) {
            optionsList.clear()
            currentAnswersCount = 0
            val questionObject: JSONObject = mainObject.getJSONObject("question")
            question.id = questionObject.getString("id")
            question.required = questionObject.getBoolean("required")
            question.image = questionObject.getBoolean("image")
            // has_next is read from the top-level object, not from the question, and its negation
            // marks the final question.
            question.last = !mainObject.getBoolean("has_next")
            question.type = questionObject.getString("type")
            question.description = questionObject.getString("info")
            question.name = questionObject.getString("question")
            // On the final question the next button shows the done icon, since pressing it ends
            // the survey instead of loading another question.
            if (question.last) {
                mRootView!!.findViewById<ImageView>(R.id.button_next)
                    .setImageDrawable(requireContext().getDrawable(R.drawable.iconsurveydone))
            } else {
                mRootView!!.findViewById<ImageView>(R.id.button_next)
                    .setImageDrawable(requireContext().getDrawable(R.drawable.iconsurveynext))
            }
            question.maximum = questionObject.getInt("maximum")
            question.order = questionObject.getInt("order")
            this.maximumAnswers = question.maximum
            setupOrder(question.order)
            // Only "options" and "text" fill optionsList; any other type leaves it empty after the
            // clear above.
            if (question.type == "options") {
                val array: JSONArray = questionObject.getJSONArray("options")
                if (array.length() > 0) {
                    for (i in 0 until array.length()) {
                        val optionObject: JSONObject = array.getJSONObject(i)
                        val optionObj: OptionObj = OptionObj()
                        optionObj.name = optionObject.getString("text")
                        optionObj.id = optionObject.getString("id")
                        optionObj.checked = optionObject.getBoolean("checked")
                        optionObj.type = "option"
                        if (optionObj.checked) {
                            // With three options of which two arrive checked, the count ends at 2.
                            currentAnswersCount++
                        }
                        optionsList.add(optionObj)
                    }
                }
            } else if (question.type == "text") {
                // A text question becomes a single input row whose name carries the earlier
                // answer.
                val optionObj: OptionObj = OptionObj()
                optionObj.type = "input"
                // isNull is true both for a missing key and for JSON null, so either case starts
                // the field empty.
                if (questionObject.isNull("answer")) {
                    optionObj.name = ""
                } else {
                    optionObj.name = questionObject.getString("answer")
                }
                optionsList.add(optionObj)
            }
            // A new adapter replaces the old one on every parse, so anything entered but not sent
            // is dropped.
            adapter =
                SurveyQuestionAdapter(question, optionsList, requireContext(), this)
            recycler.adapter = adapter
        } else {
            (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
            // The two-second delay lets the toast be read before leaving. The check inside covers
            // a fragment that was detached in the meantime.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    if (!isAdded) return
                    (context as UpdateActivity).goToHome()
                }
            }, 2000)
        }


    }

    /**
     * Sends the current question's id with the chosen answers. The reply is the next question
     * unless the question just answered was the last one.
     */
    private fun sendQuestions(array: JSONArray) {
        downloading = true
        val url: String = gConApp.settings.SERVER_URL() + "survey/" + this.survey_id
        val jsonObject = JSONObject()
        jsonObject.put("user_id", user_id)
        jsonObject.put("user_password", user_password)
        jsonObject.put("question_id", question.id)
        jsonObject.put("answers", array)
        Log.e("survey", JSONObject(jsonObject.toString()).apply { remove("user_password") }.toString())
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            url,
            jsonObject,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    if (!isAdded) return
                    downloading = false
                    (context as UpdateActivity).hidePleaseWaitDialog()
                    Log.e("Survey-Response", response.toString())
                    // question.last still describes the question just answered, because jsonParser
                    // has not run for this reply yet.
                    if (question.last) {
                        (context as SurveyActivity).onBackPressed()
                    } else {
                        jsonParser(response)
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    if (!isAdded) return
                    downloading = false
                    (context as UpdateActivity).hidePleaseWaitDialog()
                    (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
                }
            }
        )
        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        (context as UpdateActivity).showPleaseWaitDialog()

    }

    /**
     * Posts the current question id without answers and parses the reply as the question to show.
     * Answers on screen are not submitted.
     */
    private fun goToBack() {
        downloading = true
        val url: String = gConApp.settings.SERVER_URL() + "survey/" + this.survey_id
        val jsonObject = JSONObject()
        jsonObject.put("user_id", user_id)
        jsonObject.put("user_password", user_password)
        jsonObject.put("question_id", question.id)
        Log.e("survey", JSONObject(jsonObject.toString()).apply { remove("user_password") }.toString())
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST,
            url,
            jsonObject,
            object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    if (!isAdded) return
                    // Cleared before the parse, so the buttons work again once the returned
                    // question is shown.
                    downloading = false
                    (context as UpdateActivity).hidePleaseWaitDialog()
                    Log.e("Survey-Response", response.toString())
                    jsonParser(response)
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    if (!isAdded) return
                    downloading = false
                    (context as UpdateActivity).hidePleaseWaitDialog()
                    (context as UpdateActivity).createToast(getString(R.string.check_internet_connection))
                }
            }
        )
        gConApp.mInstance.requestQueue.add(jsonObjectRequest)
        (context as UpdateActivity).showPleaseWaitDialog()

    }

}
