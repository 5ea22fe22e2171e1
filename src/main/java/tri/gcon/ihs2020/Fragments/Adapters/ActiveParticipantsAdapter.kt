/*
 * Shows each participant of a Realm query result as a row in a RecyclerView. Each row's content is
 * a ParticipantRow view, and a tap opens that participant's info screen through the hosting
 * Programme activity, so the context must be that activity.
 */
package tri.gcon.ihs2020.Fragments.Adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmResults

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Objects.Participant
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.ParticipantRow

class ActiveParticipantsAdapter(private val items: RealmResults<Participant>, val context: Context?)
    : RecyclerView.Adapter<ActiveParticipantsAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.active_participant_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val participant = items[position]!!

        // Recycled holders still contain the previous row's ParticipantRow, so the box is emptied
        // before the new one is added.
        holder.rootBox.removeAllViews()
        holder.rootBox.addView(ParticipantRow(context!!, participant, false, true))

        holder.itemView.setOnClickListener {
            (context as Programme).startParticipantInfo(participant.id!!, true)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootBox: LinearLayout = view.findViewById(R.id.root_box)
    }
}
