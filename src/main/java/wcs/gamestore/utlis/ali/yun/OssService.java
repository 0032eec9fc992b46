/*
 * Sends local files to the one bucket fixed at construction and passes the SDK's completion
 * callback on to the caller's callback. asyncPutImage builds the put request from bucket, object
 * key and file path, and wraps the caller's callback in its own. That wrapper routes a UICallback
 * through postSuccess or postFailure, and calls any other callback directly.
 */
package wcs.gamestore.utlis.ali.yun;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

/**
 * 一个bucket的上传服务
 */
public class OssService {

    /**
     * Shared by every upload from this service; each call only adds a request to it.
     */
    private final OSS oss;
    private final String bucket;

    public OssService(OSS oss, String bucket) {
        this.oss = oss;
        this.bucket = bucket;
    }

    /**
     * 异步上传本地文件，object为文件在bucket中的名字。UICallback的结果在UI线程回调，其他回调在上传线程
     */
    public void asyncPutImage(String object, String localFile,
                              final OSSCompletedCallback<PutObjectRequest, PutObjectResult> userCallback,
                              OSSProgressCallback<PutObjectRequest> userProgressCallback) {
        PutObjectRequest put = new PutObjectRequest(bucket, object, localFile);
        // A null progress callback leaves the request without one.
        if (userProgressCallback != null) {
            put.setProgressCallback(userProgressCallback);
        }
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                // The instanceof check comes before the plain branch because a UICallback is also
                // an OSSCompletedCallback and would otherwise be called directly from the SDK's
                // thread. A null userCallback drops the result.
                if (userCallback instanceof UICallback) {
                    ((UICallback<PutObjectRequest, PutObjectResult>) userCallback).postSuccess(request, result);
                } else if (userCallback != null) {
                    userCallback.onSuccess(request, result);
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Failure follows the same routing as success, with both exceptions passed on
                // unchanged, either of which may be null.
                if (userCallback instanceof UICallback) {
                    ((UICallback<PutObjectRequest, PutObjectResult>) userCallback).postFailure(request, clientException, serviceException);
                } else if (userCallback != null) {
                    userCallback.onFailure(request, clientException, serviceException);
                }
            }
        });
    }
}
