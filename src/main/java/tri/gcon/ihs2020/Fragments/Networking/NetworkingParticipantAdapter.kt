/*
 * Lists networking participants and message rows in a RecyclerView, with each
 * NetworkingParticipantObj's type choosing the layout. Plain and module participant items share
 * one layout and holder class but bind differently. Plain rows are expandable
 * NetworkingParticipantRows that collapse one another through the shared lastItem field. Module
 * rows navigate on tap to the programme or the participant info screen, and message items show
 * only their text.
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
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.NetworkingParticipantRow

class NetworkingParticipantAdapter(private val items: List<NetworkingParticipantObj>, val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    /**
     * Holds the row whose click fired most recently, kept across binds so that opening another row
     * can roll this one back. For example, tapping row A while this is null stores A; tapping row
     * B then runs A.rollback() and stores B.
     */
    var lastItem: NetworkingParticipantRow? = null

    // Gets the number of items
    override fun getItemCount(): Int
    {
        return items.size
    }

    override fun getItemViewType(position: Int): Int
    {
        return items.get(position).type
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        if(viewType == NetworkingParticipantObj.MESSAGE) {
            val view = LayoutInflater.from(context).inflate(R.layout.search_nothing, parent, false)
            return ViewHolderMessage(view)
        }else if(viewType == NetworkingParticipantObj.PARTICIPANT) {
            val view = LayoutInflater.from(context).inflate(R.layout.networking_participant_item, parent, false)
            return ViewHolderParticipant(view)
        }else if(viewType == NetworkingParticipantObj.PARTICIPANTMODULE) {
            val view = LayoutInflater.from(context).inflate(R.layout.networking_participant_item, parent, false)
            return ViewHolderParticipant(view)
        }else{
            // Unknown types get the message layout, but onBindViewHolder has no branch for them,
            // so their text stays as inflated.
            val view = LayoutInflater.from(context).inflate(R.layout.search_nothing, parent, false)
            return ViewHolderMessage(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, listPosition: Int)
    {
        val viewType = holder.itemViewType
        if(viewType == NetworkingParticipantObj.MESSAGE)
            initLayoutMessage(holder as ViewHolderMessage, listPosition)
        else if(viewType == NetworkingParticipantObj.PARTICIPANT)
            initLayoutParticipant(holder as ViewHolderParticipant, listPosition)
        else if(viewType == NetworkingParticipantObj.PARTICIPANTMODULE)
            initLayoutParticipantModule(holder as ViewHolderParticipant, listPosition)
    }

    private fun initLayoutMessage(holder: ViewHolderMessage, position: Int)
    {
        val obj = items.get(position)
        holder.title.text = obj.message
    }

    private fun initLayoutParticipant(holder: ViewHolderParticipant, position: Int)
    {
        val participantItem = items.get(position)

        // empty row box and add new layout
        holder.participantBox.removeAllViews()
        val participant: Participant = Participant()
        participant.company = participantItem.company
        participant.firstname = participantItem.firstname
        participant.surname = participantItem.surname
        participant.id = participantItem.id
        participant.country = participantItem.country

        // set active or not active
        participant.participation = participantItem.participation

        // The last argument is true here and false for module rows; it is the only constructor
        // argument that differs between the two participant kinds.
        val row = NetworkingParticipantRow(context, participant, true, true)
        // The empty listener replaces any earlier one on this item view and makes taps on it do
        // nothing; taps on plain rows are handled by the row's own setClick below.
        holder.itemView.setOnClickListener() {

        }

        // collapse the previously opened row before remembering this one
        row.setClick() {

            lastItem?.rollback()
            lastItem = row
        }
        holder.participantBox.addView(row)
    }

    private fun initLayoutParticipantModule(holder: ViewHolderParticipant, position: Int)
    {
        val participantItem = items.get(position)

        // empty row box and add new layout
        holder.participantBox.removeAllViews()
        val participant: Participant = Participant()
        participant.company = participantItem.company
        participant.firstname = participantItem.firstname
        participant.surname = participantItem.surname
        participant.id = participantItem.id
        participant.country = participantItem.country

        // set active or not active
        participant.participation = participantItem.participation

        val row = NetworkingParticipantRow(context, participant, true, false)
        holder.itemView.setOnClickListener() {

            // Only the exact string "active" navigates to Programme; the default "passive" from
            // NetworkingParticipantObj takes the info branch.
            if(participant.participation == "active")
            {
                // The intent is built and started from gConApp.currentActivity, while the other
                // branch still casts the adapter's context to Networking, which throws
                // ClassCastException for any other context.
                val programme = Intent(gConApp.currentActivity, Programme::class.java)
                programme.putExtra("start", "participant")
                programme.putExtra("participant_id", participantItem.id)
                gConApp.currentActivity.startActivity(programme)
            }
            else{
                (context as Networking).startParticipantInfo(participantItem.id)
            }

        }

        // Because the box was emptied above, the recycled holder ends up showing just this one
        // row.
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
}
