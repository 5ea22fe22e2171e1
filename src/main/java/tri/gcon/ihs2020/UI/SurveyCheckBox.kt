/*
 * An image-based checkbox whose checked flag and icon always change together. It starts unchecked;
 * changeChecked sets a given state, and toggle flips the current one.
 */
package tri.gcon.ihs2020.UI

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

import tri.gcon.ihs2020.R

class SurveyCheckBox (context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {

    var checked = false
    init {
        setImageDrawable(context.getDrawable(R.drawable.iconuncheck))
    }

    /**
     * Sets the flag and the icon whatever the current state, so passing the same value only
     * redraws the icon.
     */
    fun changeChecked(check: Boolean) {
        if(check)
        {
            checked = check
            this.setImageDrawable(context.getDrawable(R.drawable.iconcheck))
        }
        else
        {
            checked = check
            this.setImageDrawable(context.getDrawable(R.drawable.iconuncheck))
        }
    }

    /**
     * For example, when checked is true this shows the uncheck icon and sets checked to false.
     */
    fun toggle()
    {
        if(this.checked)
        {
            this.setImageDrawable(context.getDrawable(R.drawable.iconuncheck))
            checked = !checked

        }
        else
        {
            this.setImageDrawable(context.getDrawable(R.drawable.iconcheck))
            checked = !checked

        }
    }

}
