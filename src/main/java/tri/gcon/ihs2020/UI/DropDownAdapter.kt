/*
 * Adapts a list of Day objects to spinner rows, with getCount reporting the list size. getView
 * inflates spinner_day only when no recycled row is passed in, and caches its TextView in an
 * ItemRowHolder stored as the row's tag. Recycled rows reuse that holder and only receive new
 * text.
 */
package tri.gcon.ihs2020.UI

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import tri.gcon.ihs2020.Objects.Day
import tri.gcon.ihs2020.R

class DropDownAdapter(val context: Context, var listItemsTxt: List<Day>) : BaseAdapter() {

    val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ItemRowHolder
        val rowView: View

        if (convertView == null) {
            rowView = mInflater.inflate(R.layout.spinner_day, parent, false)

            holder = ItemRowHolder(rowView)

            rowView.tag = holder
        } else {
            rowView = convertView

            holder = rowView.tag as ItemRowHolder
        }

        // The row shows the day as "name dd.MM.yyyy".
        holder.label.text = listItemsTxt[position].toString()

        // Height is reset to WRAP_CONTENT on every bind, so a recycled row resizes to its current
        // label.
        val params = rowView.layoutParams
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT
        rowView.layoutParams = params

        return rowView
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return listItemsTxt.size
    }

    /**
     * The row's root view must itself be a TextView; the cast throws otherwise.
     */
    private class ItemRowHolder(row: View?) {
        val label = row as TextView
    }

}
