/*
 * Fills a RecyclerView with one header row describing a session, followed by one row for each
 * presentation in the given results. Position 0 always maps to the session layout, and every later
 * position maps to items[position - 1], so the row count is the result size plus one. Both kinds
 * of row paint a primary-tag colour stripe, rebuild their tag chips, and show a dimming overlay
 * unless the filter settings held by gConApp match them. Taps on rows or participants cast the
 * context to Programme and open detail screens there.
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
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import io.realm.Realm
import io.realm.RealmResults

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Personal
import tri.gcon.ihs2020.Objects.Presentation
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.ActionButton
import tri.gcon.ihs2020.UI.ParticipantRow
import tri.gcon.ihs2020.UI.PersonalButton
import tri.gcon.ihs2020.UI.PersonalType
import tri.gcon.ihs2020.UI.TagView
import tri.gcon.ihs2020.UI.buttonType

/**
 * Binding needs context to be non-null, because it is dereferenced with !! for strings, colours
 * and child views; click handlers also require it to be a Programme.
 */
class SessionsInfoAdapter(private val items: RealmResults<Presentation>,
                          val session: Session,
                          val context: Context?) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * TYPE_ONE marks the single session header row and TYPE_TWO marks presentation rows.
     */
    private val TYPE_ONE = 1
    private val TYPE_TWO = 2

    override fun getItemCount(): Int {
        // The extra one is the header, so for example 3 presentations give 4 rows, with
        // presentations at positions 1 to 3.
        return items.size + 1
    }

    /**
     * Only position 0 is the header; every other position is a presentation row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return TYPE_ONE
        }
        return TYPE_TWO
    }

    /**
     * Each holder looks up its child views once when it is constructed, so binding only sets
     * values on them.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_ONE) {
            val view = LayoutInflater.from(context).inflate(R.layout.session_info_item, parent, false)
            return ViewHolderSessionInfo(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.session_info_presentation_item, parent, false)
            return ViewHolderPresentations(view)
        }
    }

    /**
     * Dispatch goes by the holder's view type; the position is passed on only for presentations,
     * which need it to find their item and detect the last row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {
        when (holder.itemViewType) {
            TYPE_ONE -> {
                initLayoutOne(holder as ViewHolderSessionInfo)
            }
            TYPE_TWO -> {
                initLayoutTwo(holder as ViewHolderPresentations, listPosition)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initLayoutOne(holder: ViewHolderSessionInfo) {

        // mutate() gives this view its own drawable state, so recolouring the stripe does not
        // change other views inflated from the same background.
        val gradientDrawable = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (session.primaryTag == null) {
            // A session without a primary tag falls back to the neutral border colour.
            gradientDrawable.setColor(context!!.getColor(R.color.item_border))
        } else {
            // The stored colour must be a string Color.parseColor accepts, such as #RRGGBB, or
            // parsing throws during binding.
            gradientDrawable.setColor(Color.parseColor(session.primaryTag!!.color))
        }

        holder.tvSessionName.text = session.name
        holder.tvSessionTime.text = session.time_from + " - " + session.time_to

        val hall = session.hall()
        // When hall() returns null, the text is set to null and the hall line shows nothing.
        holder.tvSessionHall.text = hall?.name

        if (session.tags.size > 0) {
            holder.sessionTagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            // Old chips are removed before new ones are added, so a rebound holder does not
            // collect duplicate tags.
            holder.sessionTagsLayoutBox.removeAllViews()

            for (tag in session.tags) {
                val tagBox = TagView(context!!, tag.slug, tag.color)
                holder.sessionTagsLayoutBox.addView(tagBox)
            }
        } else {
            holder.sessionTagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.sessionTagsLayoutBox.removeAllViews()
        }

        // The overlay is reset first because a reused holder may still show it from an earlier
        // bind.
        holder.overlayBox.visibility = View.GONE
        // With the filter active, the row starts dimmed and is revealed on the first filter tag it
        // carries. For example, with filter tags {A}, a session tagged {B} stays dimmed, while one
        // tagged {A, B} is revealed.
        if (gConApp.settings!!.activeFilter) {
            holder.overlayBox.visibility = View.VISIBLE
            // return@tagLoop leaves the run block, which stops forEach at the first matching tag.
            run tagLoop@ { gConApp.settings!!.filterTag.forEach { tag ->
                if (session.tags.contains(tag)) {
                    holder.overlayBox.visibility = View.GONE
                    return@tagLoop
                }
            } }
            // filterWithoutTag also reveals sessions that carry no tags at all.
            if (gConApp.settings!!.filterWithoutTag && session.tags.isEmpty()) {
                holder.overlayBox.visibility = View.GONE
            }
        }

        // A non-empty abstract is shown as HTML in the WebView, with JavaScript enabled for that
        // page.
        if (session.abstractum.isNotEmpty()) {
            holder.abstractView.findViewById<WebView>(R.id.description).settings.javaScriptEnabled = true
            // The abstract is wrapped in a page that declares the bundled regular font from the
            // app's asset folder and uses it for the body text.
            val htmlData = "<html><head><style type=\"text/css\">@font-face {font-family: Titillium Web;src: url(\"file:///android_asset/font/tit_regular.ttf\")}body {font-family: Titillium Web;font-size: medium;}</style></head><body>" + session.abstractum + "</body></html>"
            holder.abstractView.findViewById<WebView>(R.id.description).loadDataWithBaseURL("", htmlData, "text/html", "UTF-8", "")
        }

        // Buttons are created only while the box is empty, so later binds neither duplicate them
        // nor refresh them. The personal-state flag therefore reflects the first bind.
        if (holder.buttonśBox.childCount < 1) {

            // Without an abstract or chairs there is nothing for the info panel to show, so no
            // info button is added.
            if (session.abstractum.isEmpty() && session.chairs_id.isEmpty()) {
                holder.separator3.visibility = View.GONE
            } else {
                holder.buttonśBox.visibility = View.VISIBLE
                holder.separator3.visibility = View.VISIBLE
                // The info button toggles infoBox, building the chair rows the first time the
                // panel opens.
                val buttonInfo = ActionButton(context!!, context.getString(R.string.button_info), buttonType.INFO, true, onClick = {
                    if (holder.infoBox.visibility == View.VISIBLE) {
                        holder.infoBox.visibility = View.GONE
                    } else {
                        // Chair rows are added only once, so reopening the panel reuses them.
                        if (holder.chairBox.childCount < 1) {
                            for (participant in session.chairs) {
                                val participantRow = ParticipantRow(context!!, participant, false)
                                participantRow.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(view: View) {
                                        // The cast throws if the adapter is hosted by anything
                                        // other than a Programme.
                                        val programme = context as Programme
                                        programme.startParticipantInfo(participant.id!!, true)
                                    }
                                })
                                holder.chairBox.addView(participantRow)
                            }
                        }
                        holder.infoBox.visibility = View.VISIBLE
                    }
                })

                holder.buttonśBox.addView(buttonInfo)
            }

            // When personal mode is on, a PersonalButton is added and told whether a Personal
            // record already points at this session.
            if (gConApp.settings!!.personal) {
                holder.buttonśBox.visibility = View.VISIBLE
                holder.separator3.visibility = View.VISIBLE

                // The default Realm is opened just for this lookup and closed right away; after
                // closing, the result is only checked against null.
                val realm = Realm.getDefaultInstance()
                val personalQuery = realm.where(Personal::class.java)
                val personalObj = personalQuery.equalTo("session.id", session.id).findFirst()
                realm.close()
                val personalButton = PersonalButton(context!!, PersonalType.SESSION, session.id!!, personalObj != null)
                holder.buttonśBox.addView(personalButton)
            }
        }
    }

    /**
     * Binds one presentation row: its texts, stripe, tags, filter overlay, speakers and click
     * target.
     */
    private fun initLayoutTwo(holder: ViewHolderPresentations, position: Int) {
        // Adjusts for the header, so position 1 reads items[0].
        val item = items.get(position - 1)
        holder.presentationName.text = item!!.name
        holder.presentationStartTime.text = item.start_time
        // The duration is shown as its number followed by the localised word for minutes.
        holder.presentationTime.text = item.time.toString() + " " + context!!.getString(R.string.minutes)

        val gradientDrawable = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (item.primaryTag == null) {
            gradientDrawable.setColor(context!!.getColor(R.color.item_border))
        } else {
            gradientDrawable.setColor(Color.parseColor(item.primaryTag!!.color))
        }

        // The last presentation sits at position items.size, for example position 3 of 3 items,
        // and hides its trailing line. INVISIBLE keeps the line's space, so the layout does not
        // shift.
        if (items.size == position) {
            holder.lastLine.visibility = View.INVISIBLE
        } else {
            holder.lastLine.visibility = View.VISIBLE
        }

        if (item.tags.size > 0) {
            holder.presentationTagBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.presentationTagsLayoutBox.removeAllViews()

            for (tag in item.tags) {
                val tagBox = TagView(context!!, tag.slug, tag.color)
                holder.presentationTagsLayoutBox.addView(tagBox)
            }
        } else {
            holder.presentationTagBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.presentationTagsLayoutBox.removeAllViews()
        }

        // Same filter rule as the header: dimmed unless a filter tag matches, or the presentation
        // is untagged while filterWithoutTag is on.
        holder.overlayBox.visibility = View.GONE
        if (gConApp.settings!!.activeFilter) {
            holder.overlayBox.visibility = View.VISIBLE
            run tagLoop@ { gConApp.settings!!.filterTag.forEach { tag ->
                if (item.tags.contains(tag)) {
                    holder.overlayBox.visibility = View.GONE
                    return@tagLoop
                }
            } }
            if (gConApp.settings!!.filterWithoutTag && item.tags.isEmpty()) {
                holder.overlayBox.visibility = View.GONE
            }
        }

        // Speakers differ between the rows a holder is reused for, so the box is cleared on every
        // bind.
        holder.participantBox.removeAllViews()
        if (item.speakers.isNotEmpty()) {
            holder.separator3.visibility =  View.VISIBLE
            for (speaker in item.speakers) {
                // Each speaker row opens that participant's details through the hosting Programme.
                val participantRow = ParticipantRow(context!!, speaker, true)
                participantRow.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val programme = context as Programme
                        programme.startParticipantInfo(speaker.id!!, true)
                    }
                })
                holder.participantBox.addView(participantRow)
            }
            holder.participantBox.visibility = View.VISIBLE
        } else {
            holder.separator3.visibility =  View.GONE
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE
        }

        // A tap anywhere on the row opens the presentation's own detail screen by its id.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val programme = context as Programme
                programme.startPresentationInfo(item.id!!)
            }
        })
    }

    // View Holder for Session info item
    class ViewHolderSessionInfo(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        val primaryTagColor: View = itemView.findViewById<View>(R.id.primary_tag)
        val tvSessionName: TextView = itemView.findViewById<TextView>(R.id.session_name)
        val tvSessionTime: TextView = itemView.findViewById<TextView>(R.id.session_time)
        val tvSessionHall: TextView = itemView.findViewById<TextView>(R.id.session_hall)
        val sessionTagsBox: LinearLayout = itemView.findViewById<LinearLayout>(R.id.tags_box)
        val sessionTagsLayoutBox: LinearLayout = itemView.findViewById<LinearLayout>(R.id.tags_layout_box)
        val separator2: View = itemView.findViewById<View>(R.id.separator2)
        val buttonśBox: LinearLayout = itemView.findViewById<LinearLayout>(R.id.buttons_box)
        val infoBox: LinearLayout = itemView.findViewById<LinearLayout>(R.id.info_box)
        val chairBox: LinearLayout = itemView.findViewById<LinearLayout>(R.id.chairs)
        /**
         * This is the same description WebView that initLayoutOne looks up again by id when it
         * loads the abstract.
         */
        val abstractView: WebView = itemView.findViewById<WebView>(R.id.description)
        val separator3: View = itemView.findViewById<View>(R.id.separator3)
        val rootBox: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.root_box)
        val overlayBox: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.session_box_overlay)
    }

    // View Holder for Presentation info item
    class ViewHolderPresentations(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        val primaryTagColor: View = itemView.findViewById<View>(R.id.primary_tag)
        val presentationName: TextView = itemView.findViewById<TextView>(R.id.presentation_name)
        val presentationTime: TextView = itemView.findViewById<TextView>(R.id.presentation_time)
        val presentationStartTime: TextView = itemView.findViewById<TextView>(R.id.start_time)
        /**
         * The trailing line joins one presentation to the next and is hidden on the final row.
         */
        val lastLine: View = itemView.findViewById<View>(R.id.presentation_lastline)
        val presentationTagBox: LinearLayout = itemView.findViewById<LinearLayout>(R.id.tags_box)
        val presentationTagsLayoutBox: LinearLayout = itemView.findViewById<LinearLayout>(R.id.tags_layout_box)
        val separator2: View = itemView.findViewById<View>(R.id.separator2)
        val separator3: View = itemView.findViewById<View>(R.id.separator3)
        val participantBox: LinearLayout = itemView.findViewById<LinearLayout>(R.id.participant_box)
        val rootBox: ConstraintLayout = itemView.findViewById<ConstraintLayout>(R.id.item)
        /**
         * The overlay dims the presentation whenever the active filter does not match it.
         */
        val overlayBox: RelativeLayout = itemView.findViewById<RelativeLayout>(R.id.presentation_box_overlay)
    }
}
