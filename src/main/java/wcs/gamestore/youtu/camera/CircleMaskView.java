/*
 * The view darkens its whole area with a translucent black fill, paints over it in white with a
 * screen blend, erases a circle 135 dp in radius, and strokes a faint yellow ring on the same
 * circle. The image content is drawn last, on top of the mask. Screen width and height are read
 * once in the constructor and kept in fields.
 */
package wcs.gamestore.youtu.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import wcs.gamestore.R;

/**
 * Image view that dims its whole area and draws a circular cut-out with a ring outline on top.
 */
public class CircleMaskView extends ImageView {

    private static final String TAG = "CircleMaskView";

    private Paint mAreaPaint;
    private Paint mLinePaint;
    private Paint mRingPaint;

    private Context mContext;
    int widthScreen;
    int heightScreen;

    public CircleMaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        mContext = context;
        // Taken from the display metrics at construction, so these values are not tied to the
        // view's own laid-out size.
        Point screen = getScreenMetrics(mContext);
        widthScreen = screen.x + 0;
        heightScreen = screen.y + 0;
    }

    private void initPaint() {

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.FILL);
        mLinePaint.setAlpha(30);
        mLinePaint.setColor(getResources().getColor(R.color.yellow));
        // CLEAR mode erases whatever the shape covers, so the circle drawn with this paint becomes
        // a transparent hole in the layers drawn before it.
        mLinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAreaPaint.setColor(Color.WHITE);
        mAreaPaint.setStyle(Paint.Style.FILL);
        mAreaPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));

        mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(5.0f);
        mRingPaint.setColor(getResources().getColor(R.color.yellow));
        mRingPaint.setAlpha(30); // after setColor, which sets the alpha too

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawARGB(120, 0, 0, 0);

        int cx = getWidth() / 2;
        // The centre sits at the horizontal middle and one third down; a 1080 by 1920 view gives
        // (540, 640).
        int cy = getHeight()/3;
        //Draw the rect of the outer area
        canvas.drawRect(0, 0, getWidth(), getHeight(), mAreaPaint);
        //Draw the inner hollow part
        canvas.drawCircle(cx,cy, dp2px(mContext, 135),mLinePaint);

        // Draw the boundary of ring
        canvas.drawCircle(cx,cy, dp2px(mContext, 135),mRingPaint);
        // Called after the mask, so the image itself is drawn over the dimmed layer and the ring.
        super.onDraw(canvas);
    }
    /**
     * Rounds to the nearest pixel: 135 dp at density 3.0 gives 135 * 3 + 0.5 = 405.5, cast to 405.
     */
    private int dp2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
    public Point getScreenMetrics(Context context){
        DisplayMetrics dm =context.getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        int h_screen = dm.heightPixels;
        Log.d(TAG, "Screen---Width = " + w_screen +" Height = " + h_screen+" densityDpi = " + dm.densityDpi);
        return new Point(w_screen,h_screen);
    }



}
