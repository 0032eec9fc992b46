/*
 * Draws one centred label per cell of the index list, which is either A–Z plus # or the distinct
 * initials of the source data. Setters return this for chaining, and setNeedRealIndex and
 * setmSourceDatas rebuild the list and re-measure. A touch maps its y position to a cell. Only a
 * change of cell shows that label in the hint view and scrolls the layout manager to the first
 * source row with that initial. Release or cancel clears the pressed cell, the background and the
 * hint.
 */
package wcs.gamestore.widget.bar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager

/**
 * Vertical strip of index letters. Touching a letter shows it in the hint TextView (hidden again on
 * release) and scrolls the list to the first row whose initial is that letter.
 */
class IndexBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var mPressedShowTextView: TextView? = null
    private var isNeedRealIndex = false
    private var mLayoutManager: LinearLayoutManager? = null
    private var mSourceDatas: List<InitialBean>? = null

    private var mIndexDatas: List<String> = DEFAULT_INDEX
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mCellSize: Int
    /**
     * -1 means no cell is pressed, so the first touch always counts as a change.
     */
    private var mPressedIndex = -1

    init {
        val metrics = resources.displayMetrics
        // Cells are 20 dp wide and 20 dp tall in the wanted size.
        mCellSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, metrics).toInt()
        mPaint.color = 0xFF666666.toInt()
        mPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, metrics)
        mPaint.textAlign = Paint.Align.CENTER
    }

    fun setmPressedShowTextView(textView: TextView?): IndexBar {
        mPressedShowTextView = textView
        return this
    }

    /** true: only the initials present in the source data; false: A–Z and #. */
    fun setNeedRealIndex(needRealIndex: Boolean): IndexBar {
        isNeedRealIndex = needRealIndex
        updateIndexDatas()
        return this
    }

    fun setmLayoutManager(layoutManager: LinearLayoutManager?): IndexBar {
        mLayoutManager = layoutManager
        return this
    }

    fun setmSourceDatas(sourceDatas: List<InitialBean>?): IndexBar {
        mSourceDatas = sourceDatas
        updateIndexDatas()
        return this
    }

    private fun updateIndexDatas() {
        val datas = mSourceDatas
        mIndexDatas = if (isNeedRealIndex && datas != null) {
            // distinct keeps first-appearance order, so initials B, A, B give the bar B, A, not
            // alphabetical order. Null initials are dropped.
            datas.mapNotNull { it.initial }.distinct()
        } else {
            DEFAULT_INDEX
        }
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = mCellSize + paddingLeft + paddingRight
        // Example: 27 default labels ask for 540 dp plus padding. If resolveSize grants less,
        // cellHeight shrinks the cells to fit.
        val height = mCellSize * mIndexDatas.size + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    private fun cellHeight(): Float {
        if (mIndexDatas.isEmpty()) return 0f
        // Cells share the actual height, not mCellSize; e.g. 540 px over 27 labels gives 20 px
        // each.
        return (height - paddingTop - paddingBottom).toFloat() / mIndexDatas.size
    }

    override fun onDraw(canvas: Canvas) {
        val cell = cellHeight()
        val x = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val fm = mPaint.fontMetrics
        // fontMetrics.top is negative and bottom positive, so this baseline offset centres the
        // glyph box vertically in the cell.
        val textOffset = (cell - fm.bottom - fm.top) / 2f
        for (i in mIndexDatas.indices) {
            canvas.drawText(mIndexDatas[i], x, paddingTop + cell * i + textOffset, mPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val cell = cellHeight()
                // Covers an empty index list or zero height, and keeps coerceIn from getting the
                // empty range 0 to -1, which would throw.
                if (cell <= 0f) return true
                // A finger above or below the bar clamps to the first or last cell.
                val index = ((event.y - paddingTop) / cell).toInt().coerceIn(0, mIndexDatas.size - 1)
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // The translucent background is set only on the first press, not on each move.
                    setBackgroundColor(0x33000000)
                }
                // Moves within the same cell do not repeat the hint update or the scroll.
                if (index != mPressedIndex) {
                    mPressedIndex = index
                    onIndexPressed(mIndexDatas[index])
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                mPressedIndex = -1
                setBackgroundColor(0x00000000)
                mPressedShowTextView?.visibility = View.GONE
            }
        }
        // Returning true for every action keeps the later MOVE and UP events coming to this view.
        return true
    }

    private fun onIndexPressed(text: String) {
        mPressedShowTextView?.let {
            it.visibility = View.VISIBLE
            it.text = text
        }
        // Gives -1 when there is no source data or no row has that initial. In that case only the
        // hint changes, e.g. a default-index letter missing from the data.
        val position = mSourceDatas?.indexOfFirst { it.initial == text } ?: -1
        if (position >= 0) {
            // Offset 0 puts that row at the top of the list.
            mLayoutManager?.scrollToPositionWithOffset(position, 0)
        }
    }

    companion object {
        /**
         * A to Z followed by #, 27 labels in all.
         */
        private val DEFAULT_INDEX: List<String> = ('A'..'Z').map { it.toString() } + "#"
    }
}
