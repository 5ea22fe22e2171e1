/*
 * Fills a list whose first row describes a single Topic and whose remaining rows show that topic's
 * posters, one per RealmResults entry. Row 0 uses the topic layout and binds from the topic field,
 * while every later row uses the poster layout and binds from items[position - 1]. Both binders
 * color a primary-tag stripe, rebuild tag chips, show or hide the time and participant areas, and
 * apply the global tag filter from gConApp.settings as a covering overlay. Click handlers cast
 * context to Programme to open participant or poster details, so the adapter relies on being
 * hosted there.
 */
package tri.gcon.ihs2020.Fragments.Adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Personal
import tri.gcon.ihs2020.Objects.Poster
import tri.gcon.ihs2020.Objects.Tag
import tri.gcon.ihs2020.Objects.Topic
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.ActionButton
import tri.gcon.ihs2020.UI.ParticipantRow
import tri.gcon.ihs2020.UI.PersonalButton
import tri.gcon.ihs2020.UI.PersonalType
import tri.gcon.ihs2020.UI.TagView
import tri.gcon.ihs2020.UI.buttonType

/**
 * context is nullable but is dereferenced with !! throughout binding, so binding fails if it is
 * null; the click handlers also require it to be a Programme.
 */
class TopicInfoAdapter(
        private val items: RealmResults<Poster>,
        val topic: Topic,
        val context: Context?)
    : RecyclerView.Adapter<androidx.recyclerview
