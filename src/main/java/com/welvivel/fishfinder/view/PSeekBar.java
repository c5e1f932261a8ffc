/*
 * A horizontal seek bar that draws a grey track, a blue filled part up to the thumb, the thumb
 * bitmap, and a label showing either fixed text or progress plus unit. Dragging shifts the thumb
 * by the finger's horizontal delta and derives progress from the thumb position. It reports
 * progress to the listener on each accepted move and again at release if the thumb moved. Sizes
 * come from onLayout. A setProgress call made before layout is only flagged, and draw turns it
 * into a thumb position once the width is known. All progress conversions scale by nMaxValue,
 * which is 0 until setMaxValue runs.
 */
package com.welvivel.fishfinder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.tools.ContextUtil;

public class PSeekBar extends View{

	private Bitmap mThumb;
	private Paint mPPaint;
	private Paint mBPaint;
	private Paint mTextPaint;
	private String sUnit = "";
	private String sText = null;
	private OnSeekBarChangeListener mListener;
	private int nProgress;
	private float nMaxValue;
	private int nWidth;
	private int nHeight;
	/**
	 * Left edge of the thumb in pixels, kept within 0 and nWidth - nThumbLen while dragging.
	 */
	private float nX;
	private int nMinX;
	private int nMaxX;
	private int nThumbLen;
	
	private boolean bEnable = true;	
	/**
	 * Distance the thumb can travel, set in onLayout as the view width minus the thumb width.
	 */
	private float nMoveLen = 0;	
	private boolean bClick = false;
	/**
	 * Set once the thumb moves during the current press, so that release reports
	 * onStopTrackingTouch only after an actual drag.
	 */
	private boolean bUpdate = false;
	private float nClickX = 0;
	private float nClickY = 0;
	/**
	 * Marks a setProgress that arrived before layout, when the width needed to place the thumb was
	 * still 0.
	 */
	private boolean bProgressChange;
	

	public PSeekBar(Context context) {
		super(context);
		init();
	}
	
