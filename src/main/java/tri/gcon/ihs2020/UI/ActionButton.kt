/*
 * Builds a clickable button view from the action_button layout, with a label, an icon chosen by
 * buttonType and, if dropDown is set, an arrow. Every click first calls the supplied onClick. In
 * the dropdown variant the same click also turns the arrow by 180 degrees, alternating direction
 * according to isDown. Padding and margins are given in dp and converted to pixels by getPxfromDP,
 * which reads this view's resources and so already works during init.
 */
package tri.gcon.ihs2020.UI

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation

import tri.gcon.ihs2020.R

class ActionButton(context: Context, name: String, type: buttonType, dropDown: Boolean, onClick: () -> Unit): LinearLayout(context) {

    var HEADER_TYPE = 0
        private set
    /**
     * True after an odd number of clicks, when the arrow has turned 180 degrees from its drawn
     * orientation; only the dropdown click listener reads and flips it.
     */
    private var isDown = false
    val SINGLE_BUTTON = 1

    init {
        val m = View.inflate(context, R.layout.action_button, null)

        m.findViewById<TextView>(R.id.button_name).text = name

        // NOTE, LIVEQUESTIONS and DISCUSSION share the same icon; any other buttonType leaves the
        // icon view as the layout defines it.
        when(type) {
            buttonType.INFO -> m.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.info))
            buttonType.PERSONAL -> m.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconaddpersonal))
            buttonType.RATING -> m.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconrating))
            buttonType.DOWNLOAD -> m.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.icondownload))
            buttonType.NOTE -> m.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconwritenote))
            buttonType.LIVEQUESTIONS -> m.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconwritenote))
            buttonType.DISCUSSION -> m.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconwritenote))
            buttonType.MESSAGE -> m.findViewById<ImageView>(R.id.icon).setImageDrawable(context.getDrawable(R.drawable.iconemail))
            else -> {}
        }

        if(dropDown) {
            m.findViewById<ImageView>(R.id.dropdown).setImageDrawable(context.getDrawable(R.drawable.iconarrowdown))
            m.findViewById<ImageView>(R.id.dropdown).visibility = VISIBLE

            val ANIMATION_TIME = 300L

            // Pivots at 0.5 of the arrow's own width and height, so it spins about its centre
            // rather than its top-left corner.
            val rotateForward = RotateAnimation(
                0f,
                180f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f
            )

            rotateForward.duration = ANIMATION_TIME
            // fillAfter keeps the final angle once the animation ends; without it the arrow would
            // snap back to its drawn orientation.
            rotateForward.fillAfter = true
            rotateForward.interpolator = LinearInterpolator()


            // Starts at 180, where rotateForward stops, and ends at 360, which looks the same as
            // 0, so the arrow returns without a jump: click 1 turns it 0 to 180 and click 2 turns
            // it 180 to 360.
            val rotateBackward = RotateAnimation(
                180f,
                360f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f
            )

            rotateBackward.fillAfter = true
            rotateBackward.duration = ANIMATION_TIME
            rotateBackward.interpolator = LinearInterpolator()

            // Toggle the arrow between pointing down and up on each click
            m.setOnClickListener {
                onClick.invoke()
                if(!isDown) {
                    m.findViewById<ImageView>(R.id.dropdown).startAnimation(rotateForward)
                    isDown = true
                } else {
                    m.findViewById<ImageView>(R.id.dropdown).startAnimation(rotateBackward)
                    isDown = false
                }
            }

            val paddingTop = getPxfromDP(3f)
            val paddingLeft = getPxfromDP(5f)

            // Left and right padding are both 5dp here, while the plain variant below uses 7dp on
            // the right.
            m.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop)

        } else {

            m.setOnClickListener {
                onClick.invoke()
            }

            val paddingTop = getPxfromDP(3f)
            val paddingLeft = getPxfromDP(5f)
            val paddingRight = getPxfromDP(7f)

            // Appends one space to the label that is shown; the name argument itself is unchanged.
            m.findViewById<TextView>(R.id.button_name).text = m.findViewById<TextView>(R.id.button_name).text.toString() + " "

            m.setPadding(paddingLeft, paddingTop, paddingRight, paddingTop)
        }

        // The 5dp top and right margins space this button from its neighbours, and WRAP_CONTENT
        // sizes it to its icon and label.
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.setMargins(0, getPxfromDP(5f), getPxfromDP(5f), 0)
        m.layoutParams = params

        addView(m)

    }

    /**
     * Converts dp to pixels using the screen density and truncates toward zero: 5dp at density
     * 2.75 gives 13.75, which is returned as 13.
     */
    private fun getPxfromDP(dp: Float) : Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        ).toInt()
    }


}
