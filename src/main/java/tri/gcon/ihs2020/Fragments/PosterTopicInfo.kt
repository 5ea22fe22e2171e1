/*
 * Shows the posters of one topic, whose id comes from the fragment arguments. The list view is
 * built once and reused whenever the view is recreated. The first load is posted to run shortly
 * after the view is created; it reads the topic and its day from the host activity's database,
 * then starts an asynchronous poster query. The query's first change notification installs the
 * adapter and plays a fall-down layout animation. Each onStart reloads only when the global filter
 * date is later than the last load.
 */
package tri.gcon.ihs2020.Fragments

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults
import io.realm.Sort

import java.util.Date

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Fragments.Adapters.TopicInfoAdapter
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Poster
import tri.gcon.ihs2020.Objects.Topic
import tri.gcon.ihs2020.R

class PosterTopicInfo: Fragment() {
    lateinit var recycler: RecyclerView
    private var topicId : Int = 0
    private var last_update : Date? = null
    private lateinit var posters_list: RealmResults<Poster>
    private var mRootView: View? = null
    var topic: Topic = Topic()
    var firstStart = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The cached root view is returned on later calls, so the setup and the first load run
        // once per fragment instance, not once per view creation.
        if (mRootView == null) {
            // A missing key yields 0; missing arguments throw at arguments!!.
            topicId = arguments!!.getInt("topic_id", 0)

            mRootView = inflater.inflate(R.layout.fragment_poster_topic_info, container, false)
            recycler = mRootView!!.findViewById(R.id.recycler)
            recycler.layoutManager = LinearLayoutManager(context)

            val controller = AnimationUtils.loadLayoutAnimation(
                activity,
                R.anim.layout_animation_fall_down
            )
            recycler.layoutAnimation = controller
            // The first load is posted as a later main-thread message 50 ms ahead, so it runs
            // after this method has returned the view.
            Handler().postDelayed({
                updateList()
            }, 50)
        }
        return mRootView
    }

    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("PosterTopicInfo")
    }

    override fun onStart() {
        super.onStart()
        Log.e("PosterTopicInfo", "yes")
        // last_update stays null until the first updateList, so an onStart before the delayed load
        // does nothing.
        if(gConApp.settings.filterDate != null && last_update != null) {
            // A positive result means the filter changed after the last load. For example, a
            // filter date of 10:05 against a load at 10:00 compares as greater than 0 and reloads.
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

        // findFirst()!! throws if no topic has this id.
        topic = db.where(Topic::class.java).equalTo("id", topicId).findFirst()!!
        if(topic.day != null) {
            val topic_day = mRootView!!.findViewById<TextView>(R.id.topic_day)
            topic_day.text = topic.day.toString()
        }
        Log.e("PosterTopicInfo", "yes")
        // findAllAsync returns at once with results that fill in later, so the adapter is only set
        // inside the listener.
        posters_list = db.where(Poster::class.java).equalTo("topic_id", topic.id).sort("order", Sort.ASCENDING).findAllAsync()
        posters_list.addChangeListener { _ ->
            Log.e("PosterTopicInfo", "yes")
            // Removing the listener on its first call means the adapter is created once per
            // updateList.
            posters_list.removeAllChangeListeners()
            recycler.adapter = TopicInfoAdapter(posters_list, topic, activity)
            recycler.scheduleLayoutAnimation()
        }
    }

}
