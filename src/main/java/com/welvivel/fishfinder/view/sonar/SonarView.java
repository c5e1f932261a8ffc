/*
 * Keeps a bitmap sized from the view, fills it with the engine's sonar picture and stretches it
 * over the whole view, then draws the depth ruler and, while not connected, a centred warning. The
 * bitmap is created in onLayout. That happens when the bounds change, or after resetView sets
 * bReset. calcBmpPolicy picks the bitmap size, and updateBmp copies a picture in right away.
 * Callers invalidate after each further updateBmp that returns true. While the sonar is the big
 * view, each layout also writes the bitmap-to-screen scale into ConfigInfo's static zoom fields.
 */
package com.welvivel.fishfinder.view.sonar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;

/**
 * Sonar waterfall: the engine's picture (NDK.getSonarImage) scaled to the view, the depth ruler,
 * and a centred warning while not connected.
 */
public class SonarView extends View {
    public interface OnLayoutListener {
        void onLayouted(View view, int w, int h);
    }

    /**
     * Bitmap size in pixels, worked out from the view size divided by nDensity.
     */
    private int      nBmpWidth, nBmpHeight;
    /**
     * Whole-number factor the height is divided by; it stays 1.0 up to 900 units of height.
     */
    private float    nBmpZoom;
    private int      nDensity;
    private int      nTextSize;
    private Bitmap   mBitmap;
    /**
     * Set once a picture has been copied and cleared when a new bitmap is made. Until then onDraw
     * paints white and draws a black ruler.
     */
    private boolean  bHaveFrame = false;
    private Paint    mTextPaint;
    private Paint    mBmpPaint;
    private Rect     mDstRect = new Rect();
    private RulerView mRulerView;

    private OnLayoutListener mLayoutListener;
    private boolean bReset = false;

    public SonarView(Context context) {
        super(context);
        init();
    }

    private void init() {
        nBmpZoom = 1.0f;
        // The cast truncates, so a density of 2.625 gives 2. One below 1, such as 0.75, gives 0,
        // which the next step raises to 1.
        nDensity = (int) getResources().getDisplayMetrics().density;
        if (nDensity < 1) {
            nDensity = 1; // ldpi
        }

        mRulerView = new RulerView(ESonarUIModel.common);

        nTextSize = (int) ContextUtil.getFontSize();
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        // The warning text is twice the base size. The ruler is drawn at base size plus 4.
        mTextPaint.setTextSize(nTextSize * 2);  // 单位px

        mBmpPaint = new Paint();
        // Filtering smooths the bitmap, which is smaller than the view by the density and zoom
        // factors and is stretched up.
        mBmpPaint.setFilterBitmap(true);
    }

    // 计算图像尺寸: 宽度4的倍数, 高度不超过900
    public void calcBmpPolicy(int width, int height) {
        // Example at density 2 with a 1080x2400 view: 540x1200 units. 540 is already a multiple of
        // 4. 1200/900 = 1.33, plus 0.99 truncates to 2, so the bitmap is 540x600.
        width = width / nDensity;
        height = height / nDensity;
        nBmpWidth = ((width / 4) * 4);
        if (height > 900) {
            nBmpZoom = (float) height / 900;
            nBmpZoom = (int) (nBmpZoom + 0.99);
            nBmpHeight = (int) (height / nBmpZoom);
        } else {
            nBmpHeight = height;
            nBmpZoom = 1.0f;
        }
    }

    /**
     * Copies the newest engine picture into the bitmap. false when there is no bitmap yet or the
     * engine has nothing.
     */
    public boolean updateBmp() {
        if (mBitmap == null) {
            return false;
        }
        // A non-zero result counts as no new picture. bHaveFrame is left as it was, so an earlier
        // picture still shows.
        if (NDK.getSonarImage(mBitmap) != 0) {
            return false;
        }
        bHaveFrame = true;
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap == null) {
            canvas.drawColor(Color.WHITE); // 第一次刷
            return;
        }
        // 蓝色背景(1,3)用白色刻度线,其它用黑色
        int nColorModel = NDK.menuOption(2, 15, 0);
        // Colour models 1 and 3 count only once a frame has been drawn. Over the white fill the
        // ruler is always black.
        boolean bDark = bHaveFrame && (nColorModel == 1 || nColorModel == 3);
        if (bHaveFrame) {
            mDstRect.set(0, 0, getWidth(), getHeight());
            // A null source rectangle scales the whole bitmap onto the full view size.
            canvas.drawBitmap(mBitmap, null, mDstRect, mBmpPaint);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        // Line colour and its contrasting colour swap together with bDark.
        mRulerView.onDraw(canvas, bDark ? Color.WHITE : Color.BLACK, nTextSize + 4,
                bDark ? Color.BLACK : Color.WHITE, false, FishService.getOb().mRulerInfo);

        // 连接异常
        if (ConfigInfo.eConnState != EConnState.connect) {
            mTextPaint.setColor(bDark ? Color.WHITE : Color.BLACK);
            String data = LanguageMg.getOb().getResources().getString(R.string.sonar_data_fail);
            float textWidth = mTextPaint.measureText(data);
            // The text is centred horizontally, and half the height is used as its baseline.
            canvas.drawText(data,
                    (int) (canvas.getWidth() - textWidth) / 2,
                    canvas.getHeight() / 2, mTextPaint);
        }
    }

    /**
     * Makes the next onLayout recompute sizes even when the bounds are unchanged.
     */
    public void resetView() {
        bReset = true;
        // requestLayout alone may bring onLayout with changed false when the bounds are the same.
        // bReset makes the sizing branch run anyway.
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || bReset) {
            bReset = false;
            calcBmpPolicy(getWidth(), getHeight());
            if (nBmpWidth > 0 && nBmpHeight > 0) {
                // A bitmap of the same size is kept, together with its picture and bHaveFrame. A
                // zero width or height leaves the old bitmap in place.
                if (mBitmap == null || mBitmap.getWidth() != nBmpWidth || mBitmap.getHeight() != nBmpHeight) {
                    mBitmap = Bitmap.createBitmap(nBmpWidth, nBmpHeight, Bitmap.Config.ARGB_8888);
                    // A new bitmap holds no picture yet, so drawing falls back to white until
                    // updateBmp succeeds.
                    bHaveFrame = false;
                }
            }
            if (mLayoutListener != null) {
                // The listener gets the bitmap size, not the view size, and it is called even when
                // that size is zero.
                mLayoutListener.onLayouted(this, nBmpWidth, nBmpHeight);
            }
            // 声纳为大图时才更新缩放比例(位图坐标 -> 屏幕坐标)
            if (ConfigInfo.mBigView == EViewType.sonar) {
                // These ratios compare the bitmap with the screen size from ContextUtil, not with
                // this view.
                ConfigInfo.nSonarViewXZoom = nBmpWidth * 1.0 / ContextUtil.getWidth();
                ConfigInfo.nSonarViewYZoom = nBmpHeight * 1.0 / ContextUtil.getHeight();
            }
            // 新尺寸马上取一帧
            if (updateBmp()) {
                invalidate();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 手推型: 点击声纳图重新显示隐藏的按钮
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && (ConfigInfo.nDeviceType == EDevType.TBOX || ConfigInfo.nDeviceType == EDevType.TPOD)) {
            // Only ACTION_DOWN on TBOX or TPOD devices sets the counter. The event is passed on to
            // View in every case.
            SonarLayout.nClickCount = 10;
        }
        return super.onTouchEvent(event);
    }

    public void setLayoutListen(OnLayoutListener listen) {
        // Only one listener is held; each call replaces the previous one.
        mLayoutListener = listen;
    }
}
