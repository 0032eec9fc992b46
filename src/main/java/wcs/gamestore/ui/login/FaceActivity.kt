/*
 * Runs a face check on the live camera preview. A background thread turns the newest preview frame
 * into a rotated bitmap and passes it to XFaceDetector, and the detector's callback keeps a face
 * only if its midpoint lies well inside the picture. A kept face is saved to a file and uploaded
 * to object storage. It is also sent to Youtu, which enrols it as a new person when the intent
 * flag is 1 and otherwise verifies it against the phone's person. Outcomes reach the UI thread as
 * Handler messages, which show toasts, post the account through register and open the next
 * activity. The frame data, the cached preview size and the busy and stop flags are volatile
 * because the camera callback and the detect thread share them.
 */
package wcs.gamestore.ui.login

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.media.FaceDetector
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult

import java.io.ByteArrayOutputStream
import java.util.ArrayList
import java.util.HashMap

import okhttp3.Call

import org.json.JSONObject

import wcs.gamestore.R
import wcs.gamestore.ui.BaseActivity
import wcs.gamestore.utlis.DeviceUtil
import wcs.gamestore.utlis.Logs
import wcs.gamestore.utlis.Url
import wcs.gamestore.utlis.ali.yun.OssHelp
import wcs.gamestore.utlis.ali.yun.OssService
import wcs.gamestore.utlis.ali.yun.UICallback
import wcs.gamestore.utlis.ali.yun.UIDispatcher
import wcs.gamestore.utlis.okhttp.BasicCallback
import wcs.gamestore.utlis.okhttp.RequestManager
import wcs.gamestore.youtu.Youtu
import wcs.gamestore.youtu.camera.CameraPreview
import wcs.gamestore.youtu.camera.XFaceDetector

