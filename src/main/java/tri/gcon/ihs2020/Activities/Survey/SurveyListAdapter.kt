/*
 * Shows a list of surveys in a RecyclerView and picks each row's layout from the item's type
 * string. getItemViewType maps "default" and "success" to the survey row and "empty" to the
 * message row. Any other type maps to 3, which onCreateViewHolder also inflates as the message
 * row. onBindViewHolder switches on the same string again to fill the holder. The adapter reads
 * the caller's list directly, so the owner mutates it and calls notifyDataSetChanged. Clicking a
 * pending survey asks the hosting SurveyActivity to open it, and clicking a completed one shows a
 * toast.
 */
package tri.gcon.ihs2020.Activities.Survey

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import tri.gcon.ihs2020.R

class SurveyListAdapter(private val items: List<SurveyListObj>, val context: Context?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var error = false

    /**
     * View type codes returned by getItemViewType; unknown types such as "error" get the bare
     * value 3, which falls into the else branch of onCreateViewHolder.
     */
    companion object {
        private val TYPE_SURVEY = 0
        private val TYPE_SUCCESS = 1
        private val TYPE_EMPTY_OR_ERROR = 2
    }

    /**
     * Holder for the survey_list_item row; the views are looked up once here, so each bind only
     * sets their contents.
     */
    class ViewHolderSurvey(view: View): RecyclerView.ViewHolder(view) {
        val rootBox: ConstraintLayout = view.findViewById(R.id.root_box)
        val time: TextView = view.findViewById(R.id.survey_time)
        val name: TextView = view.findViewById(R.id.survey_name)
        val anonymous: TextView = view.findViewById(R.id.anonymous)
        val icon: ImageView = view.findViewById(R.id.survey_icon)
    }

    /**
     * Holder for the news_item_empty row, shared by the empty-list message and the
     * connection-error message.
     */
    class ViewHolderEmpty(view: View): RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.empty_text)
    }

    /**
     * Example: an item with type "error" returns 3 and so gets a ViewHolderEmpty, which
     * onBindViewHolder later fills through initError.
     */
    override fun getItemViewType(position: Int): Int {
        return when (items[position].type) {
            "default" -> TYPE_SURVEY
            "success" -> TYPE_SUCCESS
            "empty" -> TYPE_EMPTY_OR_ERROR
            else -> 3
        }
    }

    /**
     * Both survey types inflate the same layout and differ only in the icon and click action set
     * during binding.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        when (viewType) {
            TYPE_SURVEY -> {
                val view = LayoutInflater.from(context).inflate(R.layout.survey_list_item, parent, false)
                holder = ViewHolderSurvey(view)
            }
            TYPE_SUCCESS -> {
                val view = LayoutInflater.from(context).inflate(R.layout.survey_list_item, parent, false)
                holder = ViewHolderSurvey(view)
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.news_item_empty, parent, false)
                holder = ViewHolderEmpty(view)
            }
        }

        return holder
    }

    /**
     * The casts hold because getItemViewType and this when use the same type strings, so each item
     * is bound to the holder kind created for its type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val survey = items[position]

        when (survey.type) {
            "default" -> { initSurvey(holder as ViewHolderSurvey, survey) }
            "success" -> { initSurveySuccess(holder as ViewHolderSurvey, survey) }
            "empty" -> { initEmpty(holder as ViewHolderEmpty) }
            else -> initError(holder as ViewHolderEmpty)
        }
    }

    /**
     * Binds a survey that can still be answered; the click cast requires context to be a
     * SurveyActivity.
     */
    private fun initSurvey(holder: ViewHolderSurvey, itemSurvey: SurveyListObj) {
        holder.name.text = itemSurvey.name
        holder.time.text = itemSurvey.time
        if (itemSurvey.anonymous) {
            holder.anonymous.text = context!!.getString(R.string.anonymous)
        }
        else {
            holder.anonymous.text = context!!.getString(R.string.identify)
        }
        // The listener is set again on every bind, so a recycled row opens its current item and
        // not the one it showed before.
        holder.itemView.setOnClickListener {
            (context as SurveyActivity).startSurveyFragment(itemSurvey)
        }
        holder.icon.setImageDrawable(context.getDrawable(R.drawable.iconsurvey))
    }

    /**
     * Same text binding as initSurvey, but a completed survey only shows a toast when clicked and
     * gets the confirm icon.
     */
    private fun initSurveySuccess(holder: ViewHolderSurvey, itemSurvey: SurveyListObj) {
        holder.name.text = itemSurvey.name
        holder.time.text = itemSurvey.time
        if (itemSurvey.anonymous) {
            holder.anonymous.text = context!!.getString(R.string.anonymous)
        }
        else {
            holder.anonymous.text = context!!.getString(R.string.identify)
        }
        holder.itemView.setOnClickListener {
            (context as SurveyActivity).createToast(context.getString(R.string.toast_survey_completed))
        }
        holder.icon.setImageDrawable(context.getDrawable(R.drawable.iconconfirm))
    }

    /**
     * Shows a fixed connection message and ignores the item's name.
     */
    private fun initError(holder: ViewHolderEmpty) {
        holder.text.text = context!!.getString(R.string.check_internet_connection)
    }

    private fun initEmpty(holder: ViewHolderEmpty) {
        holder.text.text = context!!.getString(R.string.survey_empty)
    }

    /**
     * Empty and error states each count as one row, because the fragment stores them as a single
     * placeholder item.
     */
    override fun getItemCount(): Int {
        return items.count()
    }

}
