package com.welvivel.fishfinder.view.ship;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EShipSpeed;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;

/**
 * 船速档位. A tap on the upper half raises the speed one level, on the lower half lowers it
 * (stop, first..four), and sends it to the boat. Filled bars are the chosen level, outlined bars
 * the level the boat reports (MainActivity redraws every 60 ms).
 */
public class SpeedButtonView extends View {
	private final static EShipSpeed[] LEVELS = EShipSpeed.values();
	private final static int BAR_COUNT = LEVELS.length - 1;
	private int nLevel = 0;        // chosen level, index in LEVELS
	private int nReported = 0;     // level the boat last reported
	private long nTapTime;
	private Paint mBarPaint, mReportPaint, mTextPaint;
	private RectF mRect = new RectF();

	public SpeedButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mBarPaint = new Paint();
		mBarPaint.setAntiAlias(true);
		mReportPaint = new Paint();
		mReportPaint.setAntiAlias(true);
		mReportPaint.setStyle(Paint.Style.STROKE);
		mReportPaint.setStrokeWidth(3);
		mReportPaint.setColor(Color.GREEN);
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(ContextUtil.getFontSize());
	}

	/**
	 * EShipSpeed code (0x00..0x40) to its index in LEVELS.
	 */
	private int toLevel(int nSpeed) {
		// the codes use the high nibble: stop 0x00, first 0x10 .. four 0x40
		int n = nSpeed >> 4;
		return Math.max(0, Math.min(n, BAR_COUNT));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int nSpeed = toLevel(FishService.getOb().mShipInfo.nSpeed);
		// follow the boat when its speed changes by itself, but not right after a tap
		if (nSpeed != nReported) {
			nReported = nSpeed;
			if (System.currentTimeMillis() - nTapTime > 1000)
				nLevel = nReported;
		}
		int w = getWidth();
		int h = getHeight();
		float zone = h * 0.18f;
		float textY = mTextPaint.getTextSize() * 0.35f;
		canvas.drawText("+", w / 2f, zone / 2 + textY, mTextPaint);
		canvas.drawText("-", w / 2f, h - zone / 2 + textY, mTextPaint);

		// bars from the bottom (first) up (four), wider as they go up
		float top = zone, bottom = h - zone - mTextPaint.getTextSize() * 1.4f;
		float step = (bottom - top) / BAR_COUNT;
		for (int i = 0; i < BAR_COUNT; i++) {
			float bw = w * (0.35f + 0.15f * i);
			float y2 = bottom - i * step;
			mRect.set((w - bw) / 2, y2 - step * 0.75f, (w + bw) / 2, y2);
			if (i < nLevel)
				mBarPaint.setColor(Color.argb(255, 13, 173, 222));
			else
				mBarPaint.setColor(Color.argb(120, 128, 128, 128));
			canvas.drawRect(mRect, mBarPaint);
			if (i < nReported)
				canvas.drawRect(mRect, mReportPaint);
		}
		String sText = nLevel == 0 ? LanguageMg.getOb().getString(R.string.ship_speed_stop) : nLevel + "";
		canvas.drawText(sText, w / 2f, bottom + mTextPaint.getTextSize() * 1.1f, mTextPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_UP:
			if (event.getY() < getHeight() / 2f) {
				if (nLevel < BAR_COUNT)
					nLevel++;
			} else {
				if (nLevel > 0)
					nLevel--;
			}
			nTapTime = System.currentTimeMillis();
			FishService.getOb().setShipSpeed(LEVELS[nLevel]);
			invalidate();
			performClick();
			return true;
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
