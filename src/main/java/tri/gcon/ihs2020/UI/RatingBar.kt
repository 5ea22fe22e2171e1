/*
 * A five-star rating widget where each star takes an equal share of the width. Tapping star i
 * calls changeRate(i), which sets currentRating to i+1 and fills stars 0 to i. currentRating
 * starts at 0, meaning no star has been chosen.
 */
package tri.gcon.ihs2020.UI

import android.content.Context
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.widget.ImageView
import android.widget.LinearLayout

import tri.gcon.ihs2020.R

class RatingBar (context: Context, attrs:AttributeSet): LinearLayout(context, attrs)
{
    var currentRating: Int = 0
    /**
     * JvmName avoids a JVM signature clash with the getter the property already generates.
     */
    @JvmName("currentRatingOf") fun getCurrentRating() = currentRating

    var ratingImages: MutableList<ImageView> = mutableListOf<ImageView>()

    init{
        this.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        this.weightSum = 5f
        this.orientation = HORIZONTAL


        // The range 0..4 is inclusive, so this creates five stars.
        for(i in 0..4)
        {
            val img = ImageView(context)
            // Zero width with weight 1 against weightSum 5 splits the width equally among the
            // stars.
            val param: LayoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT)
            param.weight = 1f
            param.width = 0
            img.layoutParams = param
            // Keeps the aspect ratio, so each star's height follows its share of the width.
            img.adjustViewBounds = true
            // Stars start empty, so they show and can be tapped before any rating is set.
            img.setImageDrawable(context.getDrawable(R.drawable.iconrateempty))
            ratingImages.add(i, img)
            // Each iteration captures its own i, so every star passes its own index.
            ratingImages[i].setOnClickListener(){
                changeRate(i)
            }
            this.addView(ratingImages[i])
        }
    }

    fun changeRate(position: Int)
    {
        // Tapping the third star gives position 2, rating 3, stars 0 to 2 full and 3 to 4 empty;
        // changeRate(-1) resets the rating to 0 with every star empty.
        currentRating = position+1
        for(i in ratingImages.indices)
        {
            if(i<=position)
            {
                ratingImages[i].setImageDrawable(this.context.getDrawable(R.drawable.iconratefull))
            }
            else
                ratingImages[i].setImageDrawable(this.context.getDrawable(R.drawable.iconrateempty))
        }

    }

    private fun dpToPx(dp: Int): Int {
        val displayMetrics: DisplayMetrics = this.getResources().displayMetrics
        // Rounds instead of truncating, so 3dp at density 1.5 gives 4.5, which becomes 5px.
        val px:Int = Math.round(dp * displayMetrics.density)
        return px
    }

}
