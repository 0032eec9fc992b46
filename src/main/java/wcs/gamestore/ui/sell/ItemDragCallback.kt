/*
 * Lets ItemTouchHelper drag entries of a SellImageAddAdapter list in any direction to reorder
 * them. Each move is forwarded to the adapter's itemMove. While dragging, it outlines the held
 * item and raises its image's elevation, and clearView lowers it again when the drag ends. Swiping
 * is turned off.
 */
package wcs.gamestore.ui.sell

import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class ItemDragCallback(
        var mAdapter: SellImageAddAdapter
): ItemTouchHelper.Callback() {

    /**
     * A 1 px anti-aliased stroke is used for the outline drawn over the dragged item.
     */
    private val mPaint = Paint().apply {
        isAntiAlias = true
        strokeWidth = 1f
        style = Paint.Style.STROKE
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // Allows drag in all four directions. A swipe flag of 0 disables swiping, so onSwiped is
        // never reached.
        return makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // layoutPosition is the position as currently laid out, which matches what the user sees
        // during the drag.
        val fromPosition = viewHolder.layoutPosition
        val toPosition = target.layoutPosition
        // Returning true tells ItemTouchHelper that the move was applied, so it keeps tracking the
        // item at its new place.
        mAdapter.itemMove(fromPosition,toPosition)
        //更新位置
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

    }

    override fun onChildDrawOver(c: Canvas, recyclerView: RecyclerView,
                                 viewHolder: RecyclerView.ViewHolder?, dX: Float, dY: Float,
                                 actionState: Int, isCurrentlyActive: Boolean) {
        super.onChildDrawOver(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)

        //画边框
        if (dX != 0f && dY != 0f || isCurrentlyActive) {
            val left = viewHolder!!.itemView.left.toFloat()
            val top = viewHolder.itemView.top.toFloat()
            val right = viewHolder.itemView.right.toFloat()
            val bottom = viewHolder.itemView.bottom.toFloat()
            // Draws over the children, so the outline appears above the item's own content.
            c.drawRect(left, top, right, bottom, mPaint)
        }
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // The cast assumes every holder is a ChannelHolder. Any other holder type throws
            // ClassCastException.
            val holder = viewHolder as SellImageAddAdapter.ChannelHolder
            // elevation exists only from API 21, so older devices get no lift.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.image.elevation = 5f
            }
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // clearView runs when the interaction ends, and it resets the elevation set in
        // onSelectedChanged.
        val holder = viewHolder as SellImageAddAdapter.ChannelHolder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            holder.image.elevation = 0f
        }
    }
}
