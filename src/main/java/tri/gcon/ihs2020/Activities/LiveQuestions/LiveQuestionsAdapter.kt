/*
 * Draws the live questions list from the same list the activity fills, with a question layout for
 * rows of type "question" and one placeholder layout for every other type. getItemViewType picks
 * the holder class, and onBindViewHolder casts to it by the row's type, so the two must agree. An
 * "error" row shows the connection text, and any other non-question type shows the empty text.
 */
package tri.gcon.ihs2020.Activities.LiveQuestions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import tri.gcon.ihs2020.R

/**
 * items is only read here; the caller changes it and must call a notify method afterwards.
 */
class LiveQuestionsAdapter(private val items : List<LiveObj>, val context : Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var error = false

    // 0 for a question row, 1 for the empty/error placeholder
    override fun getItemViewType(position: Int): Int {
        return (if (items[position].type == "question")
            0
        else
            1)
    }

    /**
     * Type 1 covers both error and empty rows, which share the news_item_empty layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder : RecyclerView.ViewHolder
        if (viewType == 0){
            viewHolder = ViewHolderQuestion(LayoutInflater.from(context)
                    .inflate(R.layout.live_questions_item, parent, false))
        }
        else {
            viewHolder = ViewHolderEmpty(LayoutInflater.from(context)
                    .inflate(R.layout.news_item_empty, parent, false))
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (items[position].type) {
            "question" -> initLiveQuestions(holder as ViewHolderQuestion, position)
            "error" -> initError(holder as ViewHolderEmpty)
            else -> {
                initEmpty(holder as ViewHolderEmpty)
            }
        }
    }

    private fun initLiveQuestions(holder: ViewHolderQuestion, position: Int){
        val item = items[position]
        holder.text.text = item.text
        holder.participant.text = item.participantName
        holder.time.text = item.time

    }

    private fun initEmpty(holder : ViewHolderEmpty){
        // Placeholder rows need a non-null context, since their text is read from it here and in
        // initError.
        holder.text.text = context!!.getString(R.string.empty_live_questions)
    }

    private fun initError(holder : ViewHolderEmpty){
        holder.text.text = context!!.getString(R.string.check_internet_connection)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ViewHolderQuestion(view : View) : RecyclerView.ViewHolder(view){
        val rootBox : ConstraintLayout = view.findViewById(R.id.root_box)
        val time : TextView = view.findViewById(R.id.question_time)
        val text : TextView = view.findViewById(R.id.question_text)
        val participant : TextView = view.findViewById(R.id.participant_name)
    }

    class ViewHolderEmpty(view : View) : RecyclerView.ViewHolder(view){
        val text : TextView = view.findViewById(R.id.empty_text)
    }
}
