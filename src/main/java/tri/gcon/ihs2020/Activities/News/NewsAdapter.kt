/*
 * Draws NewsObj items, using each item's buttonType as the RecyclerView view type. Type 0 gets the
 * news row layout and is filled by initNews. Every other type shares the empty layout: type 4 gets
 * the connection message, and the rest are left as inflated. The item list is the caller's own
 * list, held by reference.
 */
package tri.gcon.ihs2020.Activities.News

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import tri.gcon.ihs2020.R

class NewsAdapter(private val items: MutableList<NewsObj>, val context: Context?)  : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Example: a list holding only a type 1 placeholder gives view type 1, which
     * onCreateViewHolder maps to ViewHolderEmpty.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].buttonType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            val v1 = LayoutInflater.from(context).inflate(R.layout.news_item, parent, false)
            return ViewHolderNews(v1)
        } else {
            val v1 = LayoutInflater.from(context).inflate(R.layout.news_item_empty, parent, false)
            return ViewHolderEmpty(v1)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val event = items[position]
        // These casts rely on onCreateViewHolder building ViewHolderNews only for type 0, so the
        // two methods must stay in step.
        if (event.buttonType == 0) {
            initNews(holder as ViewHolderNews, position)
        } else if (event.buttonType == 4) {
            initError(holder as ViewHolderEmpty, position)
        } else initEmpty(holder as ViewHolderEmpty, position)

    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun initNews(holder: ViewHolderNews, position: Int) {
        val item = items[position]
        // Any other type string leaves the image view as it was.
        when (item.type) {
            "info" -> holder.type.setImageDrawable(context!!.getDrawable(R.drawable.iconnewsinfo))
            "alert" -> holder.type.setImageDrawable(context!!.getDrawable(R.drawable.iconnewsalert))
            "warning" -> holder.type.setImageDrawable(context!!.getDrawable(R.drawable.iconnewswarning))
        }

        // Both branches set visibility, because a recycled holder keeps the previous row's state.
        if (item.read) holder.newsNew.visibility = View.GONE
        else holder.newsNew.visibility = View.VISIBLE

        holder.text.text = item.text
        holder.time.text = item.startTime
    }

    /**
     * Binds nothing, so the empty layout is shown as inflated.
     */
    private fun initEmpty(holder: ViewHolderEmpty, position: Int) {
        val event = items[position]
    }

    private fun initError(holder: ViewHolderEmpty, position: Int) {
        val event = items[position]
        holder.text.text = context!!.getString(R.string.check_internet_connection)


    }

    /**
     * Looks up the row's views once per holder instead of on every bind.
     */
    class ViewHolderNews(v: View) : RecyclerView.ViewHolder(v) {
        val rootBox: ConstraintLayout = itemView.findViewById(R.id.root_box)
        val time: TextView = itemView.findViewById(R.id.neww_time)
        val text: TextView = itemView.findViewById(R.id.news_text)
        val type: ImageView = itemView.findViewById(R.id.news_type)
        val newsNew: TextView = itemView.findViewById(R.id.news_new)

    }


    class ViewHolderEmpty(v: View) : RecyclerView.ViewHolder(v) {
        val text: TextView = itemView.findViewById(R.id.empty_text)


    }

}
