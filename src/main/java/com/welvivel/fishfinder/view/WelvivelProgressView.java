/*
 * Shows a busy indicator of three bitmaps in a row, one red and the rest blue. The red one steps
 * from left to right and wraps around. Each onDraw posts a delayed message, and the handler
 * advances nRedIndex and invalidates, which triggers the next onDraw.
 */
package com.welvivel.fishfinder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.welvivel.fishfinder.R;

public class WelvivelProgressView extends View{

	
	private Bitmap mBlueBitmap;
	private Bitmap mRedBitmap;
	private static final int nHPadding = 50;
	private static final int PROGRESS = 1;
	/**
	 * Position of the red bitmap, cycling through 0, 1, 2.
	 */
	private int nRedIndex = 0;
	
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) 
		{ 	
			super.handleMessage(msg);  
			// Advances the red position and wraps after 2, so the sequence repeats every three
			// steps.
			nRedIndex++;
			if(nRedIndex > 2)
				nRedIndex = 0;
			invalidate();
		}
	};

	public WelvivelProgressView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public WelvivelProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public WelvivelProgressView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		mBlueBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rect_blue);
		mRedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rect_red);
	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
		// If the blue resource failed to decode, nothing is drawn and no next step is scheduled,
		// so the animation does not start.
		if(mBlueBitmap == null)
		{
			return;
		}
		int nWidth = canvas.getWidth();
		int nBlueWidth = mBlueBitmap.getWidth();
		int nBlueHeight = mBlueBitmap.getHeight();
		
		// Centers three bitmaps and two gaps. For example, width 600, bitmap 50 and padding 50
		// give (600 - 150 - 100) / 2 = 175.
		int nLeftX = (nWidth - nBlueWidth*3 - nHPadding*2)/2;
		// The row is drawn half a bitmap height below the top.
		int nTopY = nBlueHeight/2;
		Bitmap mLeftBitmap = getBitmap(0);
		canvas.drawBitmap(mLeftBitmap, nLeftX, nTopY, null);
		
		int nCenterX = nLeftX + nBlueWidth + nHPadding;
		Bitmap mCenterBitmap = getBitmap(1);
		canvas.drawBitmap(mCenterBitmap, nCenterX, nTopY, null);
		
		int nRightX = nCenterX + nBlueWidth + nHPadding;
		Bitmap mRightBitmap = getBitmap(2);
		canvas.drawBitmap(mRightBitmap, nRightX, nTopY, null);
		
		// Every draw schedules the next step 400 ms later, so the animation keeps going for as
		// long as the view keeps drawing. Only one step is pending, whatever caused the draw.
		mHandler.removeMessages(PROGRESS);
		mHandler.sendEmptyMessageDelayed(PROGRESS, 400);
		Log.d("WelvivelProgressView", "onDraw ...");
	}
	
	/**
	 * Returns the red bitmap only for the slot matching nRedIndex, and blue otherwise.
	 */
	public Bitmap getBitmap(int nIndex)
	{
		if(nIndex == nRedIndex)
		{
			return mRedBitmap;
		}
		return mBlueBitmap;
	}
}
