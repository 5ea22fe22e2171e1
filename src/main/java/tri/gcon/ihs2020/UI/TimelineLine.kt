/*
 * Wraps the inflated timeline_line layout, showing label in timeLabel and giving the layout a
 * fixed width with wrap-content height.
 */
package tri.gcon.ihs2020.UI

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import tri.gcon.ihs2020.R

class TimelineLine(context: Context, label: String, width: Int) :
    LinearLayout(context) {
    var view: View
    private fun dpToPx(dp: Int): Int {
        return Math.round(dp * resources.displayMetrics.density)
    }

    init {
        view = inflate(context, R.layout.timeline_line, null)
        val timeLabel = view.findViewById<TextView>(R.id.timeLabel)
        timeLabel.text = label
        // width is taken as raw pixels and is not converted from dp.
        val params = LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT)
        view.layoutParams = params
        addView(view)
    }
}
