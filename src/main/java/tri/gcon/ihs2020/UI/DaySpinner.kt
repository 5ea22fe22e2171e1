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
        // Inflated without attaching to this spinner; rootView is never added, so the styling
        // below goes to this spinner itself, the one that shows.
        val rootView: View = inflater.inflate(R.layout.spinner_day_layout, this, false)

        realSpinner = this
        // SRC_ATOP tints the spinner background drawable with mainColor while keeping its shape;
        // mutated so that other spinners keep their own background.
        realSpinner.getBackground().mutate().setColorFilter(ContextCompat.getColor(context, R.color.mainColor), PorterDuff.Mode.SRC_ATOP);
        realSpinner.setPopupBackgroundDrawable(context.getDrawable(R.drawable.spinner_day_background))




    }


}