class FaceActivity : BaseActivity(), CameraPreview.CameraPreviewCallBack, XFaceDetector.FaceDetectCallback, View.OnClickListener {
    lateinit var mCamera: Camera
    var mXFaceDetector: XFaceDetector? = null
    var bitmap: Bitmap? = null
    /**
     * Read once, on the first preview frame. The detect thread waits until both this and data are
     * set.
     */
    @Volatile internal var previewSize: Camera.Size? = null
    private var userid: String? = null
    private var phone: String? = null
    /**
     * Cleared only by exit. Clearing it ends the detect thread's outer loop and makes
     * detectCallback ignore any further results.
     */
    @Volatile private var CAMERA_ENABLE = true
    /**
     * Intent mode, which defaults to 1. Mode 1 enrols a new face with a password and posts
     * USER_ADD; any other value verifies the face against the phone's person.
     */
    private var flag:Int? = 0
    lateinit var mHandler: Handler
    /**
     * Newest NV21 preview frame, replaced on every onPreviewFrame. The detect thread takes
     * whatever frame is here when it becomes idle, so the frames in between are skipped.
     */
    @Volatile internal var data: ByteArray? = null
    /**
     * Set by the detect thread before each conversion and cleared in detectCallback, so the thread
     * hands at most one frame at a time to the detector. exit sets it permanently.
     */
    @Volatile private var isDetecting = false
    // Converts the latest NV21 preview frame into a rotated bitmap and hands it to the face detector
    private var mDetectThread: Thread? = Thread(Runnable {
        while (CAMERA_ENABLE) {
            // This inner loop runs only while the thread is idle and after the first frame has
            // arrived. Otherwise the outer loop keeps spinning until CAMERA_ENABLE is cleared.
            while (!isDetecting && previewSize != null && data != null) {
                isDetecting = true
                val image = YuvImage(data, ImageFormat.NV21, previewSize!!.width, previewSize!!.height, null)
                val stream = ByteArrayOutputStream()
                // YuvImage can only produce JPEG, so the frame goes through a full-quality JPEG
                // before BitmapFactory decodes it.
                image.compressToJpeg(Rect(0, 0, previewSize!!.width, previewSize!!.height), 100, stream)
                val imageBytes = stream.toByteArray()
                val options = BitmapFactory.Options()
                // RGB_565 is the bitmap format that android.media.FaceDetector requires.
                options.inPreferredConfig = Bitmap.Config.RGB_565
                var frame = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size, options)
                var matrix = Matrix()
                // A quarter turn swaps the sides: a 640x480 preview becomes a 480x640 bitmap. The
                // edge margins in detectCallback are measured on this rotated size.
                matrix.postRotate(90f)
                var rotated: Bitmap? = Bitmap.createBitmap(frame, 0, 0, frame.width, frame.height, matrix, true)
                mXFaceDetector!!.start(rotated)
            }
        }
    })
    private var ossService: OssService? = null
    private var uiDispatcher: UIDispatcher? = null
    private var password: String? = null

    /**
     * initData must run first because the handler and initView read flag, phone and password.
     * initEvent goes last because it starts the detect thread, whose results use mHandler and the
     * OSS service.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_face)
        initData()
        initHandler()
        initView()
        initEvent()
    }

    private fun initData() {
        uiDispatcher = UIDispatcher(Looper.getMainLooper())
        ossService = OssHelp.initOSS("gsface")
        // A missing flag means 1. The password is read only in enrolment mode, which is the only
        // mode in which register dereferences it.
        flag = intent.getIntExtra("flag", 1)
        if (flag == 1) {
            password = intent.getStringExtra("password")
        }
        phone = intent.getStringExtra("phone")
        userid = intent.getStringExtra("userid")
        Logs.d("flag:"+flag)
        Logs.d("phone:"+phone)
        Logs.d("userid:"+userid)
    }

    private fun initHandler() {
        // Created on the UI thread, so messages from the detect thread and from network callbacks
        // are handled there. For what 1, arg1 1 means success and arg2 selects enrol (1) or verify
        // (2), while arg1 2 means failure with arg2 as the reason. what 2 carries the server's msg
        // text.
        mHandler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    1 -> if (msg.arg1 == 1) {
                        MyToast("识别成功")
                        if (msg.arg2 == 1) {
                            // obj holds the Youtu face_id, which register sends as facePicUrl.
                            register(phone!!, password!!, msg.obj.toString())
                        }else{
                            val intent = Intent(this@FaceActivity, RegisterActivity::class.java)
                            // A verified face moves on to RegisterActivity in mode 3 for the same
                            // userid.
                            intent.putExtra("flag", 3)
                            intent.putExtra("userid", userid)
                            startActivity(intent)
                            finish()
                        }
                    } else {
                        // arg2 1 comes from a failed enrolment, and 2 and 3 come from verify error
                        // codes. Any other arg2 shows nothing.
                        when (msg.arg2) {
                            1 -> MyToast("正在识别")
                            2 -> {
                                MyToast("人员不存在")
                                finish()
                            }
                            3 -> MyToast("人脸检测失败")
                        }
                    }
                    2 ->{
                        MyToast(msg.obj.toString())
                        // Only these three server texts count as success, and each one stores the
                        // phone through editor. The first two return to LoginActivity, and the
                        // third just closes the screen. The failure text from register matches
                        // none of them, so it only shows as a toast.
                        if ("注册成功" == msg.obj.toString()) {
                            editor.putString("phone", phone)
                            editor.commit()
                            startActivity(Intent(this@FaceActivity, LoginActivity::class.java))
                            finish()
                        } else if ("添加成功" == msg.obj.toString()) {
                            editor.putString("phone", phone)
                            editor.commit()
                            startActivity(Intent(this@FaceActivity, LoginActivity::class.java))
                            finish()
                        } else if ("操作成功" == msg.obj.toString()) {
                            editor.putString("phone", phone)
                            editor.commit()
                            finish()
                        }
                    }
                }
            }
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.titlebar_tv_title).text = "人脸识别"

        // Any mode other than enrolment is the account-recovery path.
        if (flag != 1) {
            findViewById<TextView>(R.id.act_face_tv_hint).text = "人脸识别找回账号"
        }else{
            findViewById<TextView>(R.id.act_face_tv_hint).text = "人脸识别用于身份认证和账号找回等"
        }
    }

    private fun initEvent() {
        findViewById<CameraPreview>(R.id.act_face_camera_preview).setCameraPreviewCallBack(this)
        mXFaceDetector = XFaceDetector()
        mXFaceDetector!!.setFaceDetectCallback(this)
        // The thread idles until onPreviewFrame supplies both a frame and the preview size.
        mDetectThread?.start()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.titlebar_iv_leftback -> {
                finish()
            }
        }
    }

    /**
     * Still pictures go straight to the detector and bypass the isDetecting gate that the preview
     * thread uses.
     */
    override fun onPictureTaken(picture: Bitmap?) {
        Logs.d("onPictureTaken")
        if (mXFaceDetector != null && picture != null) {
            mXFaceDetector!!.start(picture)
        }
    }

    /**
     * Stores only the newest frame; the detect thread does the conversion. The size is read from
     * the camera on the first frame and reused for every later one.
     */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        mCamera = camera!!
        this.data = data
        if (previewSize == null) {
            val parameters: Camera.Parameters? = camera.parameters
            previewSize = parameters?.previewSize
            Logs.d("previewSize   width : " + previewSize?.width + "  ,  height : " + previewSize?.height)
        }
    }

    /**
     * The camera is in use elsewhere, so the user is told and the screen shuts down the same way
     * as in onStop.
     */
    override fun onCameraPreviewError(code: Int) {
        MyToast(getString(R.string.system_camera_occupied))
        exit()
    }

    /**
     * A face counts only if the first face's midpoint is more than 50 px from every edge. On a
     * 480x640 bitmap, x must lie strictly between 50 and 430 and y strictly between 50 and 590.
     * The Youtu results below are read directly from their calls and then forwarded to mHandler.
     */
    override fun detectCallback(faceNumber: Int, face: Bitmap?, faceSet: Array<out FaceDetector.Face>?) {
        var result = false
        val faceMid = PointF()
        if (CAMERA_ENABLE) {
            // Cleared first so the detect thread can convert the next frame, even when this frame
            // holds no usable face.
            isDetecting = false
            if (faceNumber != 0) {
                if (faceSet != null && faceSet.isNotEmpty()) {
                    val firstFace = faceSet[0]
                    firstFace.getMidPoint(faceMid)
                    if (faceMid.x > 50 && faceMid.x < face!!.width - 50 && faceMid.y > 50 && faceMid.y < face.height - 50) {
                        result = true
                    }
                }
                if (result) {
                    this.bitmap = face
                    mHandler.sendEmptyMessage(1)
                    // The file is named from phone plus userid. The upload result is only logged
                    // or shown as a toast and does not change the face check below.
                    var file = DeviceUtil.saveBitmapFile(phone + userid, this.bitmap)
                    val putCallback = getPutCallback()
                    if (putCallback != null) {
                        if (ossService != null) {
                            ossService!!.asyncPutImage(file.name, file.path, putCallback, null)
                        } else {
                            MyToast("上传图片初始化失败")
                        }
                    }

                    val groupids = ArrayList<String>()
                    groupids.add("gamestore10203690")
                    var youtu = Youtu("YOUR_YOUTU_APP_ID", "YOUR_YOUTU_SECRET_ID", "YOUR_YOUTU_SECRET_KEY", "https://api.youtu.qq.com/youtu/")
                    if (flag != 1) {
                        var faceVerifyResult = youtu.FaceVerify(face, phone)
                        Logs.d("respose" + faceVerifyResult)
                        // optInt truncates, so a confidence of 89.9 reads as 89 and fails, while
                        // 90 or more passes. isIdentifySuccess lets only the first passing frame
                        // open RegisterActivity.
                        if (faceVerifyResult.optInt("confidence") > 89 && isIdentifySuccess) {
                            isIdentifySuccess = false
                            var message = mHandler.obtainMessage()
                            message.what = 1
                            message.arg1 = 1
                            message.arg2 = 2
                            mHandler.sendMessage(message)
                        } else {
                            var errormsg = faceVerifyResult.optString("errormsg")
                            var message = mHandler.obtainMessage()
                            message.what = 1
                            message.arg1 = 2
                            // Any other error code leaves arg2 at 0, for which the handler shows
                            // no toast.
                            if ("ERROR_PERSON_NOT_EXISTED" == errormsg) {
                                message.arg2 = 2
                            } else if ("SDK_IMAGE_FACEDETECT_FAILED" == errormsg) {
                                message.arg2 = 3
                            }
                            mHandler.sendMessage(message)
                        }
                    }else if (isIdentifySuccess) {
                        // One enrolment at a time: frames detected while it runs or after it succeeded start
                        // no other, so the account is registered once; a failed one may be tried again.
                        isIdentifySuccess = false
                        var json = youtu.NewPerson(face, phone, groupids)
                        Logs.d("newPerson" + json)
                        var faceId = json?.optString("face_id")
                        isIdentifySuccess = TextUtils.isEmpty(faceId)
                        if (!TextUtils.isEmpty(faceId)) {
                            var message = mHandler.obtainMessage()
                            message.what = 1
                            message.arg1 = 1
                            message.arg2 = 1
                            message.obj = faceId
                            mHandler.sendMessage(message)
                        }else if (!TextUtils.isEmpty(json?.optString("errormsg"))){
                            var message = mHandler.obtainMessage()
                            message.what = 1
                            message.arg1 = 2
                            message.arg2 = 1
                            mHandler.sendMessage(message)
                        }
                    }
                }
            }
        }
    }

    /**
     * Gate for Youtu outcomes. In verify mode, the first confidence pass clears it for the rest of
     * the screen's life.
     */
    @Volatile private var isIdentifySuccess = true
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onStop() {
        super.onStop()
        exit()
    }

    /**
     * Called from onStop and from camera errors. The detect thread is stopped only through its
     * flags: CAMERA_ENABLE ends its loop, and isDetecting keeps it from taking another frame.
     */
    private fun exit() {
        CAMERA_ENABLE = false
        findViewById<CameraPreview>(R.id.act_face_camera_preview).onRelease()
        isDetecting = true
        mDetectThread = null
        finish()
    }

    /**
     * Built with uiDispatcher, which initData creates on the main looper. On success, the object's
     * URL is assembled from the bucket name, the region host and the object key, and is only
     * logged.
     */
    fun getPutCallback(): UICallback<PutObjectRequest, PutObjectResult>? {
        return object : UICallback<PutObjectRequest, PutObjectResult>(uiDispatcher) {

            override fun onSuccess(request: PutObjectRequest? , result: PutObjectResult?) {
                Logs.d("上传阿里云成功")
                var imageUrl = StringBuffer()
                imageUrl.append("http://")
                imageUrl.append("gsface")
                imageUrl.append(".")
                imageUrl.append("oss-cn-hangzhou.aliyuncs.com")
                imageUrl.append("/")
                imageUrl.append(request?.objectKey)
                if (!TextUtils.isEmpty(imageUrl.toString())) {
                    Logs.d("----imageUrl: " + imageUrl)
                }
                Logs.d("----imagePath:" + request?.objectKey)
            }

            override fun onFailure(request: PutObjectRequest? , clientException: ClientException?, serviceException: ServiceException?) {
                if (clientException != null) {
                    clientException.printStackTrace()
                }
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
    /**
     * Called from the handler only in enrolment mode. flag 1 posts to USER_ADD with the face id,
     * and flag 2 posts to USER_RESETPWD without it. The server's msg text comes back as a what 2
     * message, and a network failure sends a fixed failure text instead.
     */
    fun register(phone: String, password: String, facePicUrl: String) {
        var headKeyValues: MutableMap<String, String> = HashMap()
        var paramKeyValues: MutableMap<String, String> = HashMap()
        paramKeyValues.put("username", phone)
        paramKeyValues.put("password", password)
        var url = ""
        when (flag) {

            1 -> {
                url = Url.USER_ADD
                paramKeyValues.put("facePicUrl", facePicUrl)
            }
            2 -> {
                url = Url.USER_RESETPWD
            }
        }
        RequestManager().doPost(url, headKeyValues, paramKeyValues).execute(object : BasicCallback() {

            override fun failed(call: Call?, e: Exception?) {
                Logs.d("result: " + "failed" + e)
                var message = mHandler.obtainMessage()
                message.what = 2
                message.obj = "操作失败"
                mHandler.sendMessage(message)
            }

            override fun succeed(call: Call?, result: String) {
                Logs.d("result: " + result)
                // An empty body sends no message, so the screen stays as it is.
                if (!TextUtils.isEmpty(result)) {
                    var jsonObject = JSONObject(result)
                    var msg = jsonObject.optString("msg")
                    var message = mHandler.obtainMessage()
                    message.what = 2
                    message.obj = msg
                    mHandler.sendMessage(message)
                }
            }
        })
    }
}
