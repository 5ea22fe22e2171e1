/*
 * Lists every topic, ordered by its order field, in a vertical recycler with equal 10 dp spacing
 * between items. The view is built and loaded once and then reused whenever the view is recreated.
 * Loading starts an asynchronous query whose first change notification sets the fall-down layout
 * animation, installs the adapter and plays the animation. On each onStart the list reloads only
 * if the global filter date is later than the time of the last load.
 */
package tri.gcon.ihs2020.Fragments

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults

import java.util.Date

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Fragments.Adapters.TopicListAdapter
import tri.gcon.ihs2020.Library.EqualSpacingItemDecoration
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Topic
import tri.gcon.ihs2020.R

class PosterTopicList: Fragment() {
    lateinit var recycler: RecyclerView
    private var last_update : Date? = null
    lateinit var topicList: RealmResults<Topic>
    private var mRootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cached root keeps the recycler and its decoration from being added twice when the
        // view is recreated.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_poster_topic_list, container, false)
            recycler = mRootView!!.findViewById(R.id.recycler)
            recycler.layoutManager = LinearLayoutManager(context)
            // The spacing is given in pixels, so 10 dp is converted first, for example to 30 px at
            // a density of 3.0.
            recycler.addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))
            // Unlike a delayed load, this starts the query straight away; the results still arrive
            // asynchronously.
            updateList()
        }
        return mRootView
    }

    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("PosterTopicList")
    }

    override fun onStart() {
        super.onStart()
        Log.e("Start", "yes")
        // Both dates must be set; last_update is set by the load in onCreateView, so the first
        // onStart already has a time to compare against.
        if(gConApp.settings.filterDate != null && last_update != null) {
            gConApp.settings.filterDate!!.let { last_update!!.let { it1 -> it.compareTo(it1) } }?.let {
                if (it > 0) {
                    updateList()
                }
            }
        }
    }

    private fun updateList() {
        last_update = Date()
        val db = (activity as Programme).getDb()
        // Realm's single-field sort is ascending, so topics run from the lowest order value
        // upward.
        topicList = db.where(Topic::class.java).sort("order").findAllAsync()
        topicList.addChangeListener { _ ->
            Log.e("Poster", "Yes")
            // Detaching on the first notification makes the animation and adapter setup run once
            // per load.
            topicList.removeAllChangeListeners()
            val controller = AnimationUtils.loadLayoutAnimation(
                activity,
                R.anim.layout_animation_fall_down
            )
            recycler.layoutAnimation = controller
            recycler.adapter = TopicListAdapter(topicList, activity)
            recycler.scheduleLayoutAnimation()
        }
    }

    /**
     * Multiplies the dp value by the screen density and truncates the result. For example, 10 dp
     * at a density of 2.625 gives 26.25, which becomes 26 px. context!! throws if the fragment is
     * detached.
     */
    private fun convertDPtoPX(dip: Float): Int {
        val r = context!!.resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dip,
            r.displayMetrics
        ).toInt()
    }
}
