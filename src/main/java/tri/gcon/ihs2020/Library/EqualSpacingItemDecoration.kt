package tri.gcon.ihs2020.Library

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts the same spacing, in px, around every item of a vertical list: above the first item, between the
 * items and below the last one.
 */
class EqualSpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // getChildAdapterPosition gives RecyclerView.NO_POSITION (-1) for a view the adapter no
        // longer has, so such a view gets no top spacing.
        val position = parent.getChildAdapterPosition(view)
        outRect.left = spacing
        outRect.right = spacing
        // Only the first item gets spacing above it. With spacing below every item, neighbours are
        // `spacing` apart rather than twice that.
        outRect.top = if (position == 0) spacing else 0
        outRect.bottom = spacing
    }
}
