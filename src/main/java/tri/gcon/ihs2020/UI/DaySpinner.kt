package tri.gcon.ihs2020.UI

import android.content.Context
import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.widget.Spinner

import androidx.core.content.ContextCompat

import tri.gcon.ihs2020.R

open class DaySpinner(context: Context): Spinner(context) {

    private lateinit var realSpinner: Spinner

    init {
        val inflater = LayoutInflater.from(context)
        // Inflated without attaching to this spinner, so rootView is only used to reach the inner
        // spinner and is never added.
        val rootView: View = inflater.inflate(R.layout.spinner_day_layout, this, false)

        realSpinner = (rootView.findViewById<View>(R.id.spinner) as Spinner)
        // SRC_ATOP tints the spinner background drawable with mainColor while keeping its shape.
        realSpinner.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.mainColor), PorterDuff.Mode.SRC_ATOP);
        realSpinner.setPopupBackgroundDrawable(context.getDrawable(R.drawable.spinner_day_background))




    }


}
