/*
 * Draws a header strip holding the group's initial above each row that starts a new group.
 * getItemOffsets and onDraw both ask isGroupFirst, so the space reserved and the strips drawn
 * match row for row.
 */
package wcs.gamestore.widget.bar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws each group's initial in a title strip above the first row of that group. Row i of the list
 * is group mDatas[i], so a row starts a group when its initial differs from the row before.
 */
class TitleItemDecoration(context: Context?, private val mDatas: List<InitialBean>?) : RecyclerView.ItemDecoration() {

    private val mTitleHeight: Int
    private val mPaddingLeft: Float
    private val mBgPaint = Paint()
    private val mTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mBounds = Rect()

    init {
        val metrics = context!!.resources.displayMetrics
        // Converts dp to pixels: at density 2.0, 30dp gives a 60px strip and 16dp gives 32px of
        // left padding; toInt drops any fraction.
        mTitleHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, metrics).toInt()
        mPaddingLeft = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, metrics)
        mBgPaint.color = 0xFFF2F2F2.toInt()
        mTextPaint.color = 0xFF666666.toInt()
        mTextPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, metrics)
    }

    private fun isGroupFirst(position: Int): Boolean {
        val datas = mDatas ?: return false
        if (position < 0 || position >= datas.size) return false
        // With initials A, A, B, rows 0 and 2 start groups; equal initials, including two nulls,
        // stay in one group.
        return position == 0 || datas[position].initial != datas[position - 1].initial
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = (view.layoutParams as RecyclerView.LayoutParams).viewLayoutPosition
        if (isGroupFirst(position)) {
            outRect.set(0, mTitleHeight, 0, 0)
        } else {
            outRect.set(0, 0, 0, 0)
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft.toFloat()
        val right = (parent.width - parent.paddingRight).toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            val position = params.viewLayoutPosition
            if (!isGroupFirst(position)) continue
            // The strip ends at the child's top minus its top margin, so it fills the space that
            // getItemOffsets reserved.
            val bottom = (child.top - params.topMargin).toFloat()
            val top = bottom - mTitleHeight
            c.drawRect(left, top, right, bottom, mBgPaint)
            // mDatas cannot be null here, because isGroupFirst returns false without it; a null
            // initial draws an empty title.
            val title = mDatas!![position].initial ?: ""
            mTextPaint.getTextBounds(title, 0, title.length, mBounds)
            // The baseline sits half the spare height above the strip's bottom: with a 60px strip
            // and 28px text bounds, that is 16px.
            c.drawText(title, left + mPaddingLeft, bottom - (mTitleHeight - mBounds.height()) / 2f, mTextPaint)
        }
    }
}
