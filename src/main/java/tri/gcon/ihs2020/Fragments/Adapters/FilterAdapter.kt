/*
 * Lists every tag from a Realm result with a checkbox, plus one extra last row for sessions
 * without tags. Tapping a row toggles its checkbox, and the checkbox listeners record the choices
 * in the savedTags list and the emptyTag flag. save() turns those choices into the app-wide filter
 * settings, shows a toast and closes the fragment through the Programme activity.
 */
package tri.gcon.ihs2020.Fragments.Adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import io.realm.RealmList
import io.realm.RealmResults

import tri.gcon.ihs2020.Activities.Programme
import tri.gcon.ihs2020.Library.gConApp
import tri.gcon.ihs2020.Objects.Tag
import tri.gcon.ihs2020.R
import tri.gcon.ihs2020.UI.TagView

class FilterAdapter(private val items: RealmResults<Tag>, val context: Context?,
                    private val savedTags: RealmList<Tag>, private var emptyTag: Boolean)
    : RecyclerView.Adapter<FilterAdapter.ViewHolder>()  {

    override fun getItemCount(): Int {
        // There is one row more than there are tags: with 3 tags the count is 4 and position 3 is
        // the without-tags row, so positions 0 to 2 index the tags directly.
        return items.size + 1
    }

    // The extra last row (type 0) is the "without tags" entry
    override fun getItemViewType(position: Int): Int {
        return if (position == itemCount - 1) {
            0
        } else {
            1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.filter_item, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A recycled holder can keep a listener from its previous row, which would fire when
        // isChecked is set below, so it is removed first.
        holder.checkbox.setOnCheckedChangeListener(null)
        if (holder.itemViewType == 0) {
            holder.tagBox.removeAllViews()
            holder.tagName.text = context!!.resources.getString(R.string.without_tags)
            val view = TagView(context!!, "EMPTY", "#ECECEC")
            holder.tagBox.addView(view)

            if (emptyTag) {
                holder.checkbox.isChecked = true
            }

            holder.itemView.setOnClickListener {
                holder.checkbox.toggle()
            }

            holder.checkbox.setOnCheckedChangeListener { _, _ ->
                emptyTag = holder.checkbox.isChecked
            }
        } else {
            val tag = items[position]!!

            Log.e("item", tag.slug)
            holder.tagBox.removeAllViews()
            holder.tagName.text = tag.description
            val view = TagView(context!!, tag.slug, tag.color)
            holder.tagBox.addView(view)

            // The checked state comes from savedTags, so a recycled holder shows this tag's
            // selection rather than the previous row's.
            holder.checkbox.isChecked = savedTags.contains(tag)

            holder.itemView.setOnClickListener {
                holder.checkbox.toggle()
            }

            // Adds or removes this tag from savedTags, the same list that save() later stores as
            // the active filter.
            holder.checkbox.setOnCheckedChangeListener { _, _ ->
                if (holder.checkbox.isChecked) {
                    savedTags.add(tag)
                } else {
                    savedTags.remove(tag)
                }
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkbox: CheckBox = view.findViewById(R.id.checkbox)
        val tagBox: LinearLayout = view.findViewById(R.id.tagSlug)
        val tagName: TextView = view.findViewById(R.id.tag_name)
    }

    fun save() {
        // Selecting every tag together with the without-tags row matches all sessions, so it is
        // treated like no selection and the filter is switched off, e.g. 5 tags with 5 saved and
        // emptyTag set.
        if (savedTags.size == items.size && emptyTag) {
            gConApp.settings.activeFilter = false
            (context as Programme).createToast(context.getString(R.string.filter_is_off))
            emptyTag = false
            gConApp.settings.filterTag.clear()
        } else if (savedTags.isEmpty() && !emptyTag) {
            gConApp.settings.activeFilter = false
            (context as Programme).createToast(context.getString(R.string.filter_is_off))
            emptyTag = false
            gConApp.settings.filterTag.clear()
        } else {
            // Any partial selection switches the filter on, with savedTags as the tags to match.
            gConApp.settings.activeFilter = true
            gConApp.settings.filterTag = savedTags
            (context as Programme).createToast(context.getString(R.string.filter_is_on))
        }
        // This is written after every branch, so the without-tags choice is stored even when the
        // filter is off; the first two branches reset it to false beforehand.
        gConApp.settings.filterWithoutTag = emptyTag
        gConApp.needUpdate = false
        (context as Programme).stopFragment()
    }
}