	public PSeekBar(Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public void setMaxValue(int nMaxValue)
	{
		this.nMaxValue = nMaxValue;
	}
	
	private void init(){
		mThumb = BitmapFactory.decodeResource(getResources(), R.drawable.seekbar_thumb);
		mPPaint = new Paint(); 
		mBPaint = new Paint(); 
		mTextPaint = new Paint();
        
        mPPaint.setAntiAlias(true);  
        mPPaint.setStyle(Paint.Style.FILL);
        mPPaint.setStrokeWidth(8);
        mPPaint.setColor(Color.argb(255, 13, 173, 222));
        mPPaint.setStrokeCap(Paint.Cap.ROUND);
        
        mBPaint.setAntiAlias(true);  
        mBPaint.setStyle(Paint.Style.FILL);
        mBPaint.setStrokeWidth(8);
        mBPaint.setColor(Color.argb(255, 233, 232, 238));
        mBPaint.setStrokeCap(Paint.Cap.ROUND);
                        
        float font_size = ContextUtil.getFontSize();
        if(font_size == 0)
        {
        	font_size = 36;
        }
        mTextPaint.setAntiAlias(true);  
        mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextPaint.setTextSize(font_size);
        mTextPaint.setColor(Color.argb(255, 149, 149, 149));   
        
        if(mThumb != null)
        {
        	nThumbLen = mThumb.getWidth();
        }
        bEnable = true;
	}
	
	public void setTextColor(int nColor)
	{
		mTextPaint.setColor(nColor);
	}
	
	public boolean onTouchEvent(MotionEvent event)
    {
		if(!bEnable)
		{
			// Returning false leaves the event unconsumed while the bar is disabled.
			return false;
		}
    	switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
			{
				nClickX = event.getX();
				nClickY = event.getY();
				bClick = true;
				bUpdate = false;
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if(bClick)
				{
					// only react once the finger has moved at least one step (capped at 8px)
					float nMoveX = event.getX() - nClickX;
					// Pixels of travel per progress unit. For example, 400 px of travel with max
					// 100 gives 4, while max 10 gives 40, which is capped to 8.
					float nStep = nMoveLen / nMaxValue;
					if(nStep > 8)
					{
						nStep = 8;
					}
					if(Math.abs(nMoveX) >= nStep)
					{
						// The reference point is reset only when a move is accepted, so smaller
						// moves add up until they reach the step.
						nClickX = event.getX();
						nClickY = event.getY();
						bUpdate = true;
						if(mListener != null)
						{
							// The thumb only follows the finger when a listener is attached.
							nX += nMoveX;
							if(nX < 0)
							{
								nX = 0;
							}
							else if((nX + nThumbLen) > nWidth)
							{
								nX = nWidth - nThumbLen;
							}
							// Example: width 440, thumb 40, nX 200, max 100 gives 200 / 400 * 100
							// = 50.
							nProgress=(int)((nX / (nWidth - nThumbLen)) * nMaxValue);
							mListener.onProgressChanged(this, nProgress);
							invalidate();
						}
					}
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
			{
				if(mListener != null)
				{
					if(bClick)
					{
						bClick = false;
						if(bUpdate)
						{
							bUpdate = false;
							// Progress is recomputed from the final thumb position so the stop
							// callback matches where the thumb rests.
							nProgress = (int)((nX / (nWidth - nThumbLen)) * nMaxValue);
							mListener.onStopTrackingTouch(this, nProgress);
						}
					}
				}
				break;
			}
    	}
    	return true;
	}
	
	public void draw(Canvas canvas) {
        super.draw(canvas);
        // Before layout, nMinX and nMaxX are both 0, so nothing but the base View is drawn.
        if(nMaxX > nMinX)
        {
        	if(mThumb == null)
        	{
        		return;
        	}
        	if(bProgressChange)
        	{
        		bProgressChange = false;
        		nX = ((float)nProgress / nMaxValue)*(nWidth - nThumbLen);
        	}
        	
        	int nCenterY = nHeight/2;
        	// The track is inset by half the thumb width so its ends sit under the thumb's center
        	// at either extreme.
        	int nLineSpace = nThumbLen/2;	  
        	canvas.drawLine(nLineSpace, nCenterY, nWidth - nLineSpace, nCenterY, mBPaint);
        	if(nX > 0)
        	{
        		canvas.drawLine(nLineSpace, nCenterY, nX + nLineSpace, nCenterY, mPPaint);
        	}
        	// Centers the thumb vertically in the view.
        	int nOffsetH = (nHeight-mThumb.getHeight())/2;
        	canvas.drawBitmap(mThumb, nX, nOffsetH, null);
        	
        	String sShowText = sText;
        	if(sShowText == null)
        	{
        		sShowText = nProgress+sUnit;
        	}
        	float nTextLen = mTextPaint.measureText(sShowText);
        	float nTempY = nHeight/2 - 12;
        	int nSpace = 10;
        	float nTempX;
        	// Past the middle, the label starts halfway between the left edge and the thumb.
        	// Otherwise it is centered in the space to the right of the thumb.
        	if(nX > (nWidth/2-nSpace))
        	{
        		nTempX = nX/2;
        	}
        	else
        	{
        		float nTempWidth = nWidth - nX - nThumbLen;
        		nTempX = nX + nThumbLen + (nTempWidth-nTextLen)/2;
        	}
        	canvas.drawText(sShowText, nTempX, nTempY, mTextPaint);
        }
     }
	
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		nWidth = right - left;
		nHeight = bottom - top;
		nMinX = 0;
		nMaxX = nWidth;
		// Uses mThumb directly, unlike draw, which returns early when mThumb is null.
		nMoveLen = nMaxX - mThumb.getWidth();
	}
	
	public void setProgress(int nProgress)
	{		
		this.nProgress = nProgress;
		// After layout the thumb moves immediately. Before layout the value waits for the next
		// draw.
		if(nMaxX > nMinX)
		{
			nX = ((float)nProgress / nMaxValue)*(nWidth - nThumbLen);
			invalidate();
		}
		else
		{
			bProgressChange = true;
		}
	}
	
	public int getProgress()
	{
		return nProgress;
	}
	
	public void showUnit(String sUnit)
	{
		// Null, empty, or unchanged units are ignored, so the unit cannot be cleared through this
		// method.
		if(sUnit != null && !sUnit.equals("") && !sUnit.equals(this.sUnit))
		{
			this.sUnit = sUnit;
			invalidate();
		}
	}
	
	public void showText(String sText)
	{
		// Once set, sText replaces the progress label. Null or empty values are ignored, so the
		// label cannot return to showing progress through this method.
		if(sText != null && !sText.equals("") && !sText.equals(this.sText))
		{
			this.sText = sText;
			invalidate();
		}
	}
	
	public void setEnabled(boolean bEnable)
	{
		// Only stores the flag that onTouchEvent checks. View's own enabled state is not changed.
		this.bEnable = bEnable;
	}
	
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener)
	{
		this.mListener = listener;
	}
	
	/**
	 * PSeekBar itself calls only onProgressChanged and onStopTrackingTouch.
	 */
	public interface OnSeekBarChangeListener
	{
		public void onProgressChanged(PSeekBar bar, int progress);
		public void onStartTrackingTouch(PSeekBar bar);
		public void onStopTrackingTouch(PSeekBar bar, int progress);
	}

}
