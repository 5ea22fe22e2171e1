/*
 * Shows one discussion thread as a RecyclerView of RepliesObj rows and picks a layout for each row
 * from its type string. "main" rows use replies_main_item for the opening post, and "replies" rows
 * use replies_item. Any other type falls back to news_item_empty with a connection message.
 * getItemViewType and onBindViewHolder map the same strings, so each cast in onBindViewHolder
 * matches the holder onCreateViewHolder built.
 */
package tri.gcon.ihs2020.Activities.Discussion

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tri.gcon.ihs2020.R

class DiscussionInfoAdapter(private val items: List<RepliesObj>, val context: Context?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var error: Boolean = false

    class ViewHolderReplies (view: View) : RecyclerView.ViewHolder(view) {
        val rootBox: LinearLayout = view.findViewById(R.id.replies_root_box)
        val time: TextView = view.findViewById(R.id.discussion_time)
        val text: TextView = view.findViewById(R.id.discussion_text)
        val participant: TextView = view.findViewById(R.id.participant_name)
        /**
         * This is the divider under a reply, which initReplies hides on the final row.
         */
        val lastline: View = view.findViewById(R.id.discussion_lastline)
    }

    class ViewHolderMain (view: View) : RecyclerView.ViewHolder(view) {
        val rootBox: RelativeLayout = view.findViewById(R.id.main_root_box)
        val time: TextView = view.findViewById(R.id.discussion_main_time)
        val text: TextView = view.findViewById(R.id.discussion_main_text)
        val participant: TextView = view.findViewById(R.id.participant_name)
    }

    class ViewHolderEmpty (view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.empty_text)
    }

    /**
     * 0 is the opening post, 1 is a reply, and 2 is every other type.
     */
    override fun getItemViewType(position: Int): Int {
        return when(items[position].type) {
            "main" -> 0
            "replies" -> 1
            else -> 2
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        //LayoutInflater's inflate method converts an xml layout file into its corresponding View objects in memory.
        return when (viewType) {
            0 -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.replies_main_item, parent, false)
                ViewHolderMain(view)
            }
            1 -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.replies_item, parent, false)
                ViewHolderReplies(view)
            }
            else -> {
                val view =
                    LayoutInflater.from(context).inflate(R.layout.news_item_empty, parent, false)
                ViewHolderEmpty(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = items[position]

        when(item.type) {
            "main" -> initMain (holder as ViewHolderMain, item)
            "replies" -> initReplies (holder as ViewHolderReplies, item, position)
            else -> initError (holder as ViewHolderEmpty)
        }
    }

    /**
     * The position is passed in only to find the final row.
     */
    private fun initReplies (holder: ViewHolderReplies, itemReplies: RepliesObj, position: Int) {
        holder.text.text = itemReplies.text
        holder.participant.text = itemReplies.participantName
        holder.time.text = itemReplies.time
        // itemCount is items.size, so this matches the list's final index; with 5 items, only
        // position 4 hides the line.
        if(position == itemCount - 1) {
            holder.lastline.visibility = View.GONE
        }
        else {
            // Holders are reused, so the divider is set both ways on every bind; otherwise a row
            // that was once last would keep its line hidden.
            holder.lastline.visibility = View.VISIBLE
        }
    }

    private fun initMain (holder: ViewHolderMain, itemReplies: RepliesObj) {
        holder.text.text = itemReplies.text
        holder.participant.text = itemReplies.participantName
        holder.time.text = itemReplies.time
    }

    /**
     * Used for any type other than "main" or "replies", and it needs a non-null context.
     */
    private fun initError (holder: ViewHolderEmpty) {
        holder.text.text = context!!.getString(R.string.check_internet_connection)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
