/*
 * Wraps an inflated abstract_text_view layout in a LinearLayout and writes the given string into
 * its abstract_text TextView once, during construction.
 */
package tri.gcon.ihs2020.UI

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import tri.gcon.ihs2020.R

class AbstractTextView(context: Context, text: String) : LinearLayout(context) {

    init {
        val v = View.inflate(context, R.layout.abstract_text_view, null)
        val textView = v.findViewById<TextView>(R.id.abstract_text)
        textView.text = text
        addView(v)
    }

}
