/*
 * Shows news items fetched from the server each time the screen resumes. downloadNews waits for
 * the stored User from Realm, posts its id and password with Volley, refills the shared newsList
 * from the JSON reply and installs a fresh NewsAdapter with a fall-down layout animation. When the
 * reply has no news or the request fails, setupEmpty or setupError adds one placeholder item, and
 * its buttonType tells the adapter which row to draw. The bottom navigation goes to Home or opens
 * Settings.
 */
package tri.gcon.ihs2020.Activities.News

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.animation.AnimationUtils
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.RealmChangeListener
import org.json.JSONObject
import tri.gcon.ihs2020.Activities.Home
import tri.gcon.ihs2020.Activities.Settings
import tri.gcon.ihs2020.Library.EqualSpacingItemDecoration
import tri.gcon.ihs2020.Library.UpdateActivity
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.User
import tri.gcon.ihs2020.R

class NewsActivity : UpdateActivity() {

    /**
     * Single list shared with every NewsAdapter this activity creates; it is changed in place and
     * each adapter holds this same reference.
     */
    val newsList = mutableListOf<NewsObj>()

    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.navigation_home -> {
                    // Clears every fragment back stack entry; CLEAR_TOP then brings an existing
                    // Home to the top, and finish removes this screen so Back does not return
                    // here.
                    supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    gConApp.needUpdate = false
                    val intent = Intent(this@NewsActivity, Home::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
                    startActivity(intent)
                    finish()
                }
                R.id.navigation_settings -> {
                    val intent = Intent(this@NewsActivity, Settings::class.java)
                    startActivity(intent)
                }
            }
            return true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        findViewById<RecyclerView>(R.id.recycler).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler).adapter = NewsAdapter(newsList, this)
        findViewById<RecyclerView>(R.id.recycler)
            .addItemDecoration(EqualSpacingItemDecoration(convertDPtoPX(10f)))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from Settings reloads the list.
        downloadNews()
    }

    private fun downloadNews() {
        val url = gConApp.settings.SERVER_URL() + "news"
        val params = JSONObject()
        val user = getDb()
            .where(User::class.java)
            .findAllAsync()
        // findAllAsync returns before the query has run, so the request is built in this listener,
        // which fires once the results are loaded.
        user.addChangeListener(RealmChangeListener {
            // Remove listener to avoid multi requests
            user.removeAllChangeListeners()
            // With no stored User there are no credentials to send, so only a toast is shown and
            // the list stays as it was.
            if (user.size >0) {
                params.put("user_id", user[0]!!.id)
                params.put("user_password", user[0]!!.password)
                val jsonObjReq = JsonObjectRequest(Request.Method.POST, url, params,
                    Response.Listener<JSONObject> { response ->
                        Log.e("Response", response.toString())

                        // When access is false nothing below runs, so the list and adapter stay
                        // unchanged.
                        if (response.getBoolean("access")) {
                            // The list is cleared only on an accepted reply, so a failed request
                            // keeps whatever was shown before.
                            newsList.clear()
                            val newsJson = response.getJSONArray("news")
                            // An empty array adds the single buttonType 1 placeholder, and the
                            // loop below then adds nothing.
                            if (newsJson.length() < 1) setupEmpty()

                            for (i in 0 until newsJson.length()) {
                                val new = newsJson.getJSONObject(i)
                                val item = NewsObj()
                                item.startTime = new.getString("start_time")
                                item.text = new.getString("text")
                                item.type = new.getString("type")
                                item.read = new.getBoolean("read")

                                item.buttonType = 0
                                newsList.add(item)
                            }

                            val controller = AnimationUtils.loadLayoutAnimation(
                                this,
                                R.anim.layout_animation_fall_down
                            )
                            findViewById<RecyclerView>(R.id.recycler).layoutAnimation = controller
                            // A new adapter is installed instead of notifying the old one, so the
                            // layout animation replays over all rows.
                            findViewById<RecyclerView>(R.id.recycler).adapter = NewsAdapter(newsList, this)

                            findViewById<RecyclerView>(R.id.recycler).scheduleLayoutAnimation()
                        }

                    }, Response.ErrorListener { _ -> setupError()
                    // Because the list was not cleared, setupError adds the type 4 row only when
                    // it is still empty, as on a first load; otherwise the earlier items are shown
                    // again.
                    findViewById<RecyclerView>(R.id.recycler).adapter = NewsAdapter(newsList, this)
                    findViewById<RecyclerView>(R.id.recycler).scheduleLayoutAnimation()
                })
                gConApp.mInstance.requestQueue.add(jsonObjReq)
            } else {
                createToast(getString(R.string.check_internet_connection))
            }

        })
    }

    /**
     * Adds a placeholder only when the list is empty, so repeated calls never stack placeholders.
     */
    internal fun setupEmpty() {
        if (newsList.size < 1) {
            val item = NewsObj()
            item.buttonType = 1
            newsList.add(item)
        }
    }

    /**
     * Same guard as setupEmpty, but the type 4 row makes the adapter show the connection message.
     */
    internal fun setupError() {
        if (newsList.size < 1) {
            val item = NewsObj()
            item.buttonType = 4
            newsList.add(item)
        }
    }

    override fun onBackPressed() {
        // Cleared here as well as on the Home navigation path, before the default back handling.
        gConApp.needUpdate = false
        super.onBackPressed()
    }

}
