/*
 * Turns the SDK's completion calls into messages, so the subclass's onSuccess or onFailure runs
 * when the dispatcher handles them. postSuccess and postFailure are package-private, so only code
 * in this package, such as OssService, can call them.
 */
package wcs.gamestore.utlis.ali.yun;

import android.os.Message;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.OSSRequest;
import com.alibaba.sdk.android.oss.model.OSSResult;

/**
 * OSS完成回调，onSuccess/onFailure由OssService通过UIDispatcher转到UI线程执行
 */
public abstract class UICallback<Request extends OSSRequest, Result extends OSSResult>
        implements OSSCompletedCallback<Request, Result> {

    private final UIDispatcher uiDispatcher;

    public UICallback(UIDispatcher uiDispatcher) {
        this.uiDispatcher = uiDispatcher;
    }

    /**
     * Request and result are captured by the Runnable and reach onSuccess unchanged.
     */
    void postSuccess(final Request request, final Result result) {
        post(new Runnable() {
            @Override
            public void run() {
                onSuccess(request, result);
            }
        });
    }

    void postFailure(final Request request, final ClientException clientException, final ServiceException serviceException) {
        post(new Runnable() {
            @Override
            public void run() {
                onFailure(request, clientException, serviceException);
            }
        });
    }

    /**
     * The Runnable travels as the message object under UI_MESSAGE. Nothing runs until the
     * dispatcher handles that message and calls run.
     */
    private void post(Runnable run) {
        Message msg = uiDispatcher.obtainMessage(UIDispatcher.UI_MESSAGE, run);
        uiDispatcher.sendMessage(msg);
    }
}
