package wcs.gamestore.widget.picker

import android.app.AlertDialog
import android.content.Context
import android.view.View

/**
 * Single-column option picker shown as a dialog: the title, one radio row per item (its
 * toString()), 确定 and 取消. 确定 reports the chosen index as options1; option2 and options3 are 0.
 */
class OptionsPickerView<T> private constructor(private val mBuilder: Builder) {

    private var mItems: List<T>? = null

    fun setPicker(items: List<T>?) {
        mItems = items
    }

    fun show() {
        val items = mItems ?: emptyList()
        val labels = items.map { it.toString() }.toTypedArray()
        var checked = if (mBuilder.selectOption in items.indices) mBuilder.selectOption else -1
        AlertDialog.Builder(mBuilder.context)
            .setTitle(mBuilder.titleText)
            .setSingleChoiceItems(labels, checked) { _, which -> checked = which }
            .setPositiveButton("确定") { _, _ ->
                if (checked >= 0) {
                    mBuilder.listener.onOptionsSelect(checked, 0, 0, null)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    fun interface OnOptionsSelectListener {
        fun onOptionsSelect(options1: Int, option2: Int, options3: Int, v: View?)
    }

    class Builder(internal val context: Context, internal val listener: OnOptionsSelectListener) {

        internal var titleText: String? = null
        internal var selectOption = 0

        fun setTitleText(titleText: String?): Builder {
            this.titleText = titleText
            return this
        }

        /** The option checked when the picker opens. */
        fun setSelectOptions(option1: Int): Builder {
            selectOption = option1
            return this
        }

        // The remaining setters style a wheel picker; the dialog keeps the platform look.
        fun setContentTextSize(size: Int): Builder = this

        fun setDividerColor(color: Int): Builder = this

        fun setBgColor(color: Int): Builder = this

        fun setTitleBgColor(color: Int): Builder = this

        fun setTitleColor(color: Int): Builder = this

        fun setCancelColor(color: Int): Builder = this

        fun setSubmitColor(color: Int): Builder = this

        fun setTextColorCenter(color: Int): Builder = this

        fun <T> build(): OptionsPickerView<T> = OptionsPickerView(this)
    }
}
