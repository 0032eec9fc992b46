// Stand-in for Transferee (not served by any reachable registry), written for this project from the app's calls:
// shows a TransferConfig's pictures in TransferActivity, a full-screen pager.
package com.hitomi.tilibrary.transfer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Transferee {
    private final Context context;
    private TransferConfig config;

    private Transferee(Context context) {
        this.context = context;
    }

    public static Transferee getDefault(Context context) {
        return new Transferee(context);
    }

    public Transferee apply(TransferConfig config) {
        this.config = config;
        return this;
    }

    /** Opens the viewer on the config last applied (kept in a static holder, a config can't go in an Intent). */
    public void show() {
        TransferActivity.config = config;
        Intent intent = new Intent(context, TransferActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Drops this viewer's config; a viewer already on screen keeps its pictures. */
    public void destroy() {
        config = null;
    }
}
