/*
 * Draws the view's text as a row of per-character bitmaps from NumImgMg instead of normal text
 * rendering, optionally over a filled rectangle in alarm_color. Which image variant is used
 * depends on whether a native menu option returns 1. size_type 0 draws each image at natural size,
 * and any other value scales each image to 80%.
 */
package com.welvivel.fishfinder.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.NumImgMg;

public class BorderTextView extends TextView {

	private Paint mPaint;	
	public int size_type;
	public int alarm_color = -1;  //-1 means no alarm background is drawn

	public BorderTextView(Context context) {
		super(context);
		init();
	}
	
	public BorderTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public BorderTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);		
		init();
	}
	
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);
	}

	protected void onDraw(Canvas canvas) 
	{
		try
		{
			String sText = this.getText().toString();
			// Computed once per draw and passed to every numToBitmap call, so the background
			// sizing and the characters use the same image variant.
			boolean bBlack = NDK.menuOption(2, 15, 0) != 1;
			if(sText != null)
			{
				if(alarm_color != -1)
				{
					Bitmap zero_bitmap = NumImgMg.getOb().numToBitmap("0", bBlack);
					// The background width is estimated from the "0" image, not from the real
					// characters. For example, a 20 px zero and 3 characters give 48, and the
					// rectangle is then drawn 10 px short on each axis.
					int end_x = (int)(zero_bitmap.getWidth() * sText.length() * 0.8);
					int end_y = zero_bitmap.getHeight() ;
					if(mPaint == null)
					{
						mPaint = new Paint();
						mPaint.setAntiAlias(true);
						mPaint.setStyle(Paint.Style.FILL);
					}					
					mPaint.setColor(alarm_color);
					canvas.drawRect(new Rect(0,0, end_x - 10, end_y-10), mPaint);
				}
				int x = 0;
				for(int i=0; i<sText.length(); i++)
				{				
					String num = sText.substring(i, i+1);
					Bitmap num_bitmap = NumImgMg.getOb().numToBitmap(num, bBlack);					
					// Characters without an image are skipped and do not advance x.
					if(num_bitmap != null)
					{
						if(size_type == 0)
						{
							canvas.drawBitmap(num_bitmap, x, 0, null);				
							x += num_bitmap.getWidth();	
						}
						else
						{
							// The destination rectangle shrinks the image to 80%, and x advances
							// by that same scaled width so the characters stay adjacent.
							canvas.drawBitmap(num_bitmap, null, new Rect(x, 0, (int)(x+num_bitmap.getWidth() * 0.8), (int)(num_bitmap.getHeight() * 0.8)), null);			
							x += (int)(num_bitmap.getWidth() * 0.8);
						}				
					}
				}				
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public void init()
	{
	
	}
}
