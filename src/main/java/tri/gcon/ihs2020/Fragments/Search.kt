/*
 * Shows a search screen that queries the local Realm database as the user types and lists the
 * matching participants, sessions, presentations, topics and posters. Each text change first shows
 * a searching placeholder. Once the text settles, a non-empty string starts a chain of async
 * queries, each started from the previous query's completion listener. The combined hits replace
 * the list with a fall-down animation. The fragment's single Realm instance is opened when the
 * fragment is constructed and closed in onDestroy, and every query uses it.
 */
package tri.gcon.ihs2020.Fragments

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.realm.Case
import io.realm.Realm
import io.realm.RealmChangeListener
import java.text.Normalizer
import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Fragments.Adapters.SearchAdapter
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.Objects.Poster
import tri.gcon.ihs2020.Objects.Presentation
import tri.gcon.ihs2020.Objects.SearchObject
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.Objects.Topic
import tri.gcon.ihs2020.R

class Search : Fragment() {
    /**
     * Cached root view, so that later onCreateView calls return the same view, with its typed text
     * and results, instead of inflating a new one.
     */
    var mRootView: View? = null
    var   firstStart: Boolean = true
    var searchText: EditText? = null
    /**
     * First visible list position, saved in onPause.
     */
    var currentItem = 0
    lateinit var recycler: RecyclerView
    private val realm = Realm.getDefaultInstance()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only the first call inflates and wires the view, so the text listener is added once and
        // not stacked on each view recreation.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_search, container, false)
            setupView(mRootView!!)
            mRootView!!.findViewById<EditText>(R.id.search_text).requestFocus()

        }

        return mRootView
    }

    private fun setupView(v: View) {
        recycler = mRootView!!.findViewById(R.id.recycler)
        recycler.layoutManager = LinearLayoutManager(context)

        v.findViewById<EditText>(R.id.search_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Every change, including clearing the field, first shows a single SEARCHING row;
            // afterTextChanged then replaces it with results or an empty list.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val list = ArrayList<SearchObject>()
                list.add(SearchObject(SearchObject.SEARCHING))
                refreshRecycler(list)
            }

            // Each non-empty edit starts a full new chain; earlier chains are not cancelled, but
            // one whose text is no longer in the field shows nothing.
            override fun afterTextChanged(s: Editable) {
                val textResult =   s.toString()

                if (textResult.isNotEmpty()) {
                    startSearch(textResult)
                } else {
                    refreshRecycler(ArrayList())
                }

            }
        })

        // Starts with an empty adapter so the recycler has one before any typing.
        refreshRecycler(ArrayList())

    }


    private val REGEX_UNACCENT = "\\p{InCombiningDiacriticalMarks}+".toRegex()
    /**
     * NFD splits an accented letter into its base letter plus combining marks, and the regex
     * strips the marks, so "é" becomes "e".
     */
    fun CharSequence.unaccent(): String {
        val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
        return REGEX_UNACCENT.replace(temp, "")
    }


    // Runs the queries one after another and collects all hits in order before showing them
    private fun startSearch(searchString: String) {
        // Every call queries the fragment's Realm instance, which stays open until onDestroy, so the
        // nested listeners below can rely on it until the last query fires.
        val searchObjects = ArrayList<SearchObject>()

        // Only this participant query strips accents from the input; the four later queries pass
        // the typed string unchanged. Every query is a case-insensitive substring match on the
        // name_search field.
        val   participantList = realm.where(Participant::class.java)
            .contains("name_search", searchString.unaccent(), Case.INSENSITIVE)
            .findAllAsync()
        // The listener fires when the async result loads. Removing it first makes the body run
        // once, so later database changes neither re-append hits nor start the following queries
        // again.
        participantList.addChangeListener(RealmChangeListener {
            participantList.removeAllChangeListeners()
            // Hits are appended in query order: participants, sessions, presentations, topics,
            // posters.
            for (obj in participantList) {searchObjects.add(SearchObject(SearchObject.PARTICIPANT,obj))}

            val sessionList = realm.where(Session::class.java)
                .contains("name_search", searchString,Case.INSENSITIVE)
                .findAllAsync()
            sessionList.addChangeListener(RealmChangeListener {
                sessionList.removeAllChangeListeners()
                for (obj in sessionList) {searchObjects.add(SearchObject(SearchObject.SESSION,obj))}

                val presentationList = realm.where(Presentation::class.java)
                    .contains("name_search", searchString,Case.INSENSITIVE).findAllAsync()
                presentationList.addChangeListener(RealmChangeListener {
                    presentationList.removeAllChangeListeners()
                    for (obj in presentationList) {searchObjects.add(SearchObject(SearchObject.PRESENTATION,obj))}

                    val topicList = realm.where(Topic::class.java)
                        .contains("name_search", searchString,Case.INSENSITIVE)
                        .findAllAsync()
                    topicList.addChangeListener(RealmChangeListener {
                        topicList.removeAllChangeListeners()
                        for (obj in topicList) {searchObjects.add(SearchObject(SearchObject.TOPIC,obj))}

                        val posterList = realm.where(Poster::class.java)
                            .contains("name_search", searchString,Case.INSENSITIVE)
                            .findAllAsync()
                        posterList.addChangeListener(RealmChangeListener {
                            posterList.removeAllChangeListeners()
                            for (obj in posterList) {searchObjects.add(SearchObject(SearchObject.POSTER,obj))}

                            // With no hits at all, a single NOTHNING entry is shown in place of an
                            // empty list.
                            if (searchObjects.size == 0) {searchObjects.add(SearchObject(SearchObject.NOTHNING))}
                            if (mRootView!!.findViewById<EditText>(R.id.search_text).text.toString() != searchString) return@RealmChangeListener
                            refreshRecyclerWithEffect(searchObjects)
                        })
                    })
                })
            })
        })

    }

    /**
     * Replaces the adapter and plays the fall-down layout animation over the new rows. Any
     * exception thrown here, for instance by requireContext when the fragment is detached, is
     * logged and not rethrown.
     */
    internal fun refreshRecyclerWithEffect(objects: List<SearchObject>) {
          try {
              val controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
              recycler!!.layoutAnimation = controller
              recycler.adapter = SearchAdapter(objects, requireContext())
              recycler.scheduleLayoutAnimation()

              // Touching the list hides the keyboard through the host activity; returning false
              // lets the recycler still handle the touch and scroll.
              recycler.setOnTouchListener { _, _ ->
                  (context as Programme).hiKeyboard(view!!)
                  false
              }
          }
          catch (e:java.lang.Exception) {
              Log.e("RecyclerError","$e")

          }

    }

    /**
     * On each resume, the host activity is told the current section is "Search", the field regains
     * focus and the soft keyboard is requested implicitly.
     */
    override fun onResume() {
        super.onResume()
        (context as Programme).resetNavigation("Search")

        mRootView!!.findViewById<EditText>(R.id.search_text).requestFocus()

        val imgr = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imgr.showSoftInput(mRootView!!.findViewById(R.id.search_text), InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * findFirstVisibleItemPosition returns RecyclerView.NO_POSITION (-1) when no row is visible,
     * for example with an empty list.
     */
    private fun RecyclerView.getCurrentPosition(): Int {
        return (layoutManager as LinearLayoutManager?)!!.findFirstVisibleItemPosition()
    }

    override fun onPause() {
        super.onPause()
        currentItem = recycler.getCurrentPosition()!!
    }

    /**
     * Swaps in a new adapter with no animation; used for the placeholder and empty states.
     */
    private fun refreshRecycler(objects: List<SearchObject>) {
        recycler.adapter = SearchAdapter(objects, requireContext())
        (recycler.adapter as SearchAdapter).notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the instance every query in startSearch was made on.
        realm.close()
    }
}
