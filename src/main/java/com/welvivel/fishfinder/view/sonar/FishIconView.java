/*
 * Draws the sonar picture: a background bitmap stretched to the view, fish icons from the shared
 * FishService fish list, a ruler, and a centred failure message when not connected. Sizing happens
 * in onLayout, which derives an image size through calcBmpPolicy, reports it to the layout
 * listener, and, when sonar is the big view, writes global zoom factors into ConfigInfo. onDraw
 * then divides each fish coordinate by those factors. Calling resetView forces the next layout
 * pass to redo all of this even if the bounds are unchanged.
 */
package com.welvivel.fishfinder.view.sonar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EConnState;
import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.FishInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;

public class FishIconView extends View {
    /**
     * Image size in density-divided units from calcBmpPolicy; the width is a multiple of 4 and the
     * height is reduced by an integer zoom when above 900.
     */
    private int      nBmpWidth, nBmpHeight;
    private float nBmpZoom;
    private int      nDensity;
    private int      nTextSize;
    private Bitmap   mBitmap, mBBitmap, mMBitmap, mSBitmap;
    private Paint    mTextPaint;
    private RulerView mRulerView;

    private SonarView.OnLayoutListener mLayoutListener;
    private boolean bReset = false;

    public FishIconView(Context context) {
        super(context);
        init();
    }

    public FishIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fish_a);
        mMBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fish_b);
        mSBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fish_c);

        nBmpZoom = 1.0f;
        // Density is cut to an integer, so 1.5 becomes 1 and sizes are only divided by whole
        // numbers. Below 1 (ldpi, 0.75) it counts as 1.
        nDensity = (int)getResources().getDisplayMetrics().density;
        if (nDensity == 0)
            nDensity = 1;

        mRulerView = new RulerView(ESonarUIModel.scene);

        nTextSize = (int) ContextUtil.getFontSize();
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        // The status message uses twice the configured font size, while the ruler text gets
        // nTextSize + 4.
        mTextPaint.setTextSize(nTextSize * 2);  // 单位px
        mTextPaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF));
    }

    // 计算图像尺寸
    public void calcBmpPolicy(int width, int height) {
        width = width / nDensity;
        height = height / nDensity;
        nBmpWidth = ((width / 4) *4); // 4的倍数
        if (height > 900) {
            nBmpZoom = (float) height/900;
            // Adding 0.99 then truncating rounds up unless the fraction is below 0.01; height 901
            // gives 1.0011, so zoom stays 1 and the height stays 901.
            nBmpZoom = (int) (nBmpZoom + 0.99);
            nBmpHeight = (int) (height / nBmpZoom);
        } else {
            nBmpHeight = height;
            nBmpZoom = 1.0f;
        }
        // When called from onLayout this queues another pass, which only recomputes if the bounds
        // changed or resetView was called.
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // mBitmap stays null until a layout pass with changed bounds or a reset builds it, so the
        // first frames are plain white.
        if(null == mBitmap) {
            canvas.drawColor(Color.WHITE); // 第一次刷
            return;
        }

        // The count is read once as a gate; the loop below re-reads fish_icon_cnt on each
        // iteration.
        short i, nFishCount = FishService.getOb().mFishInfos.fish_icon_cnt;

        canvas.drawBitmap(mBitmap, 0, 0, null); // 底图
        // 画fish
        if(nFishCount > 0) {
            FishInfo mFishInfos = FishService.getOb().mFishInfos;
            // bDraw is true only while icons are drawn; it is cleared after the catch, so it also
            // resets when an exception ends the loop early.
            mFishInfos.bDraw = true;
            // An exception here is printed and skips the remaining icons, but the ruler and status
            // message are still drawn.
            try {
                for (i = 0; i < mFishInfos.fish_icon_cnt; i++) {
                    if (null == mFishInfos) {
                        continue;
                    }
                    Bitmap fish = null;
                    // Type 0 uses fish_c, 1 uses fish_b, 2 uses fish_a; any other value draws
                    // nothing.
                    if (mFishInfos.type[i] == 0) {
                        fish = mSBitmap;
                    } else if (mFishInfos.type[i] == 1) {
                        fish = mMBitmap;
                    } else if (mFishInfos.type[i] == 2) {
                        fish = mBBitmap;
                    }
                    // Example: nBmpWidth 540 against a screen width of 1080 gives XZoom 0.5, so x
                    // = 100 is drawn at 200.
                    if (fish != null) {
                        // 鱼的坐标按界面比例给出，需要除以nSonarViewXZoom
                        // 或者nSonarViewYZoom，得到图像上的位置。
                        canvas.drawBitmap(fish, (float) (mFishInfos.x[i]/ConfigInfo.nSonarViewXZoom),
                                (float) (mFishInfos.y[i]/ConfigInfo.nSonarViewYZoom), null);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            mFishInfos.bDraw = false;
        }

        // Drawn after the fish so the ruler sits on top of them.
        mRulerView.onDraw(canvas, Color.BLACK, nTextSize + 4, Color.WHITE, false, FishService.getOb().mRulerInfo);

        // 连接异常
        if(ConfigInfo.eConnState != EConnState.connect) {
            String data = LanguageMg.getOb().getResources().getString(R.string.sonar_data_fail);
            float textWidth = mTextPaint.measureText(data);
            // Centred horizontally; half the height is used as the text baseline.
            canvas.drawText(data,
                    (int) (canvas.getWidth() - textWidth) / 2,
                    canvas.getHeight() / 2, mTextPaint);
        }
    }

    public void setPadding(float nPrecent, float nStartSeek) {
    }
    /**
     * Only sets the flag; the recompute waits for the next onLayout call.
     */
    public void resetView() { bReset = true; }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || bReset) {
            bReset = false;
            calcBmpPolicy(getWidth(), getHeight());
            if (mLayoutListener != null) {
                mLayoutListener.onLayouted(this, nBmpWidth, nBmpHeight);
            }
            // The global zoom factors are the image size divided by the ContextUtil screen size,
            // and only this case writes them.
            if (ConfigInfo.mBigView == EViewType.sonar) {
                ConfigInfo.nSonarViewXZoom = nBmpWidth * 1.0 / ContextUtil.getWidth();
                ConfigInfo.nSonarViewYZoom = nBmpHeight * 1.0 / ContextUtil.getHeight();
                Log.i("sonar", "xzoom = " + ConfigInfo.nSonarViewXZoom + ",yzoom = " + ConfigInfo.nSonarViewYZoom);
            }

            // The background uses the real pixel bounds, not the density-divided image size.
            int nBitmapWidth = right - left;
            int nBitmapHeight = bottom - top;
            // If decoding or scaling fails, the old background is kept, or the white fill if none
            // exists yet.
            try {
                if (null != mBitmap) {
                    // The resource is decoded and scaled again only when the size differs, so a
                    // reset with unchanged bounds keeps the current bitmap.
                    if(nBitmapWidth != mBitmap.getWidth() || nBitmapHeight != mBitmap.getHeight()) {
                        mBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bgd), nBitmapWidth, nBitmapHeight, true);
                    }
                } else {
                    mBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bgd), nBitmapWidth, nBitmapHeight, true);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void setLayoutListen(SonarView.OnLayoutListener listen) {
        mLayoutListener = listen;
    }
}
