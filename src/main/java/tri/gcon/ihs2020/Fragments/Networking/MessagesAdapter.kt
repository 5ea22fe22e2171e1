/*
 * Shows a chat-style list of NetworkingMessage items in a RecyclerView, choosing one of four row
 * layouts from each item's type field. getItemViewType passes that type to onCreateViewHolder,
 * which inflates the matching layout and holder, and onBindViewHolder then sends the holder to the
 * initLayout method for the same type. Text rows fill a single title view, and incoming and
 * outgoing rows fill a text view and a time view. Participant rows build a
 * NetworkingParticipantRow whose tap opens either the programme or the participant info screen.
 * The items list is read by position on every bind, so it must match what the adapter was last
 * notified about.
 */
package tri.gcon.ihs2020.Fragments.Networking

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import tri.gcon.ihs2020.Activities.Networking
import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Objects.NetworkingMessage
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.NetworkingParticipantRow

class MessagesAdapter(private val items: MutableList<NetworkingMessage>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{

    // Gets the number of items
    override fun getItemCount(): Int
    {
        return items.size
    }

    /**
     * The item's own type value becomes the view type, so the same constants drive both holder
     * creation and binding.
     */
    override fun getItemViewType(position: Int): Int
    {
        return items.get(position).type
    }

    /**
     * Any type other than MESSAGE, INCOME or OUTCOME falls through to the participant layout,
     * which is how PARTICIPANT items get a ViewHolderParticipant.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        if(viewType == NetworkingMessage.MESSAGE) {
            val view = LayoutInflater.from(context).inflate(R.layout.search_nothing, parent, false)
            return ViewHolderMessage(view)
        }else if(viewType == NetworkingMessage.INCOME) {
            val view = LayoutInflater.from(context).inflate(R.layout.networking_chat_row_left, parent, false)
            return ViewHolderIncome(view)
        }else if(viewType == NetworkingMessage.OUTCOME) {
            val view = LayoutInflater.from(context).inflate(R.layout.networking_chat_row_right, parent, false)
            return ViewHolderOutcome(view)
        }else {
            val view = LayoutInflater.from(context).inflate(R.layout.networking_participant_item, parent, false)
            return ViewHolderParticipant(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int)
    {
        // Branches on the holder's recorded view type rather than re-reading the item, so each
        // cast below matches the holder class that onCreateViewHolder created for that same type.
        val viewType = holder.itemViewType
        if(viewType == NetworkingMessage.MESSAGE)
            initLayoutMessage(holder as ViewHolderMessage, listPosition)
        else if(viewType == NetworkingMessage.PARTICIPANT)
            initLayoutParticipant(holder as ViewHolderParticipant, listPosition)
        else if(viewType == NetworkingMessage.INCOME)
            initLayoutIncome(holder as ViewHolderIncome, listPosition)
        else if(viewType == NetworkingMessage.OUTCOME)
            initLayoutOutcome(holder as ViewHolderOutcome, listPosition)
    }

    private fun initLayoutMessage(holder: ViewHolderMessage, position: Int)
    {
        val message = items.get(position)
        holder.title.setText(message.text)
    }

    private fun initLayoutIncome(holder: ViewHolderIncome, position: Int)
    {
        val message = items.get(position)
        holder.text.setText(message.text)
        holder.time.setText(message.time)
    }

    private fun initLayoutOutcome(holder: ViewHolderOutcome, position: Int)
    {
        val message = items.get(position)
        holder.text.setText(message.text)
        holder.time.setText(message.time)
    }

    private fun initLayoutParticipant(holder: ViewHolderParticipant, position: Int)
    {
        val participantItem = items.get(position)

        // empty row box and add new layout
        holder.participantBox.removeAllViews()
        // A fresh Participant is built from the message's fields on each bind and handed to a new
        // row, so nothing from an earlier binding of this holder is reused.
        val participant: Participant = Participant()
        participant.company = participantItem.company
        participant.firstname = participantItem.firstname
        participant.surname = participantItem.surname
        participant.id = participantItem.id
        participant.country = participantItem.country

        // set active or not active
        participant.participation = participantItem.participation

        val row = NetworkingParticipantRow(context, participant, true, false)
        // The listener is replaced on each bind because holders are recycled, and the closure
        // captures this item's id and participation rather than the position.
        holder.itemView.setOnClickListener() {

            // Only the exact string "active" opens Programme with the "start" and "participant_id"
            // extras. Any other value calls startParticipantInfo, which requires context to be a
            // Networking activity; otherwise the cast throws ClassCastException.
            if(participant.participation == "active")
            {
                val programme = Intent(context, Programme::class.java)
                programme.putExtra("start", "participant")
                programme.putExtra("participant_id", participantItem.id)
                context.startActivity(programme)
            }else{
                (context as Networking).startParticipantInfo(participantItem.id)
            }
        }
        holder.participantBox.addView(row)
    }

    class ViewHolderMessage(view: View) : RecyclerView.ViewHolder(view)
    {
        var title: TextView

        init
        {
            title = view.findViewById(R.id.text)
        }
    }

    class ViewHolderParticipant(view: View) : RecyclerView.ViewHolder(view)
    {
        var participantBox: LinearLayout

        init
        {
            participantBox = view.findViewById(R.id.participant_row_box)
        }
    }

    class ViewHolderIncome(view: View) : RecyclerView.ViewHolder(view)
    {
        var text: TextView
        var time: TextView

        init
        {
            text = view.findViewById(R.id.left_text)
            time = view.findViewById(R.id.left_time)
        }
    }

    class ViewHolderOutcome(view: View) : RecyclerView.ViewHolder(view)
    {
        var text: TextView
        var time: TextView

        init
        {
            text = view.findViewById(R.id.right_text)
            time = view.findViewById(R.id.right_time)
        }
    }
}
