/*
 * Shows the signed-in user's personal conference programme for one day, keeping a local Realm copy
 * in step with the server. On resume the fragment downloads the personal entries if it has never
 * fetched them, or if settings record a change newer than the last download. It then replaces
 * every stored Personal row with the downloaded ones and filters the rows by day. The day filter
 * (preChangDay) runs after each download attempt, when the user picks a day in the dialog, and
 * when settings report a filter date newer than the last refresh. One Realm instance, opened with
 * the fragment, serves all these steps and is closed in onDestroy.
 */
package tri.gcon.ihs2020.Fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import org.json.JSONObject

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Fragments.Adapters.PersonalAdapter
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Day
import tri.gcon.ihs2020.Objects.Personal
import tri.gcon.ihs2020.Objects.Poster
import tri.gcon.ihs2020.Objects.Presentation
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.Objects.Topic
import tri.gcon.ihs2020.R

class PersonalProgramme : Fragment() {

    /**
     * The inflated layout is cached, so later onCreateView calls return the same view and skip the
     * setup below.
     */
    private var mRootView: View? = null
    lateinit var recycler: RecyclerView
    private lateinit var personal_list: RealmResults<Personal>
    private lateinit var dialog: Dialog
    lateinit var days: List<Day>
    /**
     * Set only when the server grants access; while it is null, onResume downloads again.
     */
    private var personalLastDownload: Date? = null
    /**
     * Time of the last day filter, compared in onResume against settings.filterDate to decide
     * whether to refilter.
     */
    private var last_update: Date? = null
    private val db = Realm.getDefaultInstance()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        if (mRootView == null) {
            // Inflate the layout for this fragment
            mRootView = inflater.inflate(R.layout.fragment_personal_programme, container, false)
            // Sorted ascending, so days[0] is the earliest day, used whenever no day has been
            // saved.
            days = db.where(Day::class.java).sort("date", Sort.ASCENDING).findAll()
            recycler = mRootView?.findViewById(R.id.recycler)!!
            recycler.layoutManager = LinearLayoutManager(context)
            // Starts with a null list; preChangDay later swaps in an adapter holding the real
            // entries.
            recycler.adapter = PersonalAdapter(null, activity, false)

            mRootView!!.findViewById<ImageView>(R.id.select_day).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v:View?){
                    createDialog()
                }
            })
            // With only one day there is nothing to choose, so the picker icon is hidden.
            if(days.size == 1){
                mRootView!!.findViewById<ImageView>(R.id.select_day).visibility = View.GONE
            }
        }
        return mRootView
    }

    private fun createLoadingDialog() {
        // Kept in a field so the network callbacks can dismiss it; it is not cancelable, so the
        // user waits for the request to finish.
        dialog = Dialog(context!!)
        dialog.setCancelable(false)
        val inflater = LayoutInflater.from(context)
        val dialogView = inflater.inflate(R.layout.progress_bar_update, null)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.setContentView(dialogView)
        dialog.show()
    }

    private fun downloadPersonal() {
        createLoadingDialog()
        try {
            val url = gConApp.settings.SERVER_URL() + "personal"
            val params = JSONObject()
            val user = gConApp.settings.savedUser
            // Without a saved user no request is sent, and the rows already stored are filtered
            // directly.
            if (user != null) {
                params.put("user_id", user.id)
                params.put("user_password", user.password)
                val jsonObjReq = JsonObjectRequest(Request.Method.POST, url, params,
                    com.android.volley.Response.Listener { response ->
                        if (!isAdded) return@Listener
                        Log.e("Response", response.toString())
                        // When access is refused, nothing is stored, but the day filter below
                        // still runs on the existing rows.
                        if (response.getBoolean("access")) {
                            personalLastDownload = Date()
                            val resp = response.getJSONArray("personal")

                            // The downloaded list replaces the stored one, so items removed elsewhere go too.
                            db.beginTransaction()
                            db.where(Personal::class.java).findAll().deleteAllFromRealm()
                            db.commitTransaction()
                            // An empty array leaves the table empty after the delete above.
                            if (resp.length() > 0) {
                                db.beginTransaction()
                                for (i in 0 until resp.length()) {
                                    val personal = Personal()
                                    // The id is the array index, so each download numbers entries
                                    // 0..n-1 (the third entry gets id 2); the old rows are already
                                    // deleted, so insertOrUpdate cannot merge with them.
                                    personal.id = i

                                    val c = resp.getJSONObject(i)
                                    // Only the first non-null link is set, checked in the order
                                    // poster, presentation, session, topic. findFirst gives null
                                    // when the referenced object is not stored locally, and an
                                    // entry with no link is skipped by the day filter.
                                    if (!c.isNull("id_poster"))
                                        personal.poster = db.where(Poster::class.java)
                                            .equalTo("id", c.getInt("id_poster")).findFirst()
                                    else if (!c.isNull("id_presentation"))
                                        personal.presentation = db.where(Presentation::class.java)
                                            .equalTo("id", c.getInt("id_presentation")).findFirst()
                                    else if (!c.isNull("id_session"))
                                        personal.session = db.where(Session::class.java)
                                            .equalTo("id", c.getInt("id_session")).findFirst()
                                    else if (!c.isNull("id_topic"))
                                        personal.topic = db.where(Topic::class.java)
                                            .equalTo("id", c.getInt("id_topic")).findFirst()

                                    db.insertOrUpdate(personal)
                                }
                                db.commitTransaction()
                            }

                            dialog.dismiss()
                        }
                        dialog.dismiss()
                        // The filter runs whether or not access was granted, using the saved day
                        // or else the earliest one.
                        preChangDay(gConApp.settings.savedDay ?: days[0])
                    }, Response.ErrorListener {
                        // A response can arrive after the fragment is detached, and preChangDay
                        // needs its view, so it stops here.
                        if (!isAdded) return@ErrorListener
                        dialog.dismiss()
                        preChangDay(gConApp.settings.savedDay ?: days[0])


                    })
                // Volley delivers both listeners on the main thread, which lets them use this
                // fragment's Realm instance.
                gConApp.mInstance.requestQueue.add(jsonObjReq)
            } else {
                dialog.dismiss()
                preChangDay(gConApp.settings.savedDay ?: days[0])
            }
        } catch (e: Exception) {
            // If an exception is thrown, only the loading dialog is closed and the list keeps its
            // current contents.
            dialog.dismiss()
        }
    }


    private fun createDialog() {
        // This local dialog shadows the loading-dialog field, so dismissing it leaves the loading
        // dialog alone.
        val dialog = Dialog(this.getActivity()!!)
        val inflater = LayoutInflater.from(this.getActivity())
        val dialogView = inflater.inflate(R.layout.dialog_select_day, null)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setContentView(dialogView)




        dialogView.findViewById<TextView>(R.id.close_dialog).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        dialog.setOnCancelListener(object : DialogInterface.OnCancelListener{
            override fun onCancel(di: DialogInterface?) {
                dialog.dismiss()
            }
        })

        // Adds one row per day, and hides the separator on the last row.
        for (x in 0 until days.count()){
            val textView = LayoutInflater.from(context).inflate(R.layout.day_select_textview, null)
            textView.findViewById<TextView>(R.id.day_text).text = days[x].toString()
            if(x == days.size - 1){
                textView.findViewById<View>(R.id.separator1).visibility = View.GONE
            }
            textView.findViewById<TextView>(R.id.day_text).setOnClickListener(object : View.OnClickListener{
                override fun onClick(v: View?) {
                    // The choice is also saved, so later downloads and resumes return to this day
                    // instead of days[0].
                    preChangDay(days[x])
                    gConApp.settings.savedDay = days[x]
                    dialog.dismiss()
                }
            })
            dialogView.findViewById<LinearLayout>(R.id.day_box).addView(textView)
        }

        dialog.show()
    }

    private fun preChangDay(day : Day) {

        // Stamped before filtering, so onResume refilters only when settings.filterDate is newer
        // than this run.
        last_update = Date()

        getView()!!.findViewById<TextView>(R.id.daySelect).text = day.toString()

        // The query runs asynchronously. The listener fires once the results load and then removes
        // itself, so later database changes do not refilter.
        val results = db.where(Personal::class.java).findAllAsync()
        val array = arrayListOf<Int>()
        results.addChangeListener(object : RealmChangeListener<RealmResults<Personal>> {
            override fun onChange(it: RealmResults<Personal>) {
                results.removeAllChangeListeners()

                // An entry's day comes from its presentation's session, its poster's topic, or its
                // own session or topic. For example, a presentation whose session falls on the
                // chosen day is kept.
                for (personal in results!!) {
                    if (personal.presentation != null) {
                        if (personal.presentation!!.session!!.day == day)
                            array.add(personal.id!!)
                    } else if (personal.session != null) {
                        if (personal.session!!.day == day)
                            array.add(personal.id!!)
                    } else if (personal.poster != null) {
                        if (personal.poster!!.topic!!.day == day)
                            array.add(personal.id!!)
                    } else if (personal.topic != null) {
                        if (personal.topic!!.day == day)
                            array.add(personal.id!!)
                    }
                }


                // The matching ids are queried again to get a synchronous result for the adapter.
                personal_list = db.where(Personal::class.java).`in`("id", array.toTypedArray())
                    .findAll()
                // Load the animation on all cards
                val controller =
                    AnimationUtils.loadLayoutAnimation(activity, R.anim.layout_animation_fall_down)
                recycler.layoutAnimation = controller
                val newList = personal_list.toMutableList()
                // An empty day still gives the adapter one item, a Personal with no links.
                if(newList.isEmpty()) {
                    newList.add(Personal())
                }
                // The last argument is true only when the chosen day is today.
                recycler.adapter =
                    PersonalAdapter(newList, activity, DateUtils.isToday(day.date!!.time))

            }
        })


    }

    override fun onResume() {
        super.onResume()

        // The first resume always downloads.
        if (personalLastDownload == null) {
            downloadPersonal()


        } else if (gConApp.settings.changePersonal != null) {
            // Downloads again when the recorded change is newer than the last successful download.
            if (gConApp.settings.changePersonal!! > personalLastDownload!!) {
                downloadPersonal()

            }
        }

        // On the first resume this only stamps the time; the download's callback performs the
        // first filter.
        if(last_update == null){
            last_update = Date()
        }else if(gConApp.settings.filterDate != null){
            // Refilters when settings report a filter change newer than the last filter run.
            if(gConApp.settings.filterDate!! > last_update!!)
                preChangDay(gConApp.settings.savedDay ?: days[0])
        }

        (context as Programme).resetNavigation("Personal")

    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the Realm opened at construction; the stored results cannot be read after this.
        db.close()
    }
}
