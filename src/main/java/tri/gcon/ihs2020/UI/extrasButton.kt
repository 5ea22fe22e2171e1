/*
 * A LinearLayout holding one inflated extras_button row that shows label and passes taps on its
 * base view to the given listener.
 */
package tri.gcon.ihs2020.UI

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import tri.gcon.ihs2020.R

class extrasButton(context: Context, label: String, onClick: OnClickListener,
                   isLast: Boolean) : LinearLayout(context) {

    var view: View
    private fun dpToPx(dp: Int): Int {
        return Math.round(dp * resources.displayMetrics.density)
    }

    init {
        view = inflate(context, R.layout.extras_button, null)
        val extrasText = view.findViewById<TextView>(R.id.extras_text)
        extrasText.text = label
        // INVISIBLE hides the last row's separator but keeps its space, unlike GONE.
        if (isLast) view.findViewById<View>(R.id.separator1)
            .visibility = View.INVISIBLE
        view.findViewById<LinearLayout>(R.id.base)
            .setOnClickListener(onClick)
        addView(view)
    }
}
