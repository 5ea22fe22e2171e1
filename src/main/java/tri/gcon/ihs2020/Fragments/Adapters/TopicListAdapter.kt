/*
 * Shows Realm `Topic` query results as `RecyclerView` rows inflated from `topic_item`. Each
 * `ViewHolder` looks up its subviews once. `onBindViewHolder` fills them on every bind: the name,
 * an optional day and time, the poster count, a colored primary-tag stripe, a row of `TagView`s
 * and an overlay driven by `gConApp.settings`. Tapping a row passes the topic id to
 * `Programme.startTopicInfo`, so the context must be a `Programme` activity.
 */
package tri.gcon.ihs2020.Fragments.Adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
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
import tri.gcon.ihs2020.Objects.Topic
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.TagView

class TopicListAdapter(private val items: RealmResults<Topic>, val context: Context?) : RecyclerView.Adapter<TopicListAdapter.ViewHolder>()
{
    override fun getItemCount(): Int
    {
        // The row count is the current size of the query results.
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder
    {
        val view = LayoutInflater.from(context).inflate(R.layout.topic_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)
    {
        // `!!` throws if the result at this position is null. `RecyclerView` only passes positions
        // from 0 to `getItemCount() - 1`.
        val item = items[position]!!

        // set the topic name
        holder.tvTopicName.text = item.name

        // set the time if set
        if (item.day != null)
        {
            // The time row and its separator are shown or hidden together. Holders are recycled,
            // so both branches must set visibility, or a row would keep the previous topic's
            // state. The text reads like `<day>  10:00 - 11:00`, with two spaces after the day.
            holder.timeLayout.visibility = View.VISIBLE
            holder.separator1.visibility = View.VISIBLE
            holder.tvTopicTime.text = item.day!!.formatString() + "  " + item.time_from + " - " + item.time_to
        }
        else
        {
            holder.separator1.visibility = View.GONE
            holder.timeLayout.visibility = View.GONE
        }

        // set poster count if set
        if (item.postersCount > 0)
        {
            holder.tvPosterCount.text = item.postersCount.toString()
            holder.presentationCountBox.visibility = View.VISIBLE
        }
        else
        {
            // Hides the count box for zero or negative counts.
            holder.presentationCountBox.visibility = View.GONE
        }

        // set the tag color
        val drawable = holder.primaryTagColor.background.mutate() as GradientDrawable
        // `mutate()` gives this background its own drawable state, so recoloring one row does not
        // recolor other rows sharing the same drawable. `Color.parseColor` throws if the tag's
        // color string is not a parseable color.
        if (item.primaryTag == null)
        {
            drawable.setColor(context!!.getColor(R.color.item_border))
        }
        else
        {
            drawable.setColor(Color.parseColor(item.primaryTag!!.color))
        }

        // set the tags
        if (item.tags.size > 0)
        {
            holder.topicTagsBox.visibility = View.VISIBLE
            holder.separator2.visibility = View.VISIBLE
            // Clears the tag views from the previous bind before adding new ones, so recycled rows
            // do not show duplicates.
            holder.topicTagsLayoutBox.removeAllViews()

            // add tags
            for (tag in item.tags!!)
            {
                holder.topicTagsLayoutBox.addView(TagView(context!!, tag.slug, tag.color))
            }
        }
        else
        {
            holder.topicTagsBox.visibility = View.GONE
            holder.separator2.visibility = View.GONE
            holder.topicTagsLayoutBox.removeAllViews()
        }

        // check filter
        holder.overlayBox.visibility = View.GONE
        // The overlay starts hidden. With the filter active, it is shown unless one of the item's
        // tags is in `filterTag`, or unless `filterWithoutTag` is set and the item has no tags.
        // For example, with filter tags {A}, an item tagged {B} gets the overlay, while an item
        // tagged {A, B} stops at the first match and stays clear.
        if (gConApp.settings.activeFilter)
        {
            // show the overlay by default
            holder.overlayBox.visibility = View.VISIBLE

            // run trough all filtered tags and set the overlay to gone if tag found
            for (tag in gConApp.settings.filterTag)
            {
                if (item.tags.contains(tag))
                {
                    holder.overlayBox.visibility = View.GONE
                    break
                }
            }

            // check filter without tag
            if (gConApp.settings.filterWithoutTag && item.tags.isEmpty())
            {
                holder.overlayBox.visibility = View.GONE
            }
        }

        // set listener for item click
        holder.itemView.setOnClickListener {
            (context as Programme).startTopicInfo(item.id!!)
        }
    }

    /**
     * Caches each row's subviews at inflation, so binding does no `findViewById` lookups.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        val primaryTagColor = view.findViewById<View>(R.id.primary_tag)
        val tvTopicName = view.findViewById<TextView>(R.id.topic_name)
        val tvTopicTime = view.findViewById<TextView>(R.id.topic_time)
        val timeLayout = view.findViewById<LinearLayout>(R.id.time_layout)
        val topicTagsBox = view.findViewById<LinearLayout>(R.id.tags_box)
        val topicTagsLayoutBox = view.findViewById<LinearLayout>(R.id.tags_layout_box)
        val separator2 = view.findViewById<View>(R.id.separator2)
        val separator1 = view.findViewById<View>(R.id.separator1)
        val tvPosterCount = view.findViewById<TextView>(R.id.presentation_count)
        val presentationCountBox = view.findViewById<LinearLayout>(R.id.presentation_count_box)
        val rootBox = view.findViewById<ConstraintLayout>(R.id.root_box)
        val overlayBox = view.findViewById<RelativeLayout>(R.id.topic_box_overlay)
    }
}
