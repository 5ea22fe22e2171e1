/*
 * Displays search results in a RecyclerView whose rows are SearchObject entries, each item's type
 * field choosing both the layout to inflate and the bind routine. Three status types share the
 * search_nothing layout: an empty row, a "searching" row and a prompt to type a query. Five result
 * types (participant, session, presentation, topic, poster) each have their own layout.
 * Consecutive items of one type form a group: the header text and point show on the group's first
 * row, the header is plural when the next item has the same type, and the divider is hidden on the
 * list's final row. Tapping a result casts the context to Programme and opens that item's detail
 * screen.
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

import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Objects.SearchObject
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.ParticipantRow

/**
 * The order of items matters, because each row looks at its neighbours to decide its header and
 * divider. The context supplies strings, colours and inflation, and it must be a Programme
 * activity or every click handler throws ClassCastException.
 */
class SearchAdapter(private val items:List<SearchObject>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size;
    }
    override fun getItemViewType(position: Int): Int {
        // The view type is the item's own type code, so onCreateViewHolder and onBindViewHolder
        // both branch on the same SearchObject constants.
        return items.get(position).type;
    }
    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): RecyclerView.ViewHolder {
        if(viewType == SearchObject.NOTHNING){
            val mView = LayoutInflater.from(context)
                .inflate(R.layout.search_nothing, parent, false)
            return ViewHolderNothing(mView)
        }
        if(viewType == SearchObject.SEARCHING){
            val mView = LayoutInflater.from(context)
                .inflate(R.layout.search_nothing, parent, false)
            return ViewHolderSearching(mView)
        }
        // STARTSEARCH reuses ViewHolderSearching, which the bind step relies on when it casts this
        // holder, so changing the holder class here would break that cast.
        if(viewType == SearchObject.STARTSEARCH){
            val mView = LayoutInflater.from(context)
                .inflate(R.layout.search_nothing, parent, false)
            return ViewHolderSearching(mView)
        }
        if(viewType == SearchObject.PARTICIPANT){
            val mView = LayoutInflater.from(context)
                .inflate(R.layout.search_participant_item, parent, false)
            return ViewHolderParticipant(mView)
        }
        if (viewType == SearchObject.SESSION){
            val mView = LayoutInflater.from(context)
                .inflate(R.layout.search_session_item, parent, false)
            return ViewHolderSession(mView)
        }
        if (viewType == SearchObject.PRESENTATION){
            val mView = LayoutInflater.from(context)
                .inflate(R.layout.search_presentation_item, parent, false)
            return ViewHolderPresentations(mView)
        }
        if (viewType == SearchObject.TOPIC){
            val mView = LayoutInflater.from(context)
                .inflate(R.layout.search_topic_item, parent, false)
            return ViewHolderTopic(mView)
        }
        if (viewType == SearchObject.POSTER){
            val mView = LayoutInflater.from(context)
                .inflate(R.layout.search_poster_item, parent, false)
            return ViewHolderPoster(mView)
        }
        // A type code that matches no branch gets an empty status row, and onBindViewHolder has no
        // branch for it either, so it keeps its inflated contents.
        val mView = LayoutInflater.from(context)
            .inflate(R.layout.search_nothing, parent, false)
        return ViewHolderNothing(mView)
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {
        // Branching on the holder's itemViewType rather than re-reading the item keeps each cast
        // matched to the holder class that onCreateViewHolder built for that same type.
        val type = holder.itemViewType;
        if (type == SearchObject.NOTHNING){
            initLayoutNothing(holder as ViewHolderNothing);
        }else if (type == SearchObject.SEARCHING) {
            initLayoutSearching(holder as ViewHolderSearching);
        }else if (type == SearchObject.STARTSEARCH) {
            initLayoutStartSearch(holder as ViewHolderSearching);
        }else if (type == SearchObject.PARTICIPANT) {
            initLayoutParticipant(holder as ViewHolderParticipant,listPosition);
        }else if (type == SearchObject.SESSION){
            initLayoutSession(holder as ViewHolderSession,listPosition);
        }else if (type == SearchObject.PRESENTATION){
            initLayoutPresentation(holder as ViewHolderPresentations,listPosition);
        }else if (type == SearchObject.TOPIC){
            initLayoutTopic(holder as ViewHolderTopic, listPosition);
        }else if (type == SearchObject.POSTER){
            initLayoutPoster(holder as ViewHolderPoster, listPosition);
        }
    }

    private fun initLayoutSearching(holder:ViewHolderSearching) {
        holder.title.setText(context.getString(R.string.searching))
    }

    /**
     * Uses the same holder and layout as the searching row and differs only in the text it writes.
     */
    private fun initLayoutStartSearch(holder:ViewHolderSearching) {
        holder.title.setText(context.getString(R.string.write_what_to_search))
    }

    private fun initLayoutParticipant(holder: ViewHolderParticipant, position: Int) {
        // Holders are recycled, so the ParticipantRow added on an earlier bind is still inside the
        // box; without clearing it, rows would stack up.
        holder.participantBox.removeAllViews()
        val participant = items.get(position).participant;
        // The title is cleared first because only position 0 writes it, and a recycled holder
        // would otherwise keep an older header.
        holder.title.setText("");
        // Unlike the other result types, the participant header and point appear only when this is
        // the very first item, and the previous item is not checked.
        if(position == 0){
            holder.point.visibility = View.VISIBLE;
            // The header is plural when the next item is also a participant. For [P, P, S],
            // position 0 reads found_participants; for [P, S] or a single [P], it reads
            // found_participant.
            if(position + 1 != getItemCount()){
                if(items.get(position + 1).type == SearchObject.PARTICIPANT){
                    holder.title.setText(context.getString(R.string.found_participants))
                }else{
                    holder.title.setText(context.getString(R.string.found_participant))
                }
            }else{
              holder.title.setText(context.getString(R.string.found_participant))
            }
        }else{
            holder.point.visibility = View.GONE;
        }

        // The divider below the row is hidden only on the last item of the whole list, whatever
        // its type.
        if (position + 1 == getItemCount()) {
            holder.lastLine.visibility = View.GONE;
        } else {
            holder.lastLine.visibility = View.VISIBLE;
        }
        val row = ParticipantRow(context,participant,false,true);
        // The id is force-unwrapped, so a participant with a null id throws when tapped, not when
        // bound.
        holder.itemView.setOnClickListener {
            (context as Programme).startParticipantInfo(participant.id!!,true);
        }
        holder.participantBox.addView(row)
    }

    private fun initLayoutSession(holder:ViewHolderSession, position:Int) {
        val session = items.get(position).session;
        holder.tvSessionName.setText(session.name);
        // Builds "<day>   <from> - <to>" and throws NullPointerException if the session has no
        // day; the next line does the same if hall() returns null.
        holder.tvSessionTime.setText(session.day!!.formatString()+ "   " + session.time_from+" - "+session.time_to);
        holder.tvSessionHall.setText(session.hall()!!.name);
        // The header and point show when this row starts a run of sessions: at position 0, or when
        // the previous item has a different type. Later rows in the run hide both.
        if(position == 0){
            holder.point.visibility = View.VISIBLE;
            holder.sessionTitle.visibility = View.VISIBLE;
        }else{
            if(items.get(position-1).type == SearchObject.SESSION){
                holder.point.visibility = View.GONE;
                holder.sessionTitle.visibility = View.GONE;
            }else{
                holder.point.visibility = View.VISIBLE;
                holder.sessionTitle.visibility = View.VISIBLE;
            }
        }
        // The header text is set even when the header is hidden, and it is plural only if the next
        // item is also a session. For [T, S, S], position 1 shows found_sessions and position 2
        // hides its header.
        if(position < items.size - 1){
            if(items.get(position + 1).type == SearchObject.SESSION){
                holder.sessionTitle.setText(context.getString(R.string.found_sessions));
            }else{
                holder.sessionTitle.setText(context.getString(R.string.found_session));
            }
        }else{
            holder.sessionTitle.setText(context.getString(R.string.found_session));
        }

        if (position + 1 == getItemCount()) {
            holder.lastLine.visibility = View.GONE;
        } else {
            holder.lastLine.visibility = View.VISIBLE;
        }
        // This casts the tag view's background to GradientDrawable, so the layout must give it a
        // shape drawable. The colour is written onto that drawable, mutated so that only this view
        // holds it.
        val primaryTagColor = holder.primaryTagColor.background.mutate() as GradientDrawable
        // Without a primary tag the strip uses item_border. Otherwise the tag's colour string goes
        // through Color.parseColor, which throws IllegalArgumentException if it cannot parse it.
        if(session.primaryTag == null){
            primaryTagColor.setColor(context.getColor(R.color.item_border));
        }else{
            primaryTagColor.setColor(Color.parseColor(session.primaryTag!!.color));
        }
        holder.itemView.setOnClickListener {
            (context as Programme).startSessionInfo(session);
        }
    }
    private fun initLayoutPresentation(holder:ViewHolderPresentations, position:Int) {
        val presentation = items.get(position).presentation;
        holder.presentationName.setText(presentation.name);
        holder.presentationHall.setText(presentation.session!!.hall()!!.name);
        // The divider is reset to visible on every bind, because a recycled holder may still carry
        // the GONE set below for a last row.
        holder.lastLine.visibility = View.VISIBLE;
        // Shows the header on the first presentation of a run, meaning position 0 or a different
        // type before it, using the same grouping rule as sessions.
        if(position == 0){
            holder.point.visibility = View.VISIBLE;
            holder.presentationTitle.visibility = View.VISIBLE;
        }else{
            if(items.get(position-1).type == SearchObject.PRESENTATION){
                holder.point.visibility = View.GONE;
                holder.presentationTitle.visibility = View.GONE;
            }else{
                holder.point.visibility = View.VISIBLE;
                holder.presentationTitle.visibility = View.VISIBLE;
            }
        }
        // Being the last item in the list both forces the singular header and hides the divider.
        if(position < items.size - 1){
            if(items.get(position + 1).type == SearchObject.PRESENTATION){
                holder.presentationTitle.setText(context.getString(R.string.found_presentations));
            }else{
                holder.presentationTitle.setText(context.getString(R.string.found_presentation));
            }
        }else{
            holder.presentationTitle.setText(context.getString(R.string.found_presentation));
            holder.lastLine.visibility = View.GONE;
        }

        val primaryTagColor = holder.primaryTagColor.background.mutate() as GradientDrawable
        if(presentation.primaryTag == null){
            primaryTagColor.setColor(context.getColor(R.color.item_border));
        }else{
            primaryTagColor.setColor(Color.parseColor(presentation.primaryTag!!.color));
        }
        // The end time is the start time plus the presentation's time field read as minutes. For
        // example, start "09:30" with time "45" shows "09:30 - 10:15". Integer.parseInt throws
        // NumberFormatException if time is not a whole number.
        holder.presetationTime.setText(presentation.session!!.day?.formatString()+ "   " + presentation.start_time+" - "+ calculateTime(presentation.start_time,Integer.parseInt(presentation.time)));

        // A null presentation id throws on tap because of the force-unwrap.
        holder.itemView.setOnClickListener {
            (context as Programme).startPresentationInfo(presentation.id!!);
        }

    }

    private fun initLayoutTopic(holder: ViewHolderTopic, position: Int) {
        val topic = items.get(position).topic;
        Log.e("topic",topic.name);
        holder.topicName.setText(topic.name);
        // The time box is shown only when the topic has a day. Otherwise it is hidden, and its
        // text is left as a recycled holder had it, which stays out of sight.
        if(topic.day != null) {
            holder.topicTime.setText(topic.day!!.formatString()+ "  " + topic.time_from + " - " + topic.time_to);
            holder.timebox.visibility = View.VISIBLE;
        }else{
            holder.timebox.visibility = View.GONE;
        }
        // The divider is reset to visible first, then hidden below when this topic is the final
        // item.
        holder.lastLine.visibility = View.VISIBLE
        // Applies the same rule as the other result types: the header and point appear on a run's
        // first topic, and the header is plural if the next item is also a topic.
        if(position == 0){
            holder.point.visibility = View.VISIBLE;
            holder.topicTitle.visibility = View.VISIBLE;
        }else{
            if(items.get(position-1).type == SearchObject.TOPIC){
                holder.point.visibility = View.GONE;
                holder.topicTitle.visibility = View.GONE;
            }else{
                holder.point.visibility = View.VISIBLE;
                holder.topicTitle.visibility = View.VISIBLE;
            }
        }
        if(position < items.size - 1){
            if(items.get(position + 1).type == SearchObject.TOPIC){
                holder.topicTitle.setText(context.getString(R.string.found_topics));
            }else{
                holder.topicTitle.setText(context.getString(R.string.found_topic));
            }
        }else{
            holder.topicTitle.setText(context.getString(R.string.found_topic));
            holder.lastLine.visibility = View.GONE
        }

        // The tag strip colour follows the same rule as sessions: item_border without a primary
        // tag, otherwise the parsed tag colour.
        val primaryTagColor = holder.primaryTagColor.background.mutate() as GradientDrawable
        if(topic.primaryTag == null){
            primaryTagColor.setColor(context.getColor(R.color.item_border));
        }else{
            primaryTagColor.setColor(Color.parseColor(topic.primaryTag!!.color));
        }
        holder.itemView.setOnClickListener {
            (context as Programme).startTopicInfo(topic.id!!);
        }
    }

    private fun initLayoutPoster(holder: ViewHolderPoster, position:Int) {
        val poster = items.get(position).poster;
        holder.posterName.setText(poster.name);
        // Posters follow the same grouping rules as presentations and topics: the divider is reset
        // here, the header appears at the start of a run, and the final item hides the divider.
        holder.lastLine.visibility = View.VISIBLE;
        if(position == 0){
            holder.point.visibility = View.VISIBLE;
            holder.posterTitle.visibility = View.VISIBLE;
        }else{
            if(items.get(position-1).type == SearchObject.POSTER){
                holder.point.visibility = View.GONE;
                holder.posterTitle.visibility = View.GONE;
            }else{
                holder.point.visibility = View.VISIBLE;
                holder.posterTitle.visibility = View.VISIBLE;
            }
        }
        if(position < items.size - 1){
            if(items.get(position + 1).type == SearchObject.POSTER){
                holder.posterTitle.setText(context.getString(R.string.found_posters));
            }else{
                holder.posterTitle.setText(context.getString(R.string.found_poster));
            }
        }else{
            holder.posterTitle.setText(context.getString(R.string.found_poster));
            holder.lastLine.visibility = View.GONE;
        }

        val primaryTagColor = holder.primaryTagColor.background.mutate() as GradientDrawable
        if(poster.primaryTag == null){
            primaryTagColor.setColor(context.getColor(R.color.item_border));
        }else{
            // Color.parseColor throws on a colour string it cannot read, and a crash here happens
            // during binding, not on tap.
            primaryTagColor.setColor(Color.parseColor(poster.primaryTag!!.color));
        }

        // The click needs a non-null poster id and a Programme context.
        holder.itemView.setOnClickListener {
            (context as Programme).startPosterInfo(poster.id!!);
        }
    }
    // Adds the duration in minutes to a start time
    private fun calculateTime(time: String, duration: Int): String {
        // HH:mm uses 24-hour time and parses to that time on the epoch day in the default time
        // zone. parse throws ParseException when the text does not fit the pattern.
        val format = SimpleDateFormat("HH:mm");
        val d: Date = format.parse(time);
        // Only hours and minutes are formatted, so results past midnight wrap: "23:30" plus 45
        // gives "00:15". duration * 60000 is Int arithmetic, so durations above 35791 minutes
        // overflow before they are added.
        return format.format(Date(d.time + duration * 60000));
    }

    /**
     * Nothing is bound, so the empty row shows whatever the search_nothing layout holds by
     * default.
     */
    private fun initLayoutNothing(holder: ViewHolderNothing) {
    }

    /**
     * Each holder looks up its views once at creation, and every later bind reuses those
     * references.
     */
    class ViewHolderNothing(view: View) : RecyclerView.ViewHolder(view) {
        var title:TextView = view.findViewById(R.id.text);
    }
    /**
     * Shared by the SEARCHING and STARTSEARCH rows, which differ only in the text they set on
     * title.
     */
    class ViewHolderSearching(view: View) : RecyclerView.ViewHolder(view) {
        var title:TextView = view.findViewById(R.id.text);
    }
    class ViewHolderParticipant(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Filled with a freshly built ParticipantRow on each bind, after the previous one has been
         * removed.
         */
        var participantBox: LinearLayout = view.findViewById(R.id.participant_row_box)
        val lastLine = view.findViewById<View>(R.id.participant_lastline)
        val title = view.findViewById<TextView>(R.id.participant_title)
        val point = view.findViewById<ImageView>(R.id.participant_point)
    }
    class ViewHolderSession(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The tag strip whose background must be a GradientDrawable, because the bind code casts
         * it to set the colour.
         */
        val primaryTagColor = view.findViewById<View>(R.id.session_primary_tag)
        val point: ImageView = view.findViewById(R.id.session_point)
        val sessionTitle : TextView = view.findViewById(R.id.session_title);
        val tvSessionName:TextView  =  view.findViewById(R.id.session_name);
        val tvSessionTime:TextView = view.findViewById(R.id.session_time);
        val tvSessionHall:TextView = view.findViewById(R.id.session_hall);
        val lastLine = view.findViewById<View>(R.id.session_lastline)
    }

    /**
     * Holds the views for a presentation row. Its time field shows the day, the start time and the
     * computed end time.
     */
    class ViewHolderPresentations(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor = view.findViewById<View>(R.id.presentation_primary_tag)
        val presentationName : TextView = view.findViewById(R.id.presentation_name);
        val point: ImageView = view.findViewById(R.id.presentation_point)
        val presentationHall:TextView = view.findViewById(R.id.presentation_hall);
        val presentationTitle = view.findViewById<TextView>(R.id.presentation_box_title)
        val presetationTime:TextView = view.findViewById(R.id.presentation_time);
        val lastLine = view.findViewById<View>(R.id.presentation_lastline)
    }

    class ViewHolderTopic(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor = view.findViewById<View>(R.id.topic_primary_tag)
        val point: ImageView = view.findViewById(R.id.topic_point)
        val topicTitle = view.findViewById<TextView>(R.id.topic_box_title)
        val topicName : TextView = view.findViewById(R.id.topic_name);
        val topicTime:TextView = view.findViewById(R.id.topic_time);
        val lastLine = view.findViewById<View>(R.id.topic_lastline)
        /**
         * Wraps the topic's time line, so hiding it removes the whole time row when a topic has no
         * day.
         */
        val timebox = view.findViewById<LinearLayout>(R.id.timebox);
    }

    class ViewHolderPoster(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Its background is cast to GradientDrawable, like the tag strips of the other result
         * types.
         */
        val primaryTagColor = view.findViewById<View>(R.id.poster_primary_tag)
        val posterName : TextView = view.findViewById(R.id.poster_name);
        val point: ImageView = view.findViewById(R.id.poster_point)
        val separator1: View = view.findViewById(R.id.poster_separator1);
        val posterTitle = view.findViewById<TextView>(R.id.poster_box_title)
        val topicTime:TextView = view.findViewById(R.id.topic_time);
        val timeBox = view.findViewById<LinearLayout>(R.id.poster_time_box);
        val lastLine = view.findViewById<View>(R.id.poster_lastline)
    }


}
