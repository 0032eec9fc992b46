/*
 * Collects photos of the front and back of an identity card, uploads each to OSS, then sends the
 * resulting object keys to the server. onClick opens the EasyPhotos album under request code 101,
 * and onActivityResult fills selectedPhotoList and the two preview images. The submit button runs
 * checkIDCard, which stores userId and starts one upload per list entry. Each successful upload
 * adds its key to imagePathList; once that list is as long as selectedPhotoList, uploadIDCard
 * posts the user id with the front and back keys. Server messages and local notices become toasts
 * through mHandler with what 2.
 */
package wcs.gamestore.ui.my

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import okhttp3.Call
import org.json.JSONObject
import wcs.gamestore.R
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.ali.yun.OssHelp
import wcs.gamestore.utlis.ali.yun.OssService
import wcs.gamestore.utlis.ali.yun.UICallback
import wcs.gamestore.utlis.ali.yun.UIDispatcher
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.widget.image.GlideEngine

class CertificationActivity : BaseActivity(), View.OnClickListener {

    /**
     * Read from preferences at each submit and read again by uploadIDCard, so a submit must run
     * first.
     */
    private var userId = 0//用户Id
    /**
     * After fewer than two picks this can hold a placeholder Photo with a null path; checkIDCard
     * counts only entries that have a path.
     */
    private val selectedPhotoList = ArrayList<Photo>()
    /**
     * Keys of finished uploads for the current submit; each submit clears it and the upload
     * callbacks fill it.
     */
    private val imagePathList = ArrayList<String>()
    private var ossService: OssService? = null

