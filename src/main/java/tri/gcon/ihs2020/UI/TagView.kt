/*
 * A TextView styled as a coloured chip that shows a tag, and that opens a dialog listing every
 * stored tag with its description when tapped. The constructor builds one chip from a text and
 * colour string, and onClick builds the same kind of chip for each Tag row read from the default
 * Realm. Each chip is paired with its description inside an inflated legend row. getPXfromDP turns
 * the dp sizes used in both places into pixels, so it depends on the view's resources.
 */
package tri.gcon.ihs2020.UI

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import io.realm.Realm
import tri.gcon.ihs2020.Objects.Tag
import tri.gcon.ihs2020.R

open class TagView : TextView {

    constructor(context: Context, text: String, color: String) : super(context) {
        this.text = text
        // getDrawable may hand back a drawable sharing state with others from the same resource,
        // so it is mutated before setColor, which then tints this shape only.
        val shape = context.getDrawable(R.drawable.tag_shape) as GradientDrawable
        shape.mutate()
        // The color string must be one that Color.parseColor accepts, such as "#RRGGBB",
        // "#AARRGGBB" or a colour name; any other value throws IllegalArgumentException.
        shape.setColor(Color.parseColor(color))
        background = shape
        setTextColor(Color.WHITE)
        typeface = ResourcesCompat.getFont(context, R.font.tit_bold)
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        // Only the left margin is set, so chips placed side by side end up 7dp apart.
        params.setMargins(getPXfromDP(7f), 0, 0, 0)
        layoutParams = params
        gravity = Gravity.CENTER_VERTICAL
        val padYdp = 2f
        val padXdp = 5f
        val padY = getPXfromDP(padYdp)
        val padX = getPXfromDP(padXdp)
        setPadding(padX, padY, padX, padY)
        // Tapping any chip opens the legend for all tags, not just the tag this chip shows.
        setOnClickListener { onClick() }
    }

    // Shows a dialog listing every tag with its description
    fun onClick() {
        val realm = Realm.getDefaultInstance()
        // Rows follow the "order" field ascending; the realm instance opened here is closed once
        // the legend rows are built.
        val tags = realm.where(Tag::class.java).sort("order").findAll()
        val mBottomSheetDialog = Dialog(context)
        val sheetView = LayoutInflater.from(context).inflate(R.layout.dialog_tags_legend, null)
        mBottomSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window: Window? = mBottomSheetDialog.window
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The content view must be set before the dialog's findViewById calls further down;
        // otherwise they find nothing and the chained addView or setOnClickListener fails.
        mBottomSheetDialog.setContentView(sheetView)
        // With no tags, the loop adds nothing and the dialog shows only its fixed layout.
        for (i in tags.indices) {
            val context = context
            val cont = LinearLayout(context)
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(getPXfromDP(7f), getPXfromDP(7f), 0, 0)
            // Each tag gets its own inflated legend view, so every row has its own tag_box and
            // separator.
            val sheetView2 = LayoutInflater.from(context).inflate(R.layout.tags_legend_view,
                null)
            cont.layoutParams = layoutParams
            // A null element here throws a NullPointerException.
            val tag = tags[i]!!
            val t = TextView(context)
            t.text = tag.slug
            t.setTextColor(Color.WHITE)
            val shape = context.getDrawable(R.drawable.tag_shape) as GradientDrawable
            shape.mutate()
            shape.setColor(Color.parseColor(tag.color))
            val font = ResourcesCompat.getFont(context, R.font.tit_bold)
            t.background = shape
            t.typeface = font
            val params =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(getPXfromDP(7f), 0, 0, 0)
            t.layoutParams = params
            t.gravity = Gravity.CENTER_VERTICAL
            val padYdp = 2f
            val padXdp = 5f
            val padY = getPXfromDP(padYdp)
            val padX = getPXfromDP(padXdp)
            t.setPadding(padX, padY, padX, padY)
            val d = TextView(context)
            d.setTextColor(ContextCompat.getColor(context, R.color.textColor))
            d.typeface = font
            d.text = tag.description
            // The description shares the chip's LayoutParams object, so it gets the same 7dp left
            // margin and wrap-content size.
            d.layoutParams = params
            cont.addView(t)
            cont.addView(d)
            sheetView2.findViewById<LinearLayout>(R.id.tag_box).addView(cont)
            // The separator is hidden only on the final row, so no line trails the list; with 3
            // tags, that is the row where i == 2.
            if(i == tags.size - 1)
                sheetView2.findViewById<View>(R.id.separator1).visibility = View.GONE
            mBottomSheetDialog.findViewById<LinearLayout>(R.id.tag_box).addView(sheetView2)
        }
        // Every tag field is read inside the loop, before the instance is closed, which matters
        // because the results cannot be read once it is closed.
        realm.close()
        mBottomSheetDialog.findViewById<TextView>(R.id.close_dialog).setOnClickListener{mBottomSheetDialog.dismiss()}
        mBottomSheetDialog.setOnCancelListener { mBottomSheetDialog.dismiss() }
        mBottomSheetDialog.show()
    }

    /**
     * applyDimension multiplies dp by the display density, and toInt truncates the result; for
     * example, 7dp at density 2.625 is 18.375, which becomes 18 px.
     */
    fun getPXfromDP(dpValue: Float): Int {
        val r = resources
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dpValue, r.displayMetrics
        ).toInt()
    }
}