.widget.RecyclerView.ViewHolder>() {

    // View type codes: TYPE_ONE is returned only for position 0, and TYPE_TWO for all other
    // positions.
    private val TYPE_ONE = 1
    private val TYPE_TWO = 2
    // Holds the views of the topic_info_item layout, looked up once when the holder is created and
    // reused across binds.
    class ViewHolderTopicInfo(view: View) : androidx.recyclerview
        .widget.RecyclerView.ViewHolder(view) {
        //Layout One
        val primaryTagColor: View = view.findViewById(R.id.primary_tag)
        val tvTopicName = view.findViewById<TextView>(R.id.topic_name)
        val tvTopicTime = view.findViewById<TextView>(R.id.topic_time)
        val timeLayout = view.findViewById<LinearLayout>(R.id.time_layout)
        val topicTagsBox: LinearLayout = view.findViewById(R.id.tags_box)
        val topicTagsLayoutBox: LinearLayout = view.findViewById(R.id.tags_layout_box)
        val separator2 = view.findViewById<View>(R.id.separator2)
        val buttonśBox: LinearLayout = view.findViewById(R.id.buttons_box)
        val infoBox: LinearLayout = view.findViewById(R.id.info_box)
        val separator3 = view.findViewById<View>(R.id.separator3)
        // WebView that renders the topic abstract as HTML; it is found again by id inside
        // initLayoutOne, which yields this same view.
        val abstractum: WebView = view.findViewById(R.id.description)
        val chairs: LinearLayout = view.findViewById(R.id.chairs)
        val overlayBox = view.findViewById<RelativeLayout>(R.id.topic_box_overlay)
    }

    // Holds the views of the topic_info_poster layout; one holder is recycled across many poster
    // rows, so every bind must reset each view's state.
    class ViewHolderPoster(view: View) : androidx.recyclerview
        .widget.RecyclerView.ViewHolder(view) {
        //Layout Two
        val primaryTagColor: View = view.findViewById(R.id.poster_primary_tag)
        val posterName: TextView = view.findViewById(R.id.poster_name)
        val posterTagBox: LinearLayout = view.findViewById(R.id.poster_tags_box)
        val point: ImageView = view.findViewById(R.id.poster_point)
        val posterTagsLayoutBox: LinearLayout = view.findViewById(R.id.poster_tags_layout_box)

        val separator1: View = view.findViewById(R.id.poster_separator1)
        val separator2: View = view.findViewById(R.id.poster_separator2)
        val separator3: View = view.findViewById(R.id.poster_separator3)
        val participantBox: LinearLayout = view.findViewById(R.id.participant_box)

        val posterTitle: TextView = view.findViewById(R.id.poster_box_title)
        val topicTime: TextView = view.findViewById(R.id.topic_time)
        val timeBox: LinearLayout = view.findViewById(R.id.poster_time_box)
        val lastLine: View = view.findViewById(R.id.poster_lastline)

        val overlayBox: RelativeLayout = view.findViewById(R.id.poster_box_overlay)
    }

    // first row is the topic info, the rest are posters
    override fun getItemCount(): Int {
        // One extra row for the topic header; with 3 posters the list has 4 rows, positions 0 to
        // 3.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            TYPE_ONE
        } else TYPE_TWO
    }

    override fun onBindViewHolder(holder: androidx.recyclerview
        .widget.RecyclerView.ViewHolder, listPosition: Int) {
        // Dispatches on the holder's own view type, which was fixed in onCreateViewHolder, so the
        // cast below matches the inflated layout.
        val viewType = holder.itemViewType

        if (viewType == TYPE_ONE) {
            initLayoutOne(holder as ViewHolderTopicInfo)
        } else if (viewType == TYPE_TWO) {
            initLayoutTwo(holder as ViewHolderPoster, listPosition)
        }
    }

    // Binds the header row entirely from topic, ignoring the position. mutate() on the stripe
    // background gives this view its own drawable state, so setColor does not recolor other views
    // that share the same background resource.
    @SuppressLint("SetTextI18n")
    private fun initLayoutOne(holder: ViewHolderTopicInfo) {
        //PrimaryTag
        val colorPrimary = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (topic.primaryTag == null) {
            colorPrimary.setColor(context!!.getColor(R.color.item_border))
        } else {
            // Color.parseColor throws IllegalArgumentException if the tag's color string is not a
            // valid color such as "#RRGGBB".
            colorPrimary.setColor(Color.parseColor(topic.primaryTag!!.color))
        }
        //Name
        holder.tvTopicName.text = topic.name

        //time
        if (topic.day!= null) {
            holder.timeLayout.visibility = View.VISIBLE
            // Shown only when the topic has a day; the range is built by concatenation, e.g.
            // "09:00" and "10:30" give "09:00 - 10:30".
            holder.tvTopicTime.text = topic.time_from + " - " + topic.time_to
        } else {
            holder.timeLayout.visibility = View.GONE
        }

        //Tags
        if (topic.tags.size>0) {
            holder.topicTagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE

            // Clears chips left from an earlier bind of this holder before adding one TagView per
            // tag.
            holder.topicTagsLayoutBox.removeAllViews()
            for (tag in topic.tags) {
                holder.topicTagsLayoutBox.addView(TagView(context!!, tag.slug, tag.color))
            }
        } else {
            holder.topicTagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.topicTagsLayoutBox.removeAllViews()
        }

        //Abstract
        if (topic.abstractum.length > 0) {
            // When the abstract is empty nothing is loaded, and JavaScript is switched off before
            // content is set.
            val webView = holder.abstractum.findViewById<WebView>(R.id.description)
            webView.settings.javaScriptEnabled = false
            val description = """<html><head><style type="text/css">@font-face {font-family: Titillium Web;src: url("file:///android_asset/font/tit_regular.ttf")}body {font-family: Titillium Web;font-size: medium;}</style></head><body>${topic.abstractum}</body></html>"""
            holder.abstractum.findViewById<WebView>(R.id.description).loadDataWithBaseURL("", description, "text/html", "UTF-8", "")
        }


        //add buttons
        if (holder.buttonśBox.childCount<1) {
            //info
            val infoFunction: () -> Unit = {
                if (holder.infoBox.visibility == View.VISIBLE) {
                    holder.infoBox.visibility = View.GONE
                } else {
                    // Chair rows are built lazily on the first expand and only while the box is
                    // empty, so toggling the info box repeatedly does not duplicate rows.
                    if (holder.chairs.childCount < 1) {
                        for (participant in topic.chairs) {
                            val row = ParticipantRow(context!!, participant, false)
                            row.setOnClickListener {
                                (context as Programme).startParticipantInfo(participant.id!!, true)
                            }
                            holder.chairs.addView(row)
                        }
                    }
                    holder.infoBox.visibility = View.VISIBLE
                }

            }

            // This whole button block runs only while the button box has no children, so rebinding
            // the header does not add buttons twice. The Info button appears only if there is an
            // abstract or at least one chair id.
            if ((topic.abstractum.isEmpty()) && (topic.chairs_id.isEmpty())) {
                holder.buttonśBox.visibility = View.GONE
                holder.separator3.visibility = View.GONE
            } else {
                holder.buttonśBox.visibility = View.VISIBLE
                holder.separator3.visibility = View.VISIBLE
                val button = ActionButton(context!!, context!!.getString(R.string.button_info), buttonType.INFO, true, infoFunction)
                holder.buttonśBox.addView(button)
            }
            //personal
            if ((topic.day != null) && (gConApp.settings.personal)) {
                holder.buttonśBox.visibility = View.VISIBLE
                holder.separator3.visibility = View.VISIBLE
                // Opens the default Realm just long enough to check whether a Personal entry
                // references this topic id, then closes it; only the Boolean result is kept.
                val realm = Realm.getDefaultInstance()
                val isPersonal: Boolean = realm.where(Personal::class.java).equalTo("topic.id", topic.id).findFirst() != null
                realm.close()
                val button = PersonalButton(context!!, PersonalType.TOPIC, topic.id!!, isPersonal)
                holder.buttonśBox.addView(button)
            }
        }

        //Filter View
        holder.overlayBox.visibility = View.GONE
        // The overlay starts hidden and is shown while a filter is active, unless the topic
        // matches. For example, with filter tags {A} and topic tags {B, A}, the loop finds A and
        // hides the overlay again.
        if (gConApp.settings.activeFilter) {
            holder.overlayBox.visibility = View.VISIBLE
            //filter active
            for (tag in gConApp.settings.filterTag) {
                if (topic.tags.contains(tag)) {
                    holder.overlayBox.visibility = View.GONE
                    break
                }
            }
            //Show topic without Tag
            if (gConApp.settings.filterWithoutTag && topic.tags.isEmpty()) {
                holder.overlayBox.visibility = View.GONE
            }
        }
    }

    // Poster rows start at position 1, so position 1 reads items[0].
    private fun initLayoutTwo(holder: ViewHolderPoster, position: Int) {
        //Get Data
        val poster = items[position -1]
        //Fill Data
        //Name
        holder.posterName.setText(poster.name)

        // The last poster sits at position items.size; e.g. with 3 posters, position 3 hides its
        // bottom line. INVISIBLE keeps the line's space in the layout, while other rows show the
        // line.
        if (items.size == position) {
            holder.lastLine.visibility = View.INVISIBLE
        } else {
            holder.lastLine.visibility = View.VISIBLE
        }

        //PrimaryTag
        val colorPrimary = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (poster.primaryTag == null) {
            colorPrimary.setColor(context!!.getColor(R.color.item_border))
        } else {
            // Same color parsing as the topic stripe; an invalid color string throws here too.
            colorPrimary.setColor(Color.parseColor(poster.primaryTag!!.color))
        }

        //Tags
        if (poster.tags.size>0) {
            holder.posterTagBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.posterTagsLayoutBox.removeAllViews()
            for (tag in poster.tags) {
                holder.posterTagsLayoutBox.addView(TagView(context!!, tag.slug, tag.color))
            }
        } else {
            holder.posterTagBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.posterTagsLayoutBox.removeAllViews()
        }
        // Time
        if (poster.topic!!.time_from == null || poster.topic!!.time_from!!.isEmpty()) {
            holder.timeBox.visibility = View.GONE
            holder.separator1.visibility = View.GONE
        } else {
            holder.timeBox.visibility = View.VISIBLE
            holder.separator1.visibility = View.VISIBLE
            holder.topicTime.text = poster.topic!!.time_from + " - " + poster.topic!!.time_to

        }
        //participants
        if (poster.authors.isEmpty()) {
            holder.separator3.visibility = View.GONE
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE
        } else {
            // Author rows are rebuilt on every bind because this holder is recycled across
            // different posters.
            holder.participantBox.removeAllViews()
            holder.separator3.visibility = View.VISIBLE
            for (author in poster.authors) {
                val row = ParticipantRow(context!!, author, false)
                row.setOnClickListener {
                    (context as Programme).startParticipantInfo(author.id!!, true)
                }
                holder.participantBox.addView(row)
            }
            holder.participantBox.visibility = View.VISIBLE
        }

        //open poster
        holder.itemView.setOnClickListener {
            (context as Programme).startPosterInfo(poster.id!!)
        }
        //Filter View
        holder.overlayBox.visibility = View.GONE
        // Same filter rule as the header: covered while a filter is active unless a poster tag is
        // in filterTag, or the poster has no tags and filterWithoutTag is set.
        if (gConApp.settings.activeFilter) {
            holder.overlayBox.visibility = View.VISIBLE
            for (tag in gConApp.settings.filterTag) {
                //filter active
                if (poster.tags.contains(tag)) {
                    holder.overlayBox.visibility = View.GONE
                    break
                }
            }
            if (gConApp.settings.filterWithoutTag && poster.tags.isEmpty()) {
                holder.overlayBox.visibility = View.GONE
            }
        }
    }

    // Any view type other than TYPE_ONE inflates the poster layout; attachToRoot is false because
    // RecyclerView adds the view itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview
    .widget.RecyclerView.ViewHolder {
        return if (viewType == TYPE_ONE) {
            val v = LayoutInflater.from(context).inflate(R.layout.topic_info_item, parent, false)
            ViewHolderTopicInfo(v)
        } else {
            val v = LayoutInflater.from(context).inflate(R.layout.topic_info_poster, parent, false)
            ViewHolderPoster(v)
        }
    }
}