    lateinit var mGlide: RequestManager
    private lateinit var mHandler: Handler
    private var uiDispatcher: UIDispatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_certification)

        initData()
        initHandler()
        initView()
        initEvent()
    }

    private fun initData() {
        mGlide = Glide.with(this)
        //通过Looper.getMainLooper()获得主线程的Looper对象，该方法是静态方法
        uiDispatcher = UIDispatcher(Looper.getMainLooper())
        // If this is null, a submit logs one line per photo and uploads nothing.
        ossService = OssHelp.initOSS("gscard")
    }

    private fun initHandler() {
        mHandler = @SuppressLint("HandlerLeak")
        object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    2 -> {
                        MyToast("${msg.obj}")
                    }
                }
            }
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.titlebar_tv_title).text = "实名认证"
    }

    override fun onClick(v: View?) {
        when (v?.id) {

            R.id.titlebar_iv_back_black -> finish()

            //添加身份证
            R.id.certification_iv_add,
            R.id.certification_tv_add -> {
                // Passing selectedPhotoList marks the earlier picks as selected. At most two
                // photos can be chosen, and the result comes back under 101.
                EasyPhotos.createAlbum(this, false, GlideEngine.getInstance())
                        .setCount(2)
                        .setSelectedPhotos(selectedPhotoList)
                        .start(101)
            }

            //提交
            R.id.certification_bt_submit -> {
                checkIDCard()
            }
            else -> {
            }
        }
    }

    private fun checkIDCard() {
        userId = sharedPreferences.getInt("userId", 0)
        if (userId == 0) {
            MyToast("请先登录后，再进行收藏")
            return
        } else if (selectedPhotoList.count { it.path != null } < 2) {
            MyToast("请添加身份证正反面")
            return
        } else {

            //本地图片上传阿里云OSS并返回图片url
            imagePathList.clear()

            for (index in selectedPhotoList.indices) {
                // Each upload gets its own callback. The object key is the user, the side (0 front,
                // 1 back) and the photo name, so equal file names of two users or of both sides
                // don't overwrite each other.
                if (null != ossService) {
                    ossService?.asyncPutImage("${userId}_${index}_${selectedPhotoList[index].name}", selectedPhotoList[index].path, getPutCallback(), null)
                } else {
                    Logs.d("上传图片初始化失败")
                }
            }

        }
    }

    /**
     * 回调对象OSSCompletedCallback，request，result参数分别代表请求的参数和结果
     */
    fun getPutCallback(): UICallback<PutObjectRequest, PutObjectResult> {
        return object : UICallback<PutObjectRequest, PutObjectResult>(uiDispatcher) {
            /**
             * For user 7 with picks "a.jpg" and "b.jpg" the keys are "7_0_a.jpg" and "7_1_b.jpg".
             * The side is always the second part because the user id is a plain number, so
             * underscores inside a photo name don't change the sort.
             */
            override fun onSuccess(request: PutObjectRequest?, result: PutObjectResult?) {
                Logs.d("上传阿里云成功")

                // The URL is built from the same name passed to initOSS plus the key, and it is
                // only logged; only the key is kept and sent.
                val imageUrl = StringBuffer("http://")
                imageUrl.append("gscard")
                imageUrl.append(".")
                imageUrl.append("oss-cn-hangzhou.aliyuncs.com")
                imageUrl.append("/")
                imageUrl.append(request?.objectKey)

                if (!TextUtils.isEmpty(imageUrl.toString()))
                    Logs.d("----imageUrl: $imageUrl")

                imagePathList.add(request?.objectKey!!)
                // Uploads finish in any order, so the keys are kept in the order of the side they
                // name, front first.
                imagePathList.sortBy { key -> key.split("_")[1].toInt() }

                Logs.d("----imagePathList.size:" + imagePathList.size)
                Logs.d("----selectedPhotoList.size:" + selectedPhotoList.size)
                // Completion is judged by count alone: with two entries the post starts on the
                // second success, whichever upload that is.
                if (imagePathList.size == selectedPhotoList.size) {
                    //所有图片都上传成功后提交
                    uploadIDCard()
                }
            }

            /**
             * A failed upload only logs and shows a toast. Its key never arrives, so the count
             * check stays short and uploadIDCard is not called for that submit.
             */
            override fun onFailure(request: PutObjectRequest?, clientException: ClientException?, serviceException: ServiceException?) {
                //请求异常
                // 本地异常如网络异常等
                clientException?.printStackTrace()
                // 服务异常
                if (serviceException != null) {
                    Log.e("ErrorCode", serviceException.errorCode)
                    Log.e("RequestId", serviceException.requestId)
                    Log.e("HostId", serviceException.hostId)
                    Log.e("RawMessage", serviceException.rawMessage)
                }

                Logs.d("上传失败")
                MyToast("上传图片失败")
            }
        }
    }


    private fun uploadIDCard() {
        val headerParams = HashMap<String, String>()
        val bodyParams = HashMap<String, String>()
        // front and back take indexes 0 and 1, which the sort in onSuccess keeps as sides 0 and 1.
        bodyParams["userId"] = "$userId"
        bodyParams["front"] = "${imagePathList[0]}"
        bodyParams["back"] = "${imagePathList[1]}"

        val requestManager = wcs.gamestore.utlis.okhttp.RequestManager()
        requestManager.doPost(Url.USER_UPLOAD_IDCARD, headerParams, bodyParams)
                .execute(object : BasicCallback() {
                    override fun succeed(call: Call?, result: String) {
                        Logs.d("result: $result")
                        if (!TextUtils.isEmpty(result)) {
                            val msg = JSONObject(result).optString("msg")

                            // Sent with what 2 so the handler shows msg as a toast; a failed
                            // request is only logged.
                            val message = mHandler.obtainMessage(2, "$msg")
                            mHandler.sendMessage(message)
                        }
                    }

                    override fun failed(call: Call?, e: Exception?) {
                        Logs.d("result: failed$e")
                    }
                })
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 表示正常的返回
        if (Activity.RESULT_OK == resultCode) {

            // Results other than RESULT_OK, and request codes other than 101 to 103, are ignored.
            if (requestCode == 101) {
                //添加本地图片
                val resultPhotos = data!!.getParcelableArrayListExtra<Photo>(EasyPhotos.RESULT_PHOTOS)
                Logs.d("resultPhotos.size:" + resultPhotos!!.size)

                data.getBooleanExtra("keyOfEasyPhotosResultSelectedOriginal", false)
                // Replaces the earlier picks. With 2 photos the size is 2 and both previews load
                // the picks. With 1 photo the placeholder is added, the size is 2, and the reverse
                // preview loads from the placeholder. With 0 photos the placeholder alone gives
                // size 1, and only the front preview loads.
                selectedPhotoList.clear()
                selectedPhotoList.addAll(resultPhotos)
                if (selectedPhotoList.size != 2) {
                    val photo = Photo("add", null, null, 0, 0, 0, 0, 0, null)
                    selectedPhotoList.add(photo)
                }
                Logs.d("selectedPhotoList.size:" + resultPhotos.size)
                if (selectedPhotoList.size == 1) {
                    mGlide.load(selectedPhotoList[0].uri).into(findViewById<ImageView>(R.id.certification_iv_obverse))
                } else {
                    mGlide.load(selectedPhotoList[0].uri).into(findViewById<ImageView>(R.id.certification_iv_obverse))
                    mGlide.load(selectedPhotoList[1].uri).into(findViewById<ImageView>(R.id.certification_iv_reverse))
                }

            } else if (requestCode == 102) {
                //将照片添加到集合并启动拼图
                val resultPhotos = data?.getParcelableArrayListExtra<Photo>(EasyPhotos.RESULT_PHOTOS)
                // A single pick is doubled so the puzzle gets two photos; the list then holds the
                // same photo twice, both with a path.
                if (resultPhotos!!.size == 1)
                    resultPhotos.add(resultPhotos[0])

                selectedPhotoList.clear()
                selectedPhotoList.addAll(resultPhotos)
                // The puzzle's result comes back under 103.
                EasyPhotos.startPuzzleWithPhotos(this, selectedPhotoList, Environment.getExternalStorageDirectory().absolutePath, "AlbumBuilder", 103, false, GlideEngine.getInstance())

            } else if (requestCode == 103) {
                // Every puzzle result only reports that the puzzle isn't available, through the
                // handler's what 2 toast.
                Logs.d("拼图不可用")
                val msg = mHandler.obtainMessage()
                msg.what = 2
                msg.obj = "拼图不可用"
                mHandler.sendMessage(msg)
            }
        }

    }

    private fun initEvent() {
    }
}
