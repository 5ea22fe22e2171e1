/*
 * Binds each SupportMessage to a list row by filling the root_box of a generic row layout with a
 * fresh ChatRow built from that message. Every row shares one view type, so views are recycled
 * across positions, and binding clears the box before adding the new ChatRow. getLastItemId gives
 * OrganizerChat the last_id for its polling requests.
 */
package tri.gcon.ihs2020.Activities.SupportChat

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import tri.gcon.ihs2020.Objects.SupportMessage
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.ChatRow

class SupportAdapter(
    private val items: List<SupportMessage>,
    val context: Context
): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    override fun getItemCount(): Int{
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder{
        val v = LayoutInflater.from(context).inflate(R.layout.chat_empty_row, parent, false)
        return ViewHolderEmpty(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val message = items[position]
        val viewHolderEmpty = holder as ViewHolderEmpty
        Log.e("1", position.toString())
        viewHolderEmpty.rootBox.removeAllViews()
        viewHolderEmpty.rootBox.addView(ChatRow(context, message))
    }

    /**
     * Returns null for an empty list, and the caller sends that null as last_id.
     */
    fun getLastItemId(): String?{
        if (itemCount > 0)
            return items.last().id
        else return null
    }

    class ViewHolderEmpty(view: View) : RecyclerView.ViewHolder(view){
        val rootBox = view.findViewById<LinearLayout>(R.id.root_box)
    }
}
