/*
 * Renders a participant's detail screen as one RecyclerView list: a header row for the
 * participant, followed by rows for the presentations, posters, sessions and poster topics linked
 * to them. Each ParticipantInfoObject carries a type that getItemViewType hands back.
 * onCreateViewHolder turns that type into a holder with its layout, and onBindViewHolder routes
 * the holder to the matching initLayout method. The list must start with the participant entry at
 * index 0, because the header reads items[0] and every content row reads the entry just before it.
 * All content rows share the global tag filter in gConApp.settings and open detail screens through
 * the Programme activity.
 */
package tri.gcon.ihs2020.Fragments.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView

import java.text.SimpleDateFormat
import java.util.Date

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Day
import tri.gcon.ihs2020.Objects.ParticipantInfoObject
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.ParticipantItemView
import tri.gcon.ihs2020.UI.ParticipantRow
import tri.gcon.ihs2020.UI.TagView

/**
 * Holds the prepared entry list and the context used for inflation, string and colour lookups and
 * for building TagView and ParticipantRow children. The context is nullable, but every bind path
 * uses it with !!, so it must be set before rows are shown. The click handlers also cast it to
 * Programme, so it must be that activity.
 */
class ParticipantInfoAdapter(private val items: List<ParticipantInfoObject>, val context: Context?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One row per entry, with the header counted as a row.
     */
    override fun getItemCount() = items.size
    /**
     * The row kind comes from each entry's own type, so RecyclerView keeps separate recycling
     * pools for header, presentation, poster, session and topic rows, and a holder is only reused
     * for the same kind.
     */
    override fun getItemViewType(position: Int)  = items.get(position).type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The header is not inflated. A ParticipantItemView is built in code from the participant
        // of items[0], so the INFO entry has to sit at index 0 and carry a non-null participant.
        if (viewType == ParticipantInfoObject.INFO){
            val participant = items[0].participant
            val view = ParticipantItemView(context!!, participant!!)
            return ViewHolderParticipantInfo(view)
        }
            else if (viewType == ParticipantInfoObject.PRESENTATION){
            // Inflated with attachToRoot false, so RecyclerView attaches the row itself while the
            // parent still supplies the layout params.
            val view = LayoutInflater.from(context).inflate(R.layout.participant_info_presentation, parent, false)
            return ViewHolderPresentations(view)
        }
            else if (viewType == ParticipantInfoObject.POSTER){
                val view = LayoutInflater.from(context).inflate(R.layout.participant_info_poster, parent, false)
                return ViewHolderPosters(view)
        }
        else if (viewType == ParticipantInfoObject.SESSION){
            val view = LayoutInflater.from(context).inflate(R.layout.participant_info_session, parent, false)
            return ViewHolderSession(view)
        }

        else if (viewType == ParticipantInfoObject.TOPIC){
            val view = LayoutInflater.from(context).inflate(R.layout.participant_info_topic, parent, false)
            return ViewHolderTopic(view)
        }

        else {
            val view = LayoutInflater.from(context).inflate(R.layout.participant_info_topic, parent, false)
            return ViewHolderParticipantInfo(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {
        // itemViewType is the type recorded when this holder was created, and it matches
        // getItemViewType for the position, so each cast below lines up with the holder class
        // onCreateViewHolder built.
        val viewType = holder.itemViewType

        if (viewType == ParticipantInfoObject.INFO)
            this.initLayoutInfo(holder as ViewHolderParticipantInfo)
        else if (viewType == ParticipantInfoObject.PRESENTATION)
            // Content rows receive the adapter position so they can inspect the entries before and
            // after them for grouping.
            this.initLayoutPresentation(holder as ViewHolderPresentations, listPosition)
        else if (viewType == ParticipantInfoObject.POSTER)
            this.initLayoutPoster(holder as ViewHolderPosters, listPosition)
        else if (viewType == ParticipantInfoObject.SESSION)
            this.initLayoutSession(holder as ViewHolderSession, listPosition)
        else if (viewType == ParticipantInfoObject.TOPIC)
            // A type outside these five leaves the holder unbound.
            this.initLayoutTopic(holder as ViewHolderTopic, listPosition)
    }

    /**
     * The header holder casts its view to ParticipantItemView and finds the photo, name, company
     * and country views inside it by id.
     */
    class ViewHolderParticipantInfo(view: View): RecyclerView.ViewHolder(view) {
        val wholeView = view as ParticipantItemView
        val participantPhoto = view.findViewById<RoundedImageView>(R.id.participant_photo)
        val participantName = view.findViewById<TextView>(R.id.participant_name)
        val participantCompany = view.findViewById<TextView>(R.id.participant_company)
        val participantCountry = view.findViewById<TextView>(R.id.participant_country)
    }

    private fun initLayoutInfo(holder: ViewHolderParticipantInfo) {
        // Always reads items[0] rather than a bound position, which is why the header only works
        // as the first entry.
        val participant = this.items[0].participant

            // Photo loading is delegated to ParticipantItemView.setImg and runs only when a photo
            // file name is present. The participant itself must be non-null here.
            if(!participant!!.photo_file.isNullOrEmpty())
                holder.wholeView.setImg()
            // The display name is built from optional leading titles, first name and surname, then
            // a comma and the trailing titles. For example, titles_before "Dr.", firstname "A",
            // surname "B" and title_after "PhD" give "Dr. A B, PhD", while empty titles leave just
            // "A B".
            var name = participant.firstname + " " + participant.surname
            if (participant.titles_before.isNotEmpty())
                name = participant.titles_before + " " + name
            if (participant.title_after.isNotEmpty())
                name += ", " + participant.title_after
            holder.participantName.text = name
            // When the company is empty, neither the text nor the visibility of the company view
            // is touched.
            if (participant.company.isNotEmpty()) {
                holder.participantCompany.text = participant.company
                holder.participantCompany.visibility = View.VISIBLE
            }

            // Country is hidden when empty and shown otherwise, and its text is assigned in both
            // cases.
            if (participant.country.isEmpty())
                holder.participantCountry.visibility = View.GONE
            else
                holder.participantCountry.visibility = View.VISIBLE
            holder.participantCountry.text = participant.country
            holder.participantPhoto.visibility = View.VISIBLE
    }

    /**
     * Caches the presentation row's views once per holder, so binding does not repeat
     * findViewById. The primary tag strip's background must be a GradientDrawable, because the
     * bind code casts it to recolour it.
     */
    class ViewHolderPresentations(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor = view.findViewById<View>(R.id.presentation_primary_tag)
        val presentationName = view.findViewById<TextView>(R.id.presentation_name)
        val point = view.findViewById<ImageView>(R.id.presentation_point)
        val presentationHall = view.findViewById<TextView>(R.id.presentation_hall)
        val presentationTagBox = view.findViewById<LinearLayout>(R.id.presentation_tags_box)
        val presentationTagsLayoutBox = view.findViewById<LinearLayout>(R.id.presentation_tags_layout_box)
        val separator2 = view.findViewById<View>(R.id.presentation_separator2)
        val separator3 = view.findViewById<View>(R.id.presentation_separator3)
        val participantBox = view.findViewById<LinearLayout>(R.id.presentation_participant_box)
        val presentationTitle = view.findViewById<TextView>(R.id.presentation_box_title)
        val presetationTime = view.findViewById<TextView>(R.id.presentation_time)
        val LastLine = view.findViewById<View>(R.id.presentation_lastline)
        val rootBox = view.findViewById<ConstraintLayout>(R.id.presentation_item)
        val overlayBox = view.findViewById<RelativeLayout>(R.id.presentation_box_overlay)
    }

    private fun initLayoutPresentation(holder: ViewHolderPresentations, position:Int) {
        // This method reads position - 1 and position + 1 below, so it must never be bound at
        // position 0. The INFO header at index 0 guarantees that.
        val presentation = items[position].presentation
        val session_day: Day?
        holder.presentationName.text = presentation?.name
        // The session and its hall() are force-unwrapped, so every listed presentation needs a
        // session with a hall.
        holder.presentationHall.text = presentation?.session!!.hall()!!.name
        // The connector line under a row is drawn for every row except the very last entry of the
        // list.
        holder.LastLine.visibility = if (position < this.items.size - 1) View.VISIBLE else View.GONE
        // Only the first presentation in a consecutive run shows the bullet point and sets the
        // heading; later ones hide the point and leave the heading text untouched. For example,
        // with items [INFO, PRES, PRES, POSTER], position 1 gets the point and the plural heading
        // because position 2 is also a presentation, while position 2 hides its point.
        if (this.items[position - 1].type == ParticipantInfoObject.PRESENTATION)
            holder.point.visibility = View.GONE
        else {
            holder.point.visibility = View.VISIBLE
            // The heading is plural only when the next entry is of the same kind. The last entry
            // of the list always gets the singular heading and loses its connector line.
            if (position < this.items.size - 1) {
                if (this.items[position + 1].type == ParticipantInfoObject.PRESENTATION)
                    holder.presentationTitle.text = context!!.getString(R.string.author_or_speaker_in_these_presentations)
                else
                    holder.presentationTitle.text = context!!.getString(R.string.author_or_speaker_in_this_presentation)
            }
            else{
                holder.presentationTitle.text = context!!.getString(R.string.author_or_speaker_in_this_presentation)
                holder.LastLine.visibility = View.GONE
            }
        }

        // mutate() gives this row its own drawable state, so setting the colour does not spread to
        // other views inflated with the same background resource.
        var primaryTagColorDrawable = holder.primaryTagColor.getBackground().mutate() as GradientDrawable
        // Without a primary tag, the strip uses the neutral item_border colour. Otherwise the
        // tag's colour string goes through Color.parseColor, which accepts forms such as "#RRGGBB"
        // and throws on text it cannot parse.
        if (presentation?.primaryTag == null) {
            primaryTagColorDrawable.setColor(context!!.getColor(R.color.item_border))
        } else
            primaryTagColorDrawable.setColor(Color.parseColor(presentation?.primaryTag!!.color))

        if (presentation!!.tags.size > 0) {
            holder.presentationTagBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            // Tag chips are cleared before new ones are added because the holder may be recycled
            // from another entry; otherwise chips would pile up across binds.
            holder.presentationTagsLayoutBox.removeAllViews()

            presentation.tags.forEach{
                val text = it.slug
                val color = it.color
                holder.presentationTagsLayoutBox.addView(TagView(context!!, text, color))
            }
        } else {
            holder.presentationTagBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            // Cleared in the empty case too, so no chips from an earlier bind stay inside the
            // hidden box.
            holder.presentationTagsLayoutBox.removeAllViews()
        }

        // The overlay is reset to hidden, then, while a filter is active, shown unless the item
        // passes the filter. It passes when filterWithoutTag is on and it has no tags, or when any
        // of its tags is in filterTag. For example, with filterTag [X], an item tagged X keeps the
        // overlay hidden, while one tagged only Y gets it shown.
        holder.overlayBox.visibility = View.GONE
        if (gConApp.settings.activeFilter){
            holder.overlayBox.visibility = View.VISIBLE
            if (gConApp.settings.filterWithoutTag)
                if (presentation.tags.size == 0)
                    holder.overlayBox.visibility = View.GONE
            for (tag in gConApp.settings.filterTag)
                // contains relies on the tag type's equality, so filterTag must hold objects that
                // compare equal to the presentation's own tags.
                if (presentation.tags.contains(tag))
                    holder.overlayBox.visibility = View.GONE
        }

        // The session must be non-null again here, and its day supplies the date prefix. The end
        // time is derived by calculateTime: a start of "09:30" with time 45 reads "09:30 - 10:15"
        // after the date and three spaces.
        session_day = presentation.session!!.day
        // presentation.time holds the duration in minutes
        holder.presetationTime.text = session_day?.formatString() + "   " + presentation.start_time + " - " + calculateTime(presentation.start_time, presentation.time.toInt())
        // Speakers are listed first with the flag true, then authors with false. Each row opens
        // that person's detail screen through Programme.startParticipantInfo, so every speaker and
        // author needs a non-null id.
        if (presentation.speakers.isNotEmpty() || presentation.authors.isNotEmpty()) {
            holder.separator3.visibility = View.VISIBLE
            // The participant rows are removed before rebuilding, for the same recycling reason as
            // the tag chips.
            holder.participantBox.removeAllViews()

            presentation.speakers.forEach { speaker ->
                val row = ParticipantRow(context!!, speaker, true)
                row.setOnClickListener {
                    (context as Programme)?.startParticipantInfo(speaker.id!!, true)
                }

                holder.participantBox.addView(row)
            }

            presentation.authors.forEach { author ->
                val row = ParticipantRow(context!!, author, false)
                row.setOnClickListener {
                    (context as Programme)?.startParticipantInfo(author.id!!, true)
                }
                holder.participantBox.addView(row)
            }
            holder.participantBox.visibility = View.VISIBLE
        }
        else{
            holder.separator3.visibility = View.GONE
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE
        }
        // Tapping the row opens the presentation's own detail screen. setOnClickListener replaces
        // the previous listener on every bind, so a recycled row never opens the entry it showed
        // before.
        holder.itemView.setOnClickListener {
            (context as Programme)?.startPresentationInfo(presentation?.id!!)
        }
    }

    /**
     * Session rows mirror the presentation holder but replace the participant list with a
     * presentation-count badge.
     */
    class ViewHolderSession(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor = view.findViewById<View>(R.id.session_primary_tag)
        val point = view.findViewById<ImageView>(R.id.session_point)
        val sessionTitle = view.findViewById<TextView>(R.id.session_box_title)
        val tvSessionName = view.findViewById<TextView>(R.id.session_name)
        val tvSessionTime = view.findViewById<TextView>(R.id.session_time)
        val tvSessionHall = view.findViewById<TextView>(R.id.session_hall)
        val sessionTagsBox = view.findViewById<LinearLayout>(R.id.session_tags_box)
        val sessionTagsLayoutBox = view.findViewById<LinearLayout>(R.id.session_tags_layout_box)
        val separator2 = view.findViewById<View>(R.id.session_separator2)
        val tvPresentationCount = view.findViewById<TextView>(R.id.presentation_count)
        val presentationCountBox = view.findViewById<LinearLayout>(R.id.presentation_count_box)
        val LastLine = view.findViewById<View>(R.id.session_lastline)
        val rootBox = view.findViewById<ConstraintLayout>(R.id.session_item)
        val overlayBox = view.findViewById<RelativeLayout>(R.id.session_box_overlay)
    }

    private fun initLayoutSession(holder: ViewHolderSession, position:Int) {
        // Session rows follow the same layout rules as presentation rows, but use chair headings.
        // The session day and hall must be non-null, and the time range is taken directly from
        // time_from and time_to rather than computed.
        val session = items[position].session
        holder.tvSessionName.text = session?.name
        holder.tvSessionTime.text = session?.day!!.formatString() + "   " + session.time_from + " - " + session.time_to
        holder.tvSessionHall.text = session.hall()!!.name
        holder.LastLine.visibility = if (position < this.items.size - 1) View.VISIBLE else View.GONE
        // This reads position - 1 and relies on the header at index 0. Only the first session of a
        // consecutive run gets the point and the chair heading.
        if (this.items[position - 1].type == ParticipantInfoObject.SESSION)
            holder.point.visibility = View.GONE
        else {
            holder.point.visibility = View.VISIBLE
            if (position < this.items.size - 1) {
                if (this.items[position + 1].type == ParticipantInfoObject.SESSION)
                    holder.sessionTitle.text = context!!.getString(R.string.chair_in_these_sessions)
                else
                    holder.sessionTitle.text = context!!.getString(R.string.chair_in_this_session)
            }
            else{
                holder.LastLine.visibility = View.GONE
                holder.sessionTitle.text = context!!.getString(R.string.chair_in_this_session)
            }
        }

        // mutate() again keeps the recolouring local to this row.
        val primaryTagColorDrawable = holder.primaryTagColor.getBackground().mutate() as GradientDrawable
        if (session.primaryTag == null)
            primaryTagColorDrawable.setColor(context!!.getColor(R.color.item_border))
        else
            primaryTagColorDrawable.setColor(Color.parseColor(session.primaryTag!!.color))

        // The presentation-count badge is shown only for a positive count; zero hides it.
        if (session.presentationsCount > 0) {
            holder.tvPresentationCount.text = session.presentationsCount.toString()
            holder.presentationCountBox.visibility = View.VISIBLE
        }
        else
            holder.presentationCountBox.visibility = View.GONE

        // Tag chips are rebuilt into a cleared box, as in presentation rows.
        if (session.tags.size > 0) {
            holder.sessionTagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.sessionTagsLayoutBox.removeAllViews()

            session.tags.forEach{
                val text = it.slug
                val color = it.color
                holder.sessionTagsLayoutBox.addView(TagView(context!!, text, color))
            }
        }
        else {
            holder.sessionTagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.sessionTagsLayoutBox.removeAllViews()
        }
        // Uses the same filter overlay rule as presentation rows.
        holder.overlayBox.visibility = View.GONE
        if (gConApp.settings.activeFilter){
            holder.overlayBox.visibility = View.VISIBLE
            if (gConApp.settings.filterWithoutTag)
                if (session.tags.size == 0)
                    holder.overlayBox.visibility = View.GONE
            for (tag in gConApp.settings.filterTag)
                if (session.tags.contains(tag))
                    holder.overlayBox.visibility = View.GONE

        }
        // The whole session object, not just an id, is handed to the detail screen.
        holder.itemView.setOnClickListener {
            (context as Programme)?.startSessionInfo(session)
        }
    }

    /**
     * Topic rows carry a poster-count badge instead of a participant list.
     */
    class ViewHolderTopic(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor = view.findViewById<View>(R.id.topic_primary_tag)
        val point = view.findViewById<ImageView>(R.id.topic_point)
        val topicTitle = view.findViewById<TextView>(R.id.topic_box_title)
        val topicName = view.findViewById<TextView>(R.id.topic_name)
        val topicTime = view.findViewById<TextView>(R.id.topic_time)
        val topicTagsBox = view.findViewById<LinearLayout>(R.id.topic_tags_box)
        val topicTagsLayoutBox = view.findViewById<LinearLayout>(R.id.topic_tags_layout_box)
        val separator2 = view.findViewById<View>(R.id.topic_separator2)
        val postersCount = view.findViewById<TextView>(R.id.poster_count)
        val posterCountBox = view.findViewById<LinearLayout>(R.id.poster_count_box)
        val LastLine = view.findViewById<View>(R.id.topic_lastline)
        val rootBox = view.findViewById<ConstraintLayout>(R.id.item)
        val overlayBox = view.findViewById<RelativeLayout>(R.id.topic_box_overlay)
    }

    private fun initLayoutTopic(holder: ViewHolderTopic, position:Int) {
        // Moderator rows for poster topics. The day is optional here, unlike for sessions, but the
        // topic itself must be non-null from the tag-colour step onward.
        val topic = items[position].topic
        holder.topicName.text = topic?.name
        // With no day, the time text is cleared, so a recycled row does not show an earlier
        // topic's time.
        if (topic?.day != null)
        holder.topicTime.text = topic.day!!.formatString() + "  " + topic.time_from + " - " + topic.time_to
        else
            holder.topicTime.text = ""
        // The connector line and grouping follow the other row kinds, using moderator headings for
        // poster sessions.
        holder.LastLine.visibility = if (position < this.items.size - 1) View.VISIBLE else View.GONE
        if (this.items[position - 1].type == ParticipantInfoObject.TOPIC)
            holder.point.visibility = View.GONE
        else {
            holder.point.visibility = View.VISIBLE
            if (position < this.items.size - 1) {
                if (this.items[position + 1].type == ParticipantInfoObject.TOPIC)
                    holder.topicTitle.text = context!!.getString(R.string.moderator_in_these_poster_sessions)
                else
                    holder.topicTitle.text = context!!.getString(R.string.moderator_in_this_poster_session)
            }
            else{
                holder.topicTitle.text = context!!.getString(R.string.moderator_in_this_poster_session)
                holder.LastLine.visibility = View.GONE
            }
        }

        val primaryTagColorDrawable = holder.primaryTagColor.getBackground().mutate() as GradientDrawable
        if (topic!!.primaryTag == null)
            primaryTagColorDrawable.setColor(context!!.getColor(R.color.item_border))

        else
            primaryTagColorDrawable.setColor(Color.parseColor(topic.primaryTag!!.color))
        // The poster-count badge appears only for a positive count.
        if (topic.postersCount > 0) {
            holder.postersCount.text = topic.postersCount.toString()
            holder.posterCountBox.visibility = View.VISIBLE
        }
        else
            holder.posterCountBox.visibility = View.GONE

        // Chips are cleared and rebuilt for recycled holders, as in the other rows.
        if (topic.tags.size > 0) {
            holder.topicTagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.topicTagsLayoutBox.removeAllViews()

            topic.tags.forEach{
                val text = it.slug
                val color = it.color
                holder.topicTagsLayoutBox.addView(TagView(context!!, text, color))
            }
        }
        else {
            holder.topicTagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.topicTagsLayoutBox.removeAllViews()
        }
        // Uses the same filter overlay rule as the other content rows.
        holder.overlayBox.visibility = View.GONE
        if (gConApp.settings.activeFilter){
            holder.overlayBox.visibility = View.VISIBLE
            if (gConApp.settings.filterWithoutTag)
                if (topic.tags.size == 0)
                    holder.overlayBox.visibility = View.GONE
            for (tag in gConApp.settings.filterTag)
                if (topic.tags.contains(tag))
                    holder.overlayBox.visibility = View.GONE

        }
        // Opens the topic by id, so the topic must have a non-null id.
        holder.itemView.setOnClickListener {
            (context as Programme)?.startTopicInfo(topic?.id!!)
        }
    }

    /**
     * Poster rows add a time box with its own separator1 and list authors below separator3.
     */
    class ViewHolderPosters(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor = view.findViewById<View>(R.id.poster_primary_tag)
        val posterName = view.findViewById<TextView>(R.id.poster_name)
        val point = view.findViewById<ImageView>(R.id.poster_point)
        val posterTitle = view.findViewById<TextView>(R.id.poster_box_title)
        val posterTagBox = view.findViewById<LinearLayout>(R.id.poster_tags_box)
        val posterTagsLayoutBox = view.findViewById<LinearLayout>(R.id.poster_tags_layout_box)
        val separator1 = view.findViewById<View>(R.id.poster_separator1)
        val separator2 = view.findViewById<View>(R.id.poster_separator2)
        val separator3 = view.findViewById<View>(R.id.poster_separator3)
        val participantBox = view.findViewById<LinearLayout>(R.id.participant_box)
        val topicTime = view.findViewById<TextView>(R.id.topic_time)
        val timeBox = view.findViewById<LinearLayout>(R.id.poster_time_box)
        val LastLine = view.findViewById<View>(R.id.poster_lastline)
        val rootBox = view.findViewById<ConstraintLayout>(R.id.poster_item)
        val overlayBox = view.findViewById<RelativeLayout>(R.id.poster_box_overlay)
    }

    private fun initLayoutPoster(holder: ViewHolderPosters, position:Int) {
        // Poster rows list authors only and show the time of the poster's topic without a day.
        // Grouping and headings use the author-of-poster strings.
        val poster = items[position].poster

        holder.posterName.text = poster?.name
        holder.LastLine.visibility = if (position < this.items.size - 1) View.VISIBLE else View.GONE
        // Relies on the header at index 0, like the other content rows, when reading the previous
        // entry.
        if (this.items[position - 1].type == ParticipantInfoObject.POSTER)
            holder.point.visibility = View.GONE
        else {
            holder.point.visibility = View.VISIBLE
            if (position < this.items.size - 1) {
                if (this.items[position + 1].type == ParticipantInfoObject.POSTER)
                    holder.posterTitle.text = context!!.getString(R.string.author_of_these_posters)
                else
                    holder.posterTitle.text = context!!.getString(R.string.author_of_this_poster)
            }
            else{
                holder.posterTitle.text = context!!.getString(R.string.author_of_this_poster)
                holder.LastLine.visibility = View.GONE
            }
        }

        // mutate() keeps the recolouring local to this row. The poster must be non-null from here
        // on.
        val primaryTagColorDrawable = holder.primaryTagColor.getBackground().mutate() as GradientDrawable
        if (poster!!.primaryTag == null)
            primaryTagColorDrawable.setColor(context!!.getColor(R.color.item_border))
        else
            primaryTagColorDrawable.setColor(Color.parseColor(poster.primaryTag!!.color))

        // Tag chips are rebuilt in a cleared box.
        if (poster.tags.size > 0) {
            holder.posterTagBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.posterTagsLayoutBox.removeAllViews()

            poster.tags.forEach{
                val text = it.slug
                val color = it.color
                holder.posterTagsLayoutBox.addView(TagView(context!!, text, color))
            }
        } else {
            holder.posterTagBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.posterTagsLayoutBox.removeAllViews()
        }
        // The poster's topic must be non-null. Its time box and the separator above it are hidden
        // when time_from is null or empty; otherwise the box shows "time_from - time_to".
        val topic = poster?.topic
        if (topic!!.time_from.isNullOrEmpty()){
            holder.timeBox.visibility = View.GONE
            holder.separator1.visibility = View.GONE
        }
        else{
            holder.timeBox.visibility = View.VISIBLE
            holder.separator1.visibility = View.VISIBLE
            holder.topicTime.text = topic.time_from + " - " + topic.time_to
        }

        // The authors list must be non-null. Each author row uses the false flag and opens that
        // participant's screen, so every author needs an id.
        if (poster?.authors?.isNotEmpty()!!) {
            holder.participantBox.removeAllViews()

            holder.separator3.visibility = View.VISIBLE
            poster.authors.forEach { author ->
                val row = ParticipantRow(context!!, author, false)
                row.setOnClickListener {
                    (context as Programme)?.startParticipantInfo(author.id!!, true)
                }
                holder.participantBox.addView(row)
            }
            holder.participantBox.visibility = View.VISIBLE
        }
        else{
            holder.separator3.visibility = View.GONE
            holder.participantBox.removeAllViews()
            holder.participantBox.visibility = View.GONE
        }
        // Uses the same filter overlay rule as the other content rows.
        holder.overlayBox.visibility = View.GONE
        if (gConApp.settings.activeFilter){
            holder.overlayBox.visibility = View.VISIBLE
            if (gConApp.settings.filterWithoutTag)
                if (poster.tags.size == 0)
                    holder.overlayBox.visibility = View.GONE
            for (tag in gConApp.settings.filterTag)
                if (poster.tags.contains(tag))
                    holder.overlayBox.visibility = View.GONE
        }
        // Opens the poster's detail screen by id.
        holder.itemView.setOnClickListener {
            (context as Programme)?.startPosterInfo(poster?.id!!)
        }
    }

    // Returns the "HH:mm" time that lies duration minutes after time
    private fun calculateTime(time: String, duration: Int): String{
        // 24-hour pattern, parsed and formatted in the default time zone. Only hours and minutes
        // take part, so the date part of the parsed value has no effect on the result.
        val dateFormat = SimpleDateFormat("HH:mm")
        // Text that does not match "HH:mm" makes parse throw ParseException, so start_time must
        // use that form.
        val d: Date = dateFormat.parse(time)
        // Minutes are converted to milliseconds and added. The formatted result wraps past
        // midnight; for example, "23:30" with 45 gives "00:15".
        val end = Date(d.time + duration * 60000)
        val result =  dateFormat.format(end)
        return result
    }
}
