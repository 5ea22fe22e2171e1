/*
 * Shows the discussion threads of one presentation and lets the signed-in user start a new one.
 * onCreate reads the presentation id and name from the arguments, onCreateView builds the view
 * once, and onResume loads the stored User and then fetches the list. Both the fetch and the post
 * are Volley POST requests that carry the user's id and password. The discussionsList field is the
 * adapter's own backing list, so each successful fetch refills it in place and notifies the
 * adapter. A successful post triggers a fresh fetch.
 */
package tri.gcon.ihs2020.Fragments.Discussion

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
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

import tri.gcon.ihs2020.Activities.Discussion.DiscussionAdapter
import tri.gcon.ihs2020.Activities.Discussion.DiscussionObj
import tri.gcon.ihs2020.Library.EqualSpacingItemDecoration
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R

class DiscussionsFragment : Fragment()
{
    /**
     * Assigned only on the first onCreateView; the fetch callback reads it, so a fetch should not
     * complete before the view exists.
     */
    private lateinit var recycler: RecyclerView

    /**
     * Holds the inflated root so later onCreateView calls return the same view and keep the
     * recycler setup.
     */
    private var mRootView:View? = null
    /**
     * Reloaded on each resume; while it is null, neither fetching nor posting sends anything.
     */
    private var user:User?=null
    /**
     * Opened when the fragment is constructed and closed in onDestroy.
     */
    private val realm = Realm.getDefaultInstance()

    private var presentation_id = ""
    private var presentation_name = ""

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        // arguments!! throws if the fragment was created without a bundle; a missing key just
        // yields an empty string.
        presentation_id = arguments!!.getString("presentation_id","")
        presentation_name = arguments!!.getString("presentation_name","")
    }

    override fun onResume()
    {
        super.onResume()
        user = realm.where(User::class.java).findFirst()
        // Runs on every resume, so the list is refreshed each time the fragment returns to the
        // foreground.
        downloadQuestions()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated once and reused when the fragment is shown again
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_discussions, container, false)

            mRootView!!.findViewById<TextView>(R.id.title).text = getString(R.string.title_discussion)
            mRootView!!.findViewById<TextView>(R.id.presentation_name).text = presentation_name
            recycler = mRootView!!.findViewById(R.id.recycler)
            // The adapter receives discussionsList itself, so later clear and add calls become
            // visible after notifyDataSetChanged.
            val adapter = DiscussionAdapter(discussionsList, context!!)
            recycler.adapter = adapter
            // For example, on a screen with density 2.0, 10dp becomes 20 px of spacing between
            // items.
            val spacingInPixels = convertDPtoPX(10f)
            recycler.addItemDecoration(EqualSpacingItemDecoration(spacingInPixels));
            recycler.layoutManager = LinearLayoutManager(context)

            mRootView!!.findViewById<ImageView>(R.id.send).setOnClickListener {
                createNewDiscussion()
            }
        }

        return mRootView
    }

    private fun createNewDiscussion()
    {
        // Messages of five characters or fewer are ignored without any feedback.
        if(mRootView!!.findViewById<EditText>(R.id.message_text).text.length>5)
        {
            val serverEndPoint = gConApp.settings.SERVER_URL() + "presentation/discussions/new"
            val request_body = JSONObject()
            if (user != null) {
                request_body.put("user_id", user!!.id)
                request_body.put("user_password", user!!.password)

                request_body.put("presentation_id", presentation_id)
                request_body.put("text", mRootView!!.findViewById<EditText>(R.id.message_text).text)

                val jsObjRequest = JsonObjectRequest(
                    Request.Method.POST,
                    serverEndPoint,
                    request_body, Response.Listener { response ->
                        Log.e("New-Discussion-Response", response.toString())
                        // The response body is only logged; clearing the input and fetching again
                        // is how the new discussion appears.
                        mRootView!!.findViewById<EditText>(R.id.message_text).text.clear()
                        downloadQuestions()

                    }, Response.ErrorListener {
                        // If the fragment is detached, no toast is shown, since getString needs an
                        // attached context.
                        if (!isAdded) return@ErrorListener
                        gConApp.currentActivity.createToast(getString(R.string.check_internet_connection))
                    })
                gConApp.mInstance.requestQueue.add(jsObjRequest)
            }
        }
    }

    /**
     * applyDimension scales by the display density and toInt truncates, so 10dp at density 2.625
     * gives 26.25 and then 26.
     */
    fun convertDPtoPX(dip: Float): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            resources.displayMetrics
        )
            .toInt()
    }


    /**
     * Shared with the adapter, so it is mutated in place and never reassigned.
     */
    val discussionsList = mutableListOf<DiscussionObj>()
    private fun downloadQuestions()
    {
        val serverEndPoint = gConApp.settings.SERVER_URL() + "presentation/discussions"
        val request_body = JSONObject()
        if (user != null) {
            request_body.put("user_id", user!!.id)
            request_body.put("user_password", user!!.password)

            request_body.put("presentation_id", presentation_id)
            Log.e("presentation_id",presentation_id)

            val jsObjRequest = JsonObjectRequest(
                Request.Method.POST,
                serverEndPoint,
                request_body, Response.Listener { response ->
                    Log.e("Discussion-Response", response.toString())
                    val access = response.getBoolean("access")
                    // When access is false, the current list is kept unchanged.
                    if (access) {
                        discussionsList.clear()
                        val discussions = response.getJSONArray("discussions")
                        if (discussions.length() > 0) {
                            // Each entry becomes one DiscussionObj. Every field is read as a
                            // string, and type is always set to "discussion".
                            for (p in 0..discussions.length() - 1) {
                                val obj = discussions.getJSONObject(p)
                                val discussionObj = DiscussionObj().also {
                                    it.time = obj.getString("time")
                                    it.text = obj.getString("text")
                                    it.participantName = obj.getString("participant")
                                    it.count = obj.getString("replies")
                                    it.type = "discussion"
                                    it.id = obj.getString("id")
                                }
                                discussionsList.add(discussionObj)
                            }
                        }
                        // Runs even when the array is empty, so an emptied list is redrawn as
                        // empty.
                        recycler.adapter!!.notifyDataSetChanged()
                    }

                }, Response.ErrorListener { })
            gConApp.mInstance.requestQueue.add(jsObjRequest)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the Realm instance opened at construction; no Realm query should run after
        // this.
        realm.close()
    }

}
