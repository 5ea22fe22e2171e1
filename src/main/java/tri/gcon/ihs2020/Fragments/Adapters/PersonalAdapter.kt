/*
 * Renders a list of Personal entries in a RecyclerView, where each card shows one presentation,
 * session, poster or topic with its time, type, name and tags, plus speakers or authors for
 * presentations and posters. onBindViewHolder clears state that a recycled holder may still hold
 * and passes the entry to the init method for its kind. Each init method looks only at the entry
 * just before it: checkCollisions marks overlapping times with a warning icon, and
 * checkPreviousSection or checkPreviousTopic blanks a repeated time header. When today is set,
 * calculateRestTime adds a minute countdown, and the shared gConApp filter settings dim cards
 * whose tags do not match. Clicks cast the context to Programme to open detail screens.
 */
package tri.gcon.ihs2020.Fragments.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Personal
import tri.gcon.ihs2020.Objects.Poster
import tri.gcon.ihs2020.Objects.Presentation
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.Objects.Topic
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.ParticipantRow
import tri.gcon.ihs2020.UI.TagView

/**
 * items may be null and is then shown as an empty list. context is nullable here, but every bind
 * dereferences it with !!, so it must be set whenever rows are shown. today turns on the start
 * countdown for every kind of entry.
 */
class PersonalAdapter(
    private val items: List<Personal>?,
    val context: Context?,
    val today: Boolean
) : RecyclerView.Adapter<PersonalAdapter.ViewHolder>() {

    /**
     * A null list reports zero rows, so RecyclerView never calls onBindViewHolder, and the items!!
     * there is never reached on null.
     */
    override fun getItemCount(): Int {
        if (items == null) {
            return 0
        }
        return items.size
    }

    /**
     * Every view is looked up once, when the row is inflated, and binds reuse these references.
     * Each id must exist in the personal_item layout, because the binds use the result without a
     * null check.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor = view.findViewById<View>(R.id.personal_primary_tag)
        val personalPoint = view.findViewById<ImageView>(R.id.personal_point)
        val personalItem = view.findViewById<ConstraintLayout>(R.id.personal_item)
        val personalName = view.findViewById<TextView>(R.id.personal_name)
        val sessionTime = view.findViewById<TextView>(R.id.session_time)
        val personalType = view.findViewById<TextView>(R.id.personal_type)
        val personalTypeIcon = view.findViewById<ImageView>(R.id.type_icon)

        val tagsBox = view.findViewById<LinearLayout>(R.id.tags_box)
        val tagsLayoutBox = view.findViewById<LinearLayout>(R.id.tags_layout_box)

        /**
         * separator2 is shown and hidden together with the tag box, and separator3 together with
         * the participant box.
         */
        val separator2 = view.findViewById<View>(R.id.separator2)
        val separator3 = view.findViewById<View>(R.id.separator3)
        val participantBox = view.findViewById<LinearLayout>(R.id.personal_participant_box)
        val rootBox = view.findViewById<LinearLayout>(R.id.root_box)
        val timeBox = view.findViewById<LinearLayout>(R.id.time)
        /**
         * lastline is hidden on the last row and on empty entries, and is shown on all other rows.
         */
        val lastline = view.findViewById<View>(R.id.lastline)

        /**
         * restTime and restAlert are filled only by the countdown code, which runs when today is
         * set.
         */
        val restTime = view.findViewById<TextView>(R.id.rest_time)
        val restAlert = view.findViewById<ImageView>(R.id.alert)
        /**
         * paddingBox is made visible only on the last row of the list.
         */
        val paddingBox = view.findViewById<LinearLayout>(R.id.paddingbox)
        val personalBox = view.findViewById<LinearLayout>(R.id.personal_box)

    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
     * gives the inflated view layout params that fit the list.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PersonalAdapter.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.personal_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // The !! holds because getItemCount returns 0 for a null list, so no position is ever
        // bound then.
        val item = items!![position]

        // An entry with none of the four kinds set sets the empty_personal text, hides the card
        // and hides the connecting line.
        if (item.presentation == null && item.session == null && item.topic == null && item.poster == null) {
            holder.sessionTime.setText(context!!.getString(R.string.empty_personal))
            holder.personalItem.visibility = View.GONE
            holder.lastline.visibility = View.GONE
        } else {
            // Only the final row gets the bottom padding and loses the connecting line. For
            // example, with 5 items the row at position 4 matches.
            if (position == itemCount - 1) {
                holder.paddingBox.visibility = View.VISIBLE
                holder.lastline.visibility = View.GONE
            } else {
                holder.paddingBox.visibility = View.GONE
                holder.lastline.visibility = View.VISIBLE
            }
            // A recycled holder can keep the hidden card of an empty entry, and the point, alert
            // styling, inactive look and speaker rows of an earlier entry; the init below sets
            // them again as its kind needs.
            holder.personalItem.visibility = View.VISIBLE
            holder.personalPoint.visibility = View.VISIBLE
            holder.personalBox.background = null
            holder.sessionTime.background = null
            holder.sessionTime.setTextColor(context!!.getColor(R.color.white))
            holder.personalItem.background = context!!.getDrawable(R.drawable.item_shape)
            holder.separator3.visibility = View.GONE
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE
            // If more than one kind is set, this order decides which one is shown: presentation,
            // then session, poster and topic.
            if (item.presentation != null) {
                initPresentation(holder, position, item.presentation!!)
            } else if (item.session != null) {
                initSession(holder, position, item.session!!)

            } else if (item.poster != null) {
                initPoster(holder, position, item.poster!!)

            } else if (item.topic != null) {
                initTopic(holder, position, item.topic!!)

            }

        }
    }

    /**
     * The only init method that also styles the bubble and time text for a collision. It therefore
     * resets both first, so the alert look of an earlier binding does not stay on the recycled
     * holder.
     */
    private fun initSession(holder: ViewHolder, position: Int, session: Session) {
        holder.personalBox.background = null

        holder.sessionTime.background = null
        holder.sessionTime.setTextColor(context!!.getColor(R.color.white))

        // Only the entry right before this one is compared. An overlap with an entry two rows up
        // is not flagged.
        if (checkCollisions(position, session.time_from, session.time_to)) {
            holder.personalPoint.setImageDrawable(context!!.getDrawable(R.drawable.icontimewarning))
            holder.personalBox.background = context!!.getDrawable(R.drawable.personal_bubble_alert_shape)

            holder.sessionTime.background = context!!.getDrawable(R.drawable.personal_time_alert_shape)
            holder.sessionTime.setTextColor(context!!.getColor(R.color.personal_alert))
        } else {
            holder.personalPoint.setImageDrawable(context!!.getDrawable(R.drawable.iconadtimeline))
        }
        // The tag marker's background must be a GradientDrawable for this cast to succeed.
        // setColor changes that drawable in place, once mutated so that no other view shares it.
        val bgPrimaryTag: GradientDrawable = holder.primaryTagColor.background.mutate() as GradientDrawable
        // Without a primary tag, the marker takes the neutral border color. A color string that
        // Color.parseColor cannot read throws IllegalArgumentException.
        if (session.primaryTag == null) {
            bgPrimaryTag.setColor(context!!.getColor(R.color.item_border))
        } else {
            bgPrimaryTag.setColor(Color.parseColor(session.primaryTag!!.color))

        }
        // hall() must return non-null here. Fixed spaces separate the time range from the hall
        // name inside the one TextView.
        holder.sessionTime.setText("${session.time_from} - ${session.time_to}          ${session.hall()!!.name}")
        holder.personalType.setText(context!!.getString((R.string.session)))

        holder.personalTypeIcon.setImageDrawable(context!!.getDrawable(R.drawable.iconsession))
        holder.personalName.setText(session.name)

        // The tag row is emptied before refilling, because a recycled holder still holds the
        // TagViews of the row it showed before. Each tag becomes one TagView built from its slug
        // and color.
        if (session.tags.size > 0) {
            holder.tagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.tagsLayoutBox.removeAllViews()
            for (tag in session.tags) {
                holder.tagsLayoutBox.addView(
                    TagView(
                        context!!, tag.slug, tag.color
                    )
                )
            }
        } else {
            holder.tagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.tagsLayoutBox.removeAllViews()
        }
        // timeBox is hidden first and shown again only when calculateRestTime returns a value, so
        // it stays hidden for entries that started already or start more than an hour later. When
        // today is false, this block leaves timeBox as it is.
        if (today) {
            holder.timeBox.visibility = View.GONE
            val restTime = calculateRestTime(session.time_from!!)
            if (restTime == null) {
                holder.timeBox.visibility = View.GONE
            } else {
                holder.restTime.text = "$restTime min "
                // Under 10 minutes, the alert icon and alert color are used. For example, 7
                // minutes shows the alert, while 25 shows green text with no icon.
                if (restTime < 10) {
                    holder.restAlert.visibility = View.VISIBLE
                    holder.restTime.setTextColor(context!!.getColor(R.color.alert))
                } else {
                    holder.restAlert.visibility = View.GONE
                    holder.restTime.setTextColor(context!!.getColor(R.color.personal_green))

                }
                holder.timeBox.visibility = View.VISIBLE
            }

        }

        // While a filter is active, the card looks inactive unless at least one of its tags is in
        // filterTag, or it has no tags while filterWithoutTag is set.
        if (gConApp.settings.activeFilter) {
            holder.personalItem.background = context!!.getDrawable(R.drawable.item_shape_inactive)
            // && binds tighter than ||, so the test reads: some filter tag is among the session
            // tags, or (filterWithoutTag is set and the session has no tags). contains compares
            // tags with their equals.
            if (gConApp.settings.filterTag.any{session.tags.contains(it)} || gConApp.settings.filterWithoutTag && session.tags.isEmpty()) {
                holder.personalItem.background = context!!.getDrawable(R.drawable.item_shape)
            }
        }

        // The cast throws ClassCastException on click when the adapter was built with a context
        // that is not a Programme.
        holder.personalItem.setOnClickListener { (context as Programme).startSessionInfo(session) }
    }

    /**
     * Works like initSession but shows no hall, and on a collision it changes only the icon.
     * time_from and time_to must be non-null because of the !! checks.
     */
    private fun initTopic(holder: ViewHolder, position: Int, topic: Topic) {

        if (checkCollisions(position, topic.time_from!!, topic.time_to!!)) {
            holder.personalPoint.setImageDrawable(context!!.getDrawable(R.drawable.icontimewarning))

        } else {
            holder.personalPoint.setImageDrawable(context!!.getDrawable(R.drawable.iconadtimeline))
        }


        val bgPrimaryTag: GradientDrawable = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (topic.primaryTag == null) {
            bgPrimaryTag.setColor(context!!.getColor(R.color.item_border))
        } else {
            bgPrimaryTag.setColor(Color.parseColor(topic.primaryTag!!.color))

        }

        // Unlike sessions, the time text here has no place name after it.
        holder.sessionTime.setText("${topic.time_from} - ${topic.time_to}")
        holder.personalType.setText(context!!.getString((R.string.topic)))
        holder.personalTypeIcon.setImageDrawable(context!!.getDrawable(R.drawable.iconsession))
        holder.personalName.setText(topic.name)

        if (topic.tags.size > 0) {
            holder.tagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.tagsLayoutBox.removeAllViews()

            for (tag in topic.tags) {
                holder.tagsLayoutBox.addView(
                    TagView(
                        context!!, tag.slug, tag.color
                    )
                )
            }
        } else {
            holder.tagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.tagsLayoutBox.removeAllViews()
        }

        if (today) {
            holder.timeBox.visibility = View.GONE
            val restTime = calculateRestTime(topic.time_from!!)
            if (restTime == null) {
                holder.timeBox.visibility = View.GONE
            } else {
                holder.restTime.text = "$restTime min "
                if (restTime < 10) {
                    holder.restAlert.visibility = View.VISIBLE
                    holder.restTime.setTextColor(context!!.getColor(R.color.alert))
                } else {
                    holder.restAlert.visibility = View.GONE
                    holder.restTime.setTextColor(context!!.getColor(R.color.personal_green))

                }
                holder.timeBox.visibility = View.VISIBLE
            }
        }

        if (gConApp.settings.activeFilter) {
            holder.personalItem.background = context!!.getDrawable(R.drawable.item_shape_inactive)
            if (gConApp.settings.filterTag.any{topic.tags.contains(it)} || gConApp.settings.filterWithoutTag && topic.tags.isEmpty()) {
                holder.personalItem.background = context!!.getDrawable(R.drawable.item_shape)
            }
        }

        // topic.id must be non-null when the card is tapped, or the !! throws inside the listener.
        holder.personalItem.setOnClickListener { (context as Programme).startTopicInfo(topic.id!!) }
    }

    /**
     * A presentation takes its time, hall and countdown from its parent session, which must be
     * non-null. Its header is skipped when the row above belongs to the same session.
     */
    private fun initPresentation(holder: ViewHolder, position: Int, presentation: Presentation) {

        val session: Session = presentation.session!!
        // Presentations that follow each other in one session share the first one's header. Later
        // rows get empty time text and a hidden point, and the collision check is skipped for
        // them.
        if (checkPreviousSection(position, session)) {
            holder.sessionTime.text = ""
            holder.personalPoint.visibility = View.GONE
        } else {

            if (checkCollisions(position, session.time_from, session.time_to)) {
                holder.personalPoint.setImageDrawable(context!!.getDrawable(R.drawable.icontimewarning))

            } else {
                holder.personalPoint.setImageDrawable(context!!.getDrawable(R.drawable.iconadtimeline))
            }

            // The point is shown again here because a recycled holder may have had it hidden by
            // the grouping branch above.
            holder.sessionTime.setText("${session.time_from} - ${session.time_to}         ${session.hall()!!.name}")
            holder.personalPoint.visibility = View.VISIBLE

        }

        val bgPrimaryTag: GradientDrawable = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (presentation.primaryTag == null) {
            bgPrimaryTag.setColor(context!!.getColor(R.color.item_border))
        } else {
            bgPrimaryTag.setColor(Color.parseColor(presentation.primaryTag!!.color))

        }

        holder.personalType.setText(context!!.getString((R.string.presentation)))
        holder.personalTypeIcon.setImageDrawable(context!!.getDrawable(R.drawable.iconpresentation))
        holder.personalName.setText(presentation.name)

        // The countdown counts to the session start, not to any time of the presentation itself.
        if (today) {
            holder.timeBox.visibility = View.GONE
            val restTime = calculateRestTime(session.time_from!!)
            if (restTime == null) {
                holder.timeBox.visibility = View.GONE
            } else {
                holder.restTime.text = "$restTime min "
                if (restTime < 10) {
                    holder.restAlert.visibility = View.VISIBLE
                    holder.restTime.setTextColor(context!!.getColor(R.color.alert))
                } else {
                    holder.restAlert.visibility = View.GONE
                    holder.restTime.setTextColor(context!!.getColor(R.color.personal_green))

                }
                holder.timeBox.visibility = View.VISIBLE
            }
        }
        if (presentation.tags.size > 0) {
            holder.tagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.tagsLayoutBox.removeAllViews()

            for (tag in presentation.tags) {
                holder.tagsLayoutBox.addView(
                    TagView(
                        context!!, tag.slug, tag.color
                    )
                )
            }
        } else {
            holder.tagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.tagsLayoutBox.removeAllViews()
        }

        // Speaker rows from the holder's earlier binding are removed before the new speakers are
        // added.
        holder.participantBox.removeAllViews()
        if (presentation.speakers.isEmpty()) {
            holder.separator3.visibility = View.GONE
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE


        } else {

            holder.separator3.visibility = View.VISIBLE
            for(speaker in presentation.speakers) {
                val participant = ParticipantRow(context!!,speaker, true)
                // Each speaker row opens its own participant screen. speaker.id must be non-null
                // when tapped.
                participant.setOnClickListener{(context as Programme).startParticipantInfo(speaker.id!!, true)}
                holder.participantBox.addView(participant)
            }
            holder.participantBox.visibility = View.VISIBLE

        }

        if (gConApp.settings.activeFilter) {
            holder.personalItem.background = context!!.getDrawable(R.drawable.item_shape_inactive)
            if (gConApp.settings.filterTag.any{presentation.tags.contains(it)} || gConApp.settings.filterWithoutTag && presentation.tags.isEmpty()) {
                holder.personalItem.background = context!!.getDrawable(R.drawable.item_shape)
            }
        }

        holder.personalItem.setOnClickListener {
            (context as Programme).startPresentationInfo(presentation.id!!)
        }
    }

    /**
     * A poster takes its time and countdown from its parent topic, which must be non-null. It is
     * grouped under the first poster of that topic, in the same way presentations are grouped by
     * session.
     */
    private fun initPoster(holder: ViewHolder, position: Int, poster: Poster) {

        val topic: Topic = poster.topic!!
        // When the row above is a poster of the same topic, or that topic itself, the time text is
        // blanked and the point is hidden.
        if (checkPreviousTopic(position, topic)) {
            holder.sessionTime.setText("")
            holder.personalPoint.visibility = View.GONE
        } else {
            if (checkCollisions(position, topic.time_from!!, topic.time_to!!)) {
                holder.personalPoint.setImageDrawable(context!!.getDrawable(R.drawable.icontimewarning))

            } else {
                holder.personalPoint.setImageDrawable(context!!.getDrawable(R.drawable.iconadtimeline))

            }


            holder.sessionTime.setText("${topic.time_from} - ${topic.time_to}")
            holder.personalPoint.visibility = View.VISIBLE

        }

        val bgPrimaryTag: GradientDrawable = holder.primaryTagColor.background.mutate() as GradientDrawable
        if (poster.primaryTag == null) {
            bgPrimaryTag.setColor(context!!.getColor(R.color.item_border))
        } else {
            bgPrimaryTag.setColor(Color.parseColor(poster.primaryTag!!.color))

        }

        // Posters use the same type label and icon as presentations.
        holder.personalType.setText(context!!.getString((R.string.presentation)))
        holder.personalTypeIcon.setImageDrawable(context!!.getDrawable(R.drawable.iconpresentation))
        holder.personalName.setText(poster.name)

        if(today) {
            holder.timeBox.visibility = View.GONE
            val restTime = calculateRestTime(topic.time_from!!)
            if (restTime == null) {
                holder.timeBox.visibility = View.GONE
            } else {
                holder.restTime.text = "$restTime min "
                if (restTime < 10) {
                    holder.restAlert.visibility = View.VISIBLE
                    holder.restTime.setTextColor(context!!.getColor(R.color.alert))
                } else {
                    holder.restAlert.visibility = View.GONE
                    holder.restTime.setTextColor(context!!.getColor(R.color.personal_green))

                }
                holder.timeBox.visibility = View.VISIBLE
            }
        }

        if (poster.tags.size > 0) {
            holder.tagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.tagsLayoutBox.removeAllViews()

            for (tag in poster.tags) {
                holder.tagsLayoutBox.addView(
                    TagView(
                        context!!, tag.slug, tag.color
                    )
                )
            }
        } else {
            holder.tagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.tagsLayoutBox.removeAllViews()
        }

        // Authors are listed like presentation speakers. Each row opens the participant screen for
        // that author.
        holder.participantBox.removeAllViews()
        if (poster.authors.isEmpty()) {
            holder.separator3.visibility = View.GONE
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE


        } else {

            holder.separator3.visibility = View.VISIBLE
            for(speaker in poster.authors) {
                val participant = ParticipantRow(context!!,speaker, true)
                participant.setOnClickListener{(context as Programme).startParticipantInfo(speaker.id!!,true)}
                holder.participantBox.addView(participant)
            }
            holder.participantBox.visibility = View.VISIBLE

        }

        if (gConApp.settings.activeFilter) {
            holder.personalItem.background = context!!.getDrawable(R.drawable.item_shape_inactive)
            if (gConApp.settings.filterTag.any{poster.tags.contains(it)} || gConApp.settings.filterWithoutTag && poster.tags.isEmpty()) {
                holder.personalItem.background = context!!.getDrawable(R.drawable.item_shape)
            }
        }

        // poster.id must be non-null when the card is tapped.
        holder.personalItem.setOnClickListener {
            (context as Programme).startPosterInfo(poster.id!!)
        }
    }

    // True when the previous item belongs to the same session, so its time header is not repeated.
    private fun checkPreviousSection(position: Int, session: Session): Boolean {
        // The first row has no entry before it, so it is never grouped.
        if (position == 0) {
            return false
        }
        val previousPersonal: Personal = items!!.get(position - 1)
        if (previousPersonal.presentation != null) {
            val presentation: Presentation = previousPersonal.presentation!!
            // Uses Session's equals. A previous presentation counts only when its own session
            // equals the one given here.
            return presentation.session == session
        } else if (previousPersonal.session != null) {
            return previousPersonal.session == session;
        }
        // A previous topic or poster entry never counts as the same session.
        return false
    }

    // True when the previous item belongs to the same topic, so its time header is not repeated.
    private fun checkPreviousTopic(position: Int, topic: Topic): Boolean {
        // The first row has no entry before it, so it is never grouped.
        if (position == 0) {
            return false
        }
        val previousPersonal: Personal = items!!.get(position - 1)
        if (previousPersonal.poster != null) {
            val poster: Poster = previousPersonal.poster!!
            return poster.topic == topic
        } else if (previousPersonal.topic != null) {
            return previousPersonal.topic == topic;
        }
        // A previous presentation or session entry never counts as the same topic.
        return false
    }

    /**
     * Returns true when the given time range overlaps the time range of the entry just before. For
     * a presentation or poster, that range is the one of its parent session or topic. The first
     * row returns false without parsing anything.
     */
    private fun checkCollisions(position: Int, timeFrom: String?, timeTo: String?): Boolean {
        if (position == 0) {
            return false
        }
        // A new formatter is made on each call. Text that does not match HH:mm makes parse throw
        // ParseException.
        val dateFormat = SimpleDateFormat("HH:mm")
        val startTime: Date = dateFormat.parse(timeFrom)
        val endTime: Date = dateFormat.parse(timeTo)

        // The previous entry's kind is checked in the order presentation, session, topic, poster.
        // Its first set kind gives the range compared.
        val previousPersonal: Personal = items!!.get(position - 1)
        if (previousPersonal.presentation != null) {
            val presentation: Presentation = previousPersonal.presentation!!
            val session: Session = presentation.session!!
            val prevSessionStartTime: Date = dateFormat.parse(session.time_from)
            val prevSessionEndTime: Date = dateFormat.parse(session.time_to)
            return compareTimes(startTime, endTime, prevSessionStartTime, prevSessionEndTime)
        } else if (previousPersonal.session != null) {
            val session: Session = previousPersonal.session!!
            val prevSessionStartTime: Date = dateFormat.parse(session.time_from)
            val prevSessionEndTime: Date = dateFormat.parse(session.time_to)
            return compareTimes(startTime, endTime, prevSessionStartTime, prevSessionEndTime)

        } else if (previousPersonal.topic != null) {
            val topic: Topic = previousPersonal.topic!!
            val prevSessionStartTime: Date = dateFormat.parse(topic.time_from)
            val prevSessionEndTime: Date = dateFormat.parse(topic.time_to)
            return compareTimes(startTime, endTime, prevSessionStartTime, prevSessionEndTime)
        } else if (previousPersonal.poster != null) {
            val poster: Poster = previousPersonal.poster!!
            val topic: Topic = poster.topic!!
            val prevSessionStartTime: Date = dateFormat.parse(topic.time_from)
            val prevSessionEndTime: Date = dateFormat.parse(topic.time_to)
            return compareTimes(startTime, endTime, prevSessionStartTime, prevSessionEndTime)
        }

        // A previous entry with no kind set never collides.
        return false
    }

    // Minutes until the start time, or null when it has passed or is more than an hour away.
    private fun calculateRestTime(timeFrom: String): Int? {
        // Both times are read on the same HH:mm basis, so the difference ignores the date and only
        // works within a single day.
        val dateFormat = SimpleDateFormat("HH:mm")
        val startTime: Date = dateFormat.parse(timeFrom)
        // Formatting the current time and then parsing it drops seconds and the date. For example,
        // 10:05:42 becomes 10:05 on the same epoch day as startTime.
        val currentTime = dateFormat.parse(dateFormat.format(Date()))

        // These Log.e calls write to the error log on every bind of a row with today set.
        Log.e("Time", (startTime.time / (60 * 1000)).toString())
        Log.e(
            "CurrentTime", (currentTime.time / (60 * 1000)).toString()
        )


        // Both times are parsed with the same "HH:mm" pattern, so they fall on the same epoch day
        // and only the clock time differs. Dividing each by 60 000 turns milliseconds into whole
        // minutes. For example, a start of "10:30" with the clock at 10:05 gives 630 - 605 = 25.
        val restTime = (startTime.time / (60 * 1000)) - (currentTime.time / (60 * 1000))
        Log.e("difference", restTime.toString())


        // Only 0 to 60 minutes, both ends included, give a value. For example, 75 and -5 give
        // null, while 0 and 60 are returned.
        if(restTime > 60) {
            return null
        } else if (restTime < 0) {
            return null
        }
        // The value is within 0 to 60 here, so toInt cannot overflow.
        return restTime.toInt()
    }

    /**
     * Both ranges are half-open, so ranges that only touch do not collide. Example: 10:00-11:00
     * against a previous 10:30-11:30 gives 10:30 < 11:00 and 11:30 > 10:00, so true. Example:
     * 10:00-11:00 after 09:00-10:00 fails both tests and gives false.
     */
    private fun compareTimes(
        startTime: Date, endTime: Date, prevSessionStartTime: Date, prevSessionEndTime: Date
    ): Boolean {
        // An equal start counts as a collision on its own, so two zero-length ranges at the same
        // time also collide.
        if (startTime == prevSessionStartTime || prevSessionStartTime < endTime &&
            prevSessionEndTime > startTime
        ) {
            return true
        } else {
            return false
        }
    }

}
