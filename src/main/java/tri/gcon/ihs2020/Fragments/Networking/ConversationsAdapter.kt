/*
 * Renders ConversationsObj items in one of two view types. A CONVERSATION item becomes a
 * NetworkingConversationRow inside conversation_item, and a MESSAGE item shows its text in
 * search_nothing. getItemViewType passes each item's type to onCreateViewHolder, which picks the
 * holder class. onBindViewHolder then casts the holder back according to that same type before
 * filling it. Tapping a conversation row asks the Networking activity to open messages for that
 * participant's id.
 */
package tri.gcon.ihs2020.Fragments.Networking

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tri.gcon.ihs2020.Activities.Networking
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.NetworkingConversationRow

class ConversationsAdapter(
    private val items: List<ConversationsObj>,
    val context: Context,
    val activity : Networking
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ViewHolderConversation(v: View) : RecyclerView.ViewHolder(v) {
        var rootBox: LinearLayout

        init {
            rootBox = v.findViewById(R.id.root_box)
        }
    }

    class ViewHolderMessage(v: View) : RecyclerView.ViewHolder(v) {
        var title: TextView

        init {
            title = v.findViewById(R.id.text)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // Any type other than the two constants also gets the message layout, so holder creation
        // never fails. However, onBindViewHolder has no branch for such types, so those holders
        // are left unfilled.
        if (viewType == ConversationsObj.MESSAGE) {
            viewHolder = ViewHolderMessage(
                LayoutInflater.from(
                    context
                ).inflate(R.layout.search_nothing, parent, false)
            )
        } else if (viewType == ConversationsObj.CONVERSATION) {
            viewHolder = ViewHolderConversation(
                LayoutInflater.from(
                    context
                ).inflate(R.layout.conversation_item, parent, false)
            )
        }
        else {
            viewHolder = ViewHolderMessage(
                LayoutInflater.from(
                    context
                ).inflate(R.layout.search_nothing, parent, false)
            )
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int) {
        when (holder.itemViewType) {
            ConversationsObj.MESSAGE ->
                initLayoutMessage(holder as ViewHolderMessage, listPosition)

            ConversationsObj.CONVERSATION ->
                initLayoutConversation(holder as ViewHolderConversation, listPosition)
        }
    }

    private fun initLayoutMessage(holder: ViewHolderMessage, position: Int) {
        val obj = items[position]
        holder.title.text = obj.message
    }

    private fun initLayoutConversation(holder: ViewHolderConversation, position: Int) {
        val obj = items[position]
        // Holders are recycled, so the row from a previously bound item has to be removed before
        // the new one is added.
        holder.rootBox.removeAllViews()

        val participant = Participant()
        // obj.id must be a numeric string, because toInt throws NumberFormatException otherwise.
        participant.id = obj.id.toInt()
        participant.firstname = obj.name

        val conversationRow = NetworkingConversationRow(context, participant, obj.message, obj.new_message)
        // The listener is replaced on every bind, so a recycled view opens the participant of the
        // item it currently shows.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity.startMessages(participant.id!!.toInt())
            }
        })
        holder.rootBox.addView(conversationRow)
    }
}
