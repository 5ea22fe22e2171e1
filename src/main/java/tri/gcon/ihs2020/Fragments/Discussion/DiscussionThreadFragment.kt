/*
 * Shows one discussion thread of a presentation: the opening post passed in through the fragment
 * arguments, the replies fetched from the server below it, and an input for posting a new reply.
 * onCreate turns the arguments into ids and a main post. onCreateView inflates the layout once and
 * binds repliesList to the adapter. onResume loads the first stored User from Realm and then
 * refreshes the thread. A successful reply post clears the input and triggers the same refresh,
 * and the Realm opened with the fragment is closed in onDestroy.
 */
package tri.gcon.ihs2020.Fragments.Discussion

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm

import org.json.JSONObject

import tri.gcon.ihs2020.Activities.Discussion.DiscussionInfoAdapter
import tri.gcon.ihs2020.Activities.Discussion.RepliesObj
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R

class DiscussionThreadFragment: Fragment() {

    private lateinit var mRootView: View
    private var user: User? = null
    /**
     * Opened when the fragment is constructed and closed in onDestroy, so it must not be queried
     * after that point.
     */
    private val realm = Realm.getDefaultInstance()

    private lateinit var recycler: RecyclerView
    /**
     * The adapter holds this same list instance, so refreshes change it in place and then notify
     * the adapter rather than replacing it.
     */
    val repliesList: MutableList<RepliesObj> = ArrayList()
    private var presentation_id = ""
    private var presentation_name = ""
    private var discussion_id = ""

    /**
     * Always placed first in repliesList on every refresh, with type "main" so the adapter can
     * tell it apart from replies.
     */
    lateinit var main: RepliesObj

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ids fall back to an empty string when missing, but a fragment created without any
        // arguments throws here.
        presentation_id = arguments!!.getString("presentation_id", "")
        presentation_name = arguments!!.getString("presentation_name", "")
        discussion_id = arguments!!.getString("discussion_id", "")

        main = RepliesObj()

        // The text, participant and time keys must all be present, or the non-null assertions
        // throw while the fragment is being created.
        main.text = arguments!!.getString("discussion_text")!!
        main.participantName = arguments!!.getString("discussion_participant")!!
        main.time = arguments!!.getString("discussion_time")!!
        main.type = "main"
    }

    private fun createReply()
    {

        val text = mRootView.findViewById<EditText>(R.id.message_text)

        // Only replies longer than five characters are sent
        if(text.text.length > 5) {


            val uri: String = gConApp.settings.SERVER_URL() + "presentation/discussions/new"


            val jsonBody = JSONObject()

            // user stays null until onResume finds a stored User, and with no user the send does
            // nothing.
            user?.let {

                jsonBody.put("user_id", it.id)
                jsonBody.put("user_password", it.password)
                jsonBody.put("presentation_id", presentation_id)
                jsonBody.put("discussion_id", discussion_id)
                jsonBody.put("text",mRootView.findViewById<EditText>(R.id.message_text).text)


                val jsonRequest = JsonObjectRequest(
                    Request.Method.POST, uri, jsonBody,
                    Response.Listener { response ->

                        mRootView.findViewById<EditText>(R.id.message_text).text.clear()

                        // Reloads the whole thread so the new reply shows up in the list.
                        downloadDiscussionInfo()


                    },
                    Response.ErrorListener {
                        // Stops here once the fragment is detached, because getString needs an
                        // attached fragment.
                        if (!isAdded) return@ErrorListener
                        gConApp.currentActivity.createToast(getString(R.string.check_internet_connection))
                    })

                gConApp.mInstance.requestQueue.add(jsonRequest);

            }
        }
    }

    override fun onResume() {
        super.onResume()
        val userRealm = realm.where(User::class.java)
        // Read again on each resume, and findFirst yields null when no User is stored, which
        // quietly skips both requests.
        user = userRealm.findFirst()

        downloadDiscussionInfo()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is kept across calls, so the layout, adapter and click listener are
        // set up only once even when the view is requested again.
        if(!::mRootView.isInitialized) {
            mRootView = inflater.inflate(R.layout.fragment_discussion_thread, container, false)

            val title = mRootView.findViewById<TextView>(R.id.title)
            title.text = getString(R.string.title_discussion)

            val presentation_target = mRootView.findViewById<TextView>(R.id.presentation_name)

            presentation_target.text = presentation_name

            recycler = mRootView.findViewById(R.id.recycler);

            val adapter = DiscussionInfoAdapter(repliesList, context!!)
            recycler.adapter = adapter

            recycler.layoutManager = LinearLayoutManager(context)

            mRootView.findViewById<ImageView>(R.id.send).setOnClickListener {
                createReply()
            }


        }
        return mRootView
    }


    private fun downloadDiscussionInfo()
    {

        val uri: String = gConApp.settings.SERVER_URL() + "presentation/discussions"


        val jsonBody = JSONObject()

        user?.let {

            jsonBody.put("user_id", it.id)
            jsonBody.put("user_password", it.password)
            jsonBody.put("presentation_id", presentation_id)
            jsonBody.put("discussion_id", discussion_id)

            Log.e("presentation_id", discussion_id)


            val jsonRequest = JsonObjectRequest(
                Request.Method.POST, uri, jsonBody,
                Response.Listener { response ->

                    if(response.getBoolean("access")) {

                        // Clearing first and re-adding main keeps repeated refreshes from stacking
                        // duplicates; for example, three server replies give a list of four
                        // entries with main at index 0.
                        repliesList.clear()
                        repliesList.add(main)

                        val discussions = response.getJSONArray("discussions")

                        // An empty discussions array leaves only the main post in the list.
                        if(discussions.length() > 0)
                        {
                            for (i in 0 until discussions.length())
                            {
                                val obj = discussions.getJSONObject(i)
                                val discussion = RepliesObj()

                                discussion.time = obj.getString("time")
                                discussion.text = obj.getString("text")
                                discussion.participantName = obj.getString("participant")
                                discussion.type = "replies"

                                repliesList.add(discussion)
                            }
                        }

                        recycler.adapter!!.notifyDataSetChanged()
                    }
                },
                Response.ErrorListener {

                })

            gConApp.mInstance.requestQueue.add(jsonRequest);

        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the Realm instance that was opened when the fragment was constructed.
        realm.close()
    }

}
