/*
 * Binds each session from a Realm result to a card showing its name, time range, hall,
 * presentation count, a colour strip for the primary tag and a row of tag chips. A tap opens the
 * session's details through the Programme activity, which the context must be. When the global
 * filter in gConApp.settings is active, each card is checked against the selected tags and is
 * either shown normally or covered by an overlay.
 */
package tri.gcon.ihs2020.Fragments.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.TagView

class SessionsListAdapter(private val items: RealmResults<Session>, val context: Context?)
    : RecyclerView.Adapter<SessionsListAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.session_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val session = items[position]!!

        holder.tvSessionName.text = session.name
        // Shows the range as the start and end joined by a dash, e.g. 10:00 and 11:30 give "10:00
        // - 11:30".
        holder.tvSessionTime.text = session.time_from + " - " + session.time_to
        // If hall() returns null, the text becomes null and the view shows nothing.
        holder.tvSessionHall.text = session.hall()?.name
        Log.e("Abstract", session.abstractum)

        // A count of zero or less hides the whole count box instead of showing 0.
        if (session.presentationsCount > 0) {
            holder.tvPresentationCount.text = session.presentationsCount.toString()
            holder.presentationCountBox.visibility = View.VISIBLE
        } else {
            holder.presentationCountBox.visibility = View.GONE
        }

        // The primary_tag view's background must be a GradientDrawable or this cast throws; it is
        // mutated so that its colour is not shared with other views of the same drawable.
        val colorizer = holder.primaryTagColor.background.mutate() as GradientDrawable
        // Sessions without a primary tag get the item border colour; otherwise the tag's colour
        // string is parsed, which throws IllegalArgumentException if it is not a valid colour.
        if (session.primaryTag == null) {
            colorizer.setColor(context!!.getColor(R.color.item_border))
        } else {
            colorizer.setColor(Color.parseColor(session.primaryTag!!.color))
        }

        // The tag box is emptied in both branches because a recycled holder still holds chips from
        // the session it showed before.
        if (session.tags.size > 0) {
            holder.sessionTagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            holder.sessionTagsLayoutBox.removeAllViews()
            for (tag in session.tags) {
                holder.sessionTagsLayoutBox.addView(TagView(context!!, tag.slug, tag.color))
            }
        } else {
            holder.sessionTagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.sessionTagsLayoutBox.removeAllViews()
        }

        holder.itemView.setOnClickListener {
            (context as Programme).startSessionInfo(session)
        }

        // With a filter active, a session is dimmed by the overlay unless it has at least one
        // filtered tag, or has no tags while filterWithoutTag is set.
        holder.boxOverlay.visibility = View.GONE
        // Because the overlay is hidden first, a recycled holder's overlay state is cleared, and
        // lists are never dimmed when no filter is active.
        if (gConApp.settings.activeFilter) {
            holder.boxOverlay.visibility = View.VISIBLE
            // For example, with filter tags A and B, a session tagged B and C is shown normally,
            // while a session tagged only C stays dimmed.
            for (tag in gConApp.settings.filterTag) {
                if (session.tags.contains(tag)) {
                    holder.boxOverlay.visibility = View.GONE
                    break
                }
            }
            if (gConApp.settings.filterWithoutTag && session.tags.isEmpty()) {
                holder.boxOverlay.visibility = View.GONE
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val primaryTagColor: View = view.findViewById<View>(R.id.primary_tag)
        val tvSessionName: TextView = view.findViewById(R.id.session_name)
        val tvSessionTime: TextView = view.findViewById(R.id.session_time)
        val tvSessionHall: TextView = view.findViewById(R.id.session_hall)
        val sessionTagsBox: LinearLayout = view.findViewById(R.id.tags_box)
        val sessionTagsLayoutBox: LinearLayout = view.findViewById(R.id.tags_layout_box)
        val separator2: View = view.findViewById(R.id.separator2)
        val tvPresentationCount: TextView = view.findViewById(R.id.presentation_count)
        val presentationCountBox: LinearLayout = view.findViewById(R.id.presentation_count_box)
        val rootBox: ConstraintLayout = view.findViewById(R.id.root_box)
        val boxOverlay: RelativeLayout = view.findViewById(R.id.box_overlay)
    }
}
