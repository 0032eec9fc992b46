/*
 * Draws mCount dots in a row, the one at mCurrent in white and the rest grey. setCount both
 * re-measures and redraws because the width depends on the count, while setCurrent only redraws.
 */
package wcs.gamestore.widget.banner.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/**
 * A row of dots, one per banner page; the current page's dot is drawn in another colour.
 */
class CircleIndicator(context: Context?) : View(context) {

    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val mRadius = 3 * resources.displayMetrics.density
    private val mGap = 6 * resources.displayMetrics.density
    private var mCount = 0
    private var mCurrent = 0

    fun setCount(count: Int) {
        mCount = count
        requestLayout()
        invalidate()
    }

    fun setCurrent(position: Int) {
        mCurrent = position
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2 the radius is 6 px and the gap 12 px, so 3 dots give 36 + 24 = 60, plus 1
        // for truncation, 61 px wide and 13 px high.
        val width = if (mCount > 0) (mCount * 2 * mRadius + (mCount - 1) * mGap).toInt() + 1 else 0
        val height = (2 * mRadius).toInt() + 1
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        for (i in 0 until mCount) {
            mPaint.color = if (i == mCurrent) 0xFFFFFFFF.toInt() else 0xFF999999.toInt()
            // Dot i is centred at radius + i * (diameter + gap), e.g. 6, 30 and 54 px in that
            // example.
            canvas.drawCircle(mRadius + i * (2 * mRadius + mGap), cy, mRadius, mPaint)
        }
    }
}
