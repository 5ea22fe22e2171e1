/*
 * Binds DiscussionObj rows into a RecyclerView and uses each row's type string to choose between a
 * discussion row and a single message row. "discussion" rows use the discussion_item layout and
 * get a click handler. It hands the row's id, author, time and text to
 * DiscussionActivity.openDiscussionDetail. Every other type shares the news_item_empty layout:
 * "error" shows a connection message, and anything else shows an empty-list message.
 */
package tri.gcon.ihs2020.Activities.Discussion

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import tri.gcon.ihs2020.R

class DiscussionAdapter(private val items: List<DiscussionObj>, val context: Context?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var error: Boolean = false
    class ViewHolderDiscussion (view: View) : RecyclerView.ViewHolder(view) {
        val rootBox: ConstraintLayout = view.findViewById(R.id.root_box)
        val time: TextView = view.findViewById(R.id.discussion_time)
        val text: TextView = view.findViewById(R.id.discussion_text)
        val participant: TextView = view.findViewById(R.id.participant_name)
        val replies: TextView = view.findViewById(R.id.replies_count)
    }

    class ViewHolderEmpty (view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.empty_text)
    }

    /**
     * View type 0 is a discussion and 1 is anything else; onBindViewHolder splits on the same
     * string, so its casts match the holder built here.
     */
    override fun getItemViewType(position: Int): Int {
        return when(items[position].type) {
            "discussion" -> 0
            else -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        //LayoutInflater's inflate method converts an xml layout file into its corresponding View objects in memory.
        return when (viewType) {
            0 -> {
                 val view = LayoutInflater.from(context).inflate(R.layout.discussion_item,parent,false)
                 ViewHolderDiscussion(view)
             }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.news_item_empty,parent,false)
                ViewHolderEmpty(view)
            }
        }
    }


    /**
     * "error" and any unknown type both land on a ViewHolderEmpty and differ only in the text set.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = items[position]

        when(item.type) {
            "discussion" -> initDiscussion (holder as ViewHolderDiscussion, position)
            "error" -> initError (holder as ViewHolderEmpty)
            else -> initEmpty(holder as ViewHolderEmpty)
        }
    }

    private fun initDiscussion (holder: ViewHolderDiscussion, position: Int) {
        val itemDiscussion = items[position]
        holder.text.text = itemDiscussion.text
        holder.participant.text = itemDiscussion.participantName
        holder.time.text = itemDiscussion.time
        // count is already a string and is shown as is.
        holder.replies.text = itemDiscussion.count
        // The listener is set again on each bind, so a recycled row opens the thread of the item
        // it now shows; context must be a DiscussionActivity for the cast.
        holder.itemView.setOnClickListener {
            (context as DiscussionActivity).openDiscussionDetail(
                itemDiscussion.id,
                itemDiscussion.participantName,
                itemDiscussion.time,
                itemDiscussion.text
            )
        }
    }

    /**
     * context must be non-null here, because the !! throws otherwise.
     */
    private fun initEmpty (holder: ViewHolderEmpty) {
        holder.text.text = context!!.getString(R.string.empty_live_questions)
    }

    private fun initError (holder: ViewHolderEmpty) {
        holder.text.text = context!!.getString(R.string.check_internet_connection)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
