/*
 * A timeline block for one Session whose width is proportional to the session's length. init
 * inflates timeline_session, shows the time range and name, and sets the width to the minutes
 * between time_from and time_to multiplied by minuteSize, with a fixed 80dp height. The
 * primary_tag strip takes the primary tag's colour, or item_border when there is none. setActive
 * and setInactive swap the inflated view's background drawable.
 */
package tri.gcon.ihs2020.UI

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextPaint
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.text.SimpleDateFormat
import kotlin.math.roundToInt
import tri.gcon.ihs2020.Objects.Session
import tri.gcon.ihs2020.R

class TimelineSession(context: Context, session: Session, minuteSize: Int) :
    LinearLayout(context) {
    var view: View
    var params: LayoutParams

    /**
     * Returns the same LayoutParams object held in params, not a copy.
     */
    val myParams: LayoutParams
        get() = params

    private fun dpToPx(dp: Int): Int {
        return (dp * resources.displayMetrics.density).roundToInt()
    }

    fun setInactive() {
        view.background = context.getDrawable(R.drawable.item_shape_inactive)
    }

    fun setActive() {
        view.background = context.getDrawable(R.drawable.item_shape)
    }

    init {
        view = inflate(context, R.layout.timeline_session, null)
        val timeTextView = view.findViewById<TextView>(R.id.session_time)
        val nameTextView = view.findViewById<TextView>(R.id.session_name)
        val textW =
            TextPaint().measureText("${session.time_from} - ${session.time_to}")
        Log.e("TextWidth", "" + textW)
        timeTextView.text = "${session.time_from} - ${session.time_to}"
        nameTextView.text = session.name
        val sdf = SimpleDateFormat("HH:mm")
        val from = sdf.parse(session.time_from)
        val to = sdf.parse(session.time_to)
        // Both times are parsed as "HH:mm", and a value in another form makes parse throw
        // ParseException; for example, "09:00" to "10:30" gives 90 minutes, and with minuteSize 4
        // the width is 360 px.
        val diff = to.time - from.time
        val minutes = diff / (1000 * 60)
        val width = (minutes * minuteSize).toInt()
        params =
            LayoutParams(width, dpToPx(80))
        Log.e("Width", "" + params.width)
        layoutParams = params
        // The measurement uses a default TextPaint rather than the TextView's own paint, and the
        // range text is replaced with "..." when four times that width exceeds the block; for
        // example, textW 60 gives 240, which is more than a 200 px block.
        if ((textW * 4).toInt() > width) timeTextView.text = "..."

        val primaryTag = view.findViewById<View>(R.id.primary_tag)
        // Mutated so that the colour set below tints this session's strip only.
        val tagShape = primaryTag.background.mutate() as GradientDrawable
        if (session.primaryTag == null) tagShape.setColor(context.getColor(R.color.item_border)) else tagShape.setColor(
            Color.parseColor(session.primaryTag!!.color)
        )
        addView(view)
    }
}
