package com.welvivel.fishfinder.view.ship;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.LanguageMg;

/**
 * 船姿态. Attitude indicator of the boat: the horizon line tilts with the roll and moves up or
 * down with the pitch (45° reaches the rim); the values are written below. MainActivity sets the
 * values and redraws every 60 ms.
 */
public class ShipAttitudeView extends View {
	private float nRoll, nPitch;
	private Paint mCirclePaint, mLinePaint, mShipPaint, mTextPaint;
	private final static float MAX_PITCH = 45;

	public ShipAttitudeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mCirclePaint = new Paint();
		mCirclePaint.setAntiAlias(true);
		mCirclePaint.setColor(Color.argb(120, 0, 0, 0));

		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setColor(Color.argb(255, 13, 173, 222));
		mLinePaint.setStrokeWidth(4);

		mShipPaint = new Paint();
		mShipPaint.setAntiAlias(true);
		mShipPaint.setColor(Color.YELLOW);
		mShipPaint.setStrokeWidth(3);

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(ContextUtil.getFontSize());
	}

	public void setValue(float roll, float pitch) {
		nRoll = roll;
		nPitch = pitch;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		float nTextH = mTextPaint.getTextSize() * 1.4f;
		float r = Math.min(w, h - nTextH) / 2 - 2;
		if (r <= 0)
			return;
		float cx = w / 2f;
		float cy = r + 2;
		canvas.drawCircle(cx, cy, r, mCirclePaint);

		// horizon: direction turned by -roll, shifted along its normal by the pitch (nose up -> down)
		double a = Math.toRadians(-nRoll);
		float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
		float off = nPitch / MAX_PITCH * r;
		if (off > r * 0.95f) off = r * 0.95f;
		if (off < -r * 0.95f) off = -r * 0.95f;
		float mx = cx - dy * off;
		float my = cy + dx * off;
		float half = (float) Math.sqrt(r * r - off * off);
		canvas.drawLine(mx - dx * half, my - dy * half, mx + dx * half, my + dy * half, mLinePaint);

		// the boat: a fixed mark in the middle
		canvas.drawLine(cx - r / 2, cy, cx - r / 6, cy, mShipPaint);
		canvas.drawLine(cx + r / 6, cy, cx + r / 2, cy, mShipPaint);
		canvas.drawCircle(cx, cy, 4, mShipPaint);

		String sRoll = LanguageMg.getOb().getString(R.string.ship_roll);
		String sPitch = LanguageMg.getOb().getString(R.string.ship_pitch);
		String sText = sRoll + ":" + Math.round(nRoll) + "° " + sPitch + ":" + Math.round(nPitch) + "°";
		canvas.drawText(sText, cx, cy + r + nTextH * 0.85f, mTextPaint);
	}
}
