/*
 * Runs Runnables on the given Looper's thread: a message whose what equals UI_MESSAGE has its obj
 * run there, while any other what is only logged.
 */
package wcs.gamestore.utlis.ali.yun;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * UI线程的消息处理中心，其他线程通过发送消息给本类，
 * 在UI线程中执行消息携带的Runnable
 */
public class UIDispatcher extends Handler {
    public static final int UI_MESSAGE = 1;

    public UIDispatcher(Looper looper) {
        super(looper);
    }

    public void handleMessage(Message msg) {
        if (msg.what == UI_MESSAGE) {
            Log.d("Recive","UIMessage");
            // msg.obj must hold a Runnable; another type fails this cast, and a null obj fails at
            // run().
            Runnable run = (Runnable) msg.obj;
            run.run();
        } else {
            Log.w("ReciveMessage", String.valueOf(msg.what));
        }
    }

}
