/*
 * Adapter for a photo grid in which a Photo named "add" stands in as an add-image tile. Binding
 * loads each photo's uri with Glide or shows the add icon, and tapping the last tile calls the
 * listener's addImageChangeListener. In edit mode a delete tap runs removeAnimation, which flies
 * the item toward (mRight, mTabY) and, when the animation ends, removes it from the shared list.
 * It then restores the add tile when 11 photos remain, notifies the adapter and listener, and
 * resetView restores the view and rebinds all items. itemMove reorders the same list in place for
 * drags.
 */
package wcs.gamestore.ui.sell

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.huantansheng.easyphotos.models.album.entity.Photo

import java.util.ArrayList
import java.util.Collections

import wcs.gamestore.R
import wcs.gamestore.utlis.Logs

/**
 * mList is nullable by type, but every use dereferences it with !!, so a list must be passed;
 * deletion and reordering mutate that same list object in place.
 */
class SellImageAddAdapter(private val mContext: Context, private val mList: ArrayList<Photo>?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var onItemRangeChangeListener: OnItemRangeChangeListener? = null
    /**
     * When true, bound items show their delete button; the placeholder item never does.
     */
    var isCompile: Boolean = false
    /**
     * mTabY and mRight are the parent-relative coordinates a deleted item flies toward; they are
     * read when delete is tapped, so they must be set before then.
     */
    var mTabY = 0
    var mRight = -1
    /**
     * Assigned on every onCreateViewHolder, which RecyclerView runs before any bind uses it.
     */
    lateinit var mGlide: RequestManager

    interface OnItemRangeChangeListener {
        fun addImageChangeListener()
        fun refreshItemDecoration()
    }

    class ChannelHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val image: ImageView = itemView.findViewById(R.id.sell_item_iv_add)
        val delete: ImageView = itemView.findViewById(R.id.sell_item_iv_delete)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        this.setChannel(holder as ChannelHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(mContext).inflate(viewType, parent, false)
        mGlide = Glide.with(mContext)
        return ChannelHolder(view)
    }

    override fun getItemCount(): Int = mList!!.size


    /**
     * Order matters here: delete visibility is first set from isCompile and then forced off for
     * the placeholder whose name is "add".
     */
    private fun setChannel(holder: ChannelHolder, position: Int) {
        if (isCompile) {
            holder.delete.visibility = View.VISIBLE
        } else {
            holder.delete.visibility = View.GONE
        }
        if ("add" == mList!![position].name) {
            holder.image.setImageResource(R.mipmap.sell_ic_img_add)
            holder.delete.visibility = View.GONE
        } else {
            mGlide.load(mList[position].uri).into(holder.image)
        }

        holder.image.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Logs.d("holder.delete:执行了添加" + position)
                Logs.d("mList.size:执行了添加" + mList.size)
                // position is captured at bind time, so this fires only for the item bound as
                // last; resetView's notifyDataSetChanged rebinds after a deletion so these
                // captured positions are refreshed.
                if (position == mList.size - 1) {
                    Logs.d("holder.delete:执行了添加" + position)
                    onItemRangeChangeListener?.addImageChangeListener()
                }
            }
        })


        holder.image.setOnLongClickListener { true }

        holder.delete.setOnClickListener {
            holder.delete.visibility = View.GONE
            // layoutPosition is read at click time instead of the bound position, because earlier
            // deletions may have shifted this item.
            val deletePosition = holder.layoutPosition
            Logs.d("holder.delete:执行了删除$deletePosition")

            removeAnimation(holder.itemView, mRight.toFloat(), mTabY.toFloat(), deletePosition)
        }


    }

    /**
     * Moves one element by adjacent swaps so the items between shift by one; e.g. from 1 to 3
     * swaps (1,2) then (2,3), sending the item at 1 to index 3 and moving the old 2 and 3 left.
     */
    fun itemMove(fromPosition: Int, toPosition: Int) {
        //先判断fromPosition出现在toPosition左侧还是右侧
        if (fromPosition < toPosition) {
            //若出现在左侧，向右滑动一位，做圆周滑动
            var i = fromPosition
            while (i < toPosition) {
                Collections.swap(mList, i, i + 1)
                i++
            }
        } else {
            //若出现在右侧，向左滑动一位，做圆周滑动
            var i = fromPosition
            while (i >= toPosition + 1) {
                Collections.swap(mList, i, i - 1)
                i--
            }
        }
        notifyItemMoved(fromPosition, toPosition)
    }


    /**
     * Slides the view so its top-left corner lands on (x, y) in parent coordinates while fading it
     * out over 200 ms; the list changes only when the animation ends.
     */
    private fun removeAnimation(view: View, x: Float, y: Float, position: Int) {
        val startX = view.left
        val startY = view.top

        val animatorX = ObjectAnimator.ofFloat(view, "translationX", 0f, x - startX)
        val animatorY = ObjectAnimator.ofFloat(view, "translationY", 0f, y - startY)
        val animatorAlpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(animatorX, animatorY, animatorAlpha)
        animatorSet.duration = 200
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {
                mList!!.removeAt(position)
                Logs.d("mList.size:" + mList.size)
                var isFull = true

                for (i in 0 until mList.size) {
                    Logs.d("mList.name:" + mList[i].name)
                    // isFull is overwritten on each pass, so after the loop it reflects only
                    // whether the last photo is not the placeholder.
                    isFull = "add" != mList[i].name
                }

                Logs.d("isFull:$isFull")
                // Example: deleting one of 12 real photos leaves 11 with no placeholder, so an
                // "add" Photo is appended and the count returns to 12.
                if (mList.size == 11 && isFull) {
                    val photo = Photo("add", null, null, 0, 0, 0, 0, 0, null)
                    mList.add(photo)
                }
                notifyItemRemoved(position)
                // The appended placeholder is announced after the removal, so the counts agree.
                if (mList.size == 12) notifyItemInserted(11)
                onItemRangeChangeListener?.refreshItemDecoration()
                // The removed view may be recycled, so its translation and alpha are animated back
                // before it is reused.
                resetView(view, x - startX, y - startY)
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })
        animatorSet.start()
    }

    /**
     * After a 5 ms delay it returns translation to 0 and alpha to 1 over 50 ms, then rebinds every
     * item so click listeners capture fresh positions.
     */
    private fun resetView(view: View, x: Float, y: Float) {
        val animatorSet = AnimatorSet()
        val animatorX = ObjectAnimator.ofFloat(view, "translationX", -x, 0f)
        val animatorY = ObjectAnimator.ofFloat(view, "translationY", -y, 0f)
        val alpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        animatorSet.playTogether(animatorX, animatorY, alpha)
        animatorSet.duration = 50
        animatorSet.startDelay = 5
        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {

            }

            override fun onAnimationEnd(animator: Animator) {
                notifyDataSetChanged()
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationRepeat(animator: Animator) {

            }
        })
        animatorSet.start()
    }


    /**
     * Every item uses one layout, and its id doubles as the view type that onCreateViewHolder
     * inflates.
     */
    override fun getItemViewType(position: Int): Int {
        return R.layout.sell_item_image_add
    }
}
