/*
 * Loads the current user's surveys from the server each time the screen resumes and shows them
 * through SurveyListAdapter. onResume reads the first stored User from Realm, then after a 300 ms
 * delay runs downloadSurveys. downloadSurveys POSTs the user's id and password through the app's
 * Volley queue. The callbacks rewrite surveysList in place, which the adapter holds by reference,
 * and then call notifyDataSetChanged. When there are no surveys, access is refused, the request
 * fails or no user is stored, a single "empty" or "error" placeholder item replaces the list. The
 * host activity must be a SurveyActivity for the casts and the wait dialog to work.
 */
package tri.gcon.ihs2020.Activities.Survey

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import org.json.JSONObject

import tri.gcon.ihs2020.Library.EqualSpacingItemDecoration
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R

class SurveyListFragment : Fragment() {

    /**
     * The cached view lets onCreateView return the same hierarchy, so the adapter and decoration
     * are set up only once.
     */
    private var mRootView: View? = null
    private lateinit var recycler: RecyclerView
    private var user: User? = null
    /**
     * Opened when the fragment is constructed and closed in onDestroy.
     */
    private val realm = Realm.getDefaultInstance()
    /**
     * Passed to the adapter by reference, so every update clears and refills this list instead of
     * replacing it.
     */
    val surveysList: MutableList<SurveyListObj> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The list reloads on every resume, so coming back from another screen refreshes it.
     */
    override fun onResume() {
        super.onResume()
        user = realm.where(User::class.java).findFirst()
        Handler().postDelayed({
            // The fragment may detach during the delay, and downloadSurveys needs activity,
            // resources and recycler.
            if (!isAdded) return@postDelayed
            downloadSurveys()
        }, 300)
    }

    override fun onDestroy() {
        realm.close()
        super.onDestroy()
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_survey_list, container, false)

            recycler = mRootView!!.findViewById(R.id.recycler)

            // context!! holds here because onCreateView runs only while the fragment is attached.
            val adapter = SurveyListAdapter(surveysList, context!!)
            recycler.adapter = adapter

            // Example: 10 dp at density 2.0 gives 20 px between items.
            val spacingInPixels = convertDPtoPX(10.0f)
            recycler.addItemDecoration(EqualSpacingItemDecoration(spacingInPixels))
            recycler.layoutManager = LinearLayoutManager(context)
        }

        return mRootView
    }

    /**
     * The network branch shows the wait dialog after queuing the request, and both callbacks hide
     * it. The no-user branch goes straight to the error row.
     */
    private fun downloadSurveys() {
        if (user != null) {
            val url = gConApp.settings.SERVER_URL() + "survey"
            val params = JSONObject()
            params.put("user_id", user!!.id)
            params.put("user_password", user!!.password)

            // The Volley callbacks can arrive after the fragment detached, so each one returns
            // early in that case.
            val request = JsonObjectRequest(Request.Method.POST, url, params, Response.Listener { response ->
                if (!isAdded) return@Listener

                (activity as SurveyActivity).hidePleaseWaitDialog()
                Log.e("Survey-Response", response.toString())

                // A top-level "access" of false is shown as a connection error, the same as a
                // network failure.
                if (response.getBoolean("access")) {
                    // The list is cleared first, so a reload does not append duplicates to the
                    // previous results.
                    surveysList.clear()
                    val array = response.getJSONArray("surveys")
                    if (array.length() > 0) {
                        for (i in 0 until array.length()) {
                            val item = array.getJSONObject(i)
                            val newSurvey = SurveyListObj()
                            newSurvey.anonymous = item.getBoolean("anonymous")
                            newSurvey.id = item.getString("id")
                            newSurvey.isGame = item.getBoolean("is_game")
                            newSurvey.name = item.getString("name")
                            newSurvey.time = item.getString("time_to")
                            // A per-survey "access" of true means it can still be answered
                            // ("default"); false shows it as completed ("success").
                            if (item.getBoolean("access")) {
                                newSurvey.type = "default"
                            }
                            else {
                                newSurvey.type = "success"
                            }
                            newSurvey.optionsCount = item.getInt("questions_count")
                            surveysList.add(newSurvey)
                        }
                        // The adapter is notified once after the whole array is parsed.
                        recycler.adapter!!.notifyDataSetChanged()
                    }
                    else {
                        // An empty array becomes a single "empty" placeholder, which the adapter
                        // shows as the survey_empty text.
                        val item = SurveyListObj()
                        item.type = "empty"
                        surveysList.clear()
                        surveysList.add(item)
                        recycler.adapter!!.notifyDataSetChanged()
                    }
                } else {
                    (activity as UpdateActivity).createToast(getString(R.string.check_internet_connection))
                    surveysList.clear()
                    val item = SurveyListObj()
                    item.type = "error"
                    // name is set, but the adapter's initError shows its own fixed string instead.
                    item.name = getString(R.string.check_internet_connection)
                    surveysList.add(item)
                    recycler.adapter!!.notifyDataSetChanged()
                }
            }, Response.ErrorListener { volleyError ->
                if (!isAdded) return@ErrorListener
                (activity as UpdateActivity).hidePleaseWaitDialog()
                (activity as UpdateActivity).createToast(getString(R.string.check_internet_connection))
                // Request failure follows the same path as a refused response: toast, then a
                // single error row.
                surveysList.clear()
                val item = SurveyListObj()
                item.type = "error"
                item.name = getString(R.string.check_internet_connection)
                surveysList.add(item)
                recycler.adapter!!.notifyDataSetChanged()
            })

            // The response callback hides the dialog shown just below, so both calls are needed.
            gConApp.mInstance.requestQueue.add(request)
            (activity as UpdateActivity).showPleaseWaitDialog()
        }
        else {
            (activity as UpdateActivity).createToast(getString(R.string.check_internet_connection))
            surveysList.clear()
            val item = SurveyListObj()
            item.type = "error"
            item.name = getString(R.string.check_internet_connection)
            surveysList.add(item)
            recycler.adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * toInt truncates; for example, 10 dp at density 2.625 gives 26.25, which becomes 26 px.
     */
    fun convertDPtoPX(dip: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.displayMetrics).toInt()
    }

}
