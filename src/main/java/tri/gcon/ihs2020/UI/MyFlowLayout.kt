/*
 * Places visible children in rows from left to right and starts a new row when the next child
 * would cross the right edge. onMeasure walks the children with the same wrapping rule as onLayout
 * to find the widest row and the sum of the row heights. onLayout then places each child at the
 * measured size that onMeasure left on it, so it relies on a measure pass having run first.
 * Children that are GONE take no room in either pass.
 */
package tri.gcon.ihs2020.UI

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Lays its children out in rows, left to right, and wraps to the next row when a child does not fit.
 */
class MyFlowLayout(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Room for children between the paddings; x below counts from 0, so it is compared with
        // this inner width.
        val width = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        // With an UNSPECIFIED width the size carries no limit, so wrapping is switched off and
        // every child goes on one row.
        val unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        var x = 0
        var y = 0
        var rowHeight = 0
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // The x > 0 test keeps a child that is wider than the whole row from leaving an empty
            // row behind it: it still starts on the current row. Example: inner width 100,
            // children 60 and 50 wide; after the first, x is 60, 60 + 50 > 100, so the second
            // starts a new row at y = first row's height.
            if (!unbounded && x > 0 && x + child.measuredWidth > width) {
                x = 0
                y += rowHeight
                rowHeight = 0
            }
            x += child.measuredWidth
            widest = maxOf(widest, x)
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // resolveSize fits the wanted size to the parent's spec, for example capping it at an
        // AT_MOST limit or taking an EXACTLY size as given.
        setMeasuredDimension(resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(y + rowHeight + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Right edge in this view's own coordinates; x starts at paddingLeft here, so the break
        // test matches onMeasure's shifted by that padding.
        val width = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            // Same break rule as onMeasure, where x > paddingLeft plays the part of x > 0, so a
            // child wider than the row is placed rather than leaving an empty row.
            if (x > paddingLeft && x + child.measuredWidth > width) {
                x = paddingLeft
                y += rowHeight
                rowHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }
}
