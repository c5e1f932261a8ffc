/*
 * Draws a vertical depth ruler onto a sonar canvas: one main line, labelled major ticks at a
 * rounded step, unlabelled minor ticks between them, and labels built from digit bitmaps. Each
 * onDraw call first (re)builds the paints through init. It then derives label depths from
 * RulerInfo upper/lower and maps each depth linearly onto the canvas height. Finally it hands the
 * label strings to drawNum, which places per-character bitmaps from NumImgMg. Alpha depends on the
 * UI model given at construction, and horizontal placement on static ConfigInfo view state.
 */
package com.welvivel.fishfinder.view.sonar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.welvivel.fishfinder.enums.ESonarUIModel;
import com.welvivel.fishfinder.enums.EViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.RulerInfo;
import com.welvivel.fishfinder.ndk.NDK;
import com.welvivel.fishfinder.tools.ContextUtil;
import com.welvivel.fishfinder.tools.NumImgMg;

public class RulerView
{
	private Paint mTextPaint;
	private Paint mLinePaint;
	private Paint mRectPaint;
	private int nSize =38;
	
	private ESonarUIModel model;
	public RulerView(ESonarUIModel model){
		this.model = model;
	}
	
	
	/**
	 * Paints are rebuilt only when absent or when the text size changes, so a new colour with an
	 * unchanged size keeps the old paints.
	 */
	private void init(int nTxtColor, int nTxtSize, int mRectPaintcolor){
		
		if(this.mTextPaint == null || nSize!=nTxtSize){
		
			this.nSize = nTxtSize;
	
			mTextPaint = new Paint();
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextSize(nTxtSize);
			mTextPaint.setColor(nTxtColor);
			mTextPaint.setAlpha(255);
			mLinePaint = new Paint();
			mLinePaint.setAntiAlias(true);
			mLinePaint.setStrokeWidth(4);
			mLinePaint.setColor(nTxtColor);
			
			if( model ==ESonarUIModel.common){
				mLinePaint.setAlpha(255);
			}else if(model==ESonarUIModel.scene){
				mLinePaint.setAlpha(120);
				mTextPaint.setAlpha(200);
			}
			
			//画矩形的背景  
	        this.mRectPaint = new Paint();  
	        this.mRectPaint.setAntiAlias(true);  
	        this.mRectPaint.setColor(mRectPaintcolor);   
	        this.mRectPaint.setStyle(Paint.Style.FILL);   
	        if( model ==ESonarUIModel.common){
	        	 this.mRectPaint.setAlpha(200);
	        }else if(model==ESonarUIModel.scene){
	        	this.mRectPaint.setAlpha(160);
	        }
	       
	      }
	}
	
	public void onDraw( Canvas canvas,  int nTxtColor, int nTxtSize,int nRectColor,boolean bAutoDeep,RulerInfo rulerInfo)
	{
		init(nTxtColor,nTxtSize,nRectColor);
		
		try{
			int nUpper = rulerInfo.upper;
			int nlower=rulerInfo.lower;
			float nHeight  =canvas.getHeight(); 
			boolean bDraw=false;
			float dY=0;
			
			int[] nDepth = new int[32];
			
			int nTotal = 0;
			
			float nMoveDepth = 0;
			   
			int nStepY = 0;
			
			int nMultiple=5;
			// A span under 5 units ticks every unit; otherwise bounds are rounded out to multiples
			// of 5.
			if (nlower-nUpper<5) {
				nMultiple=1;
			}
			int yStart = (nUpper/nMultiple)*nMultiple;
			int yEnd = (nlower+nMultiple-1)/nMultiple*nMultiple;
			int yTotal = 30;
			
			// Aims at about 30 steps over the span, e.g. upper 0, lower 1000 gives (1000+29)/30*5
			// = 170, which the ladder below turns into a label step of 200; short canvases double
			// it.
			nStepY = (yEnd-yStart+yTotal-1)/yTotal*nMultiple;
			if(nHeight<200)
			{
				nStepY*=2;
			}
			
			// 标注刻度间隔，取 5/10/20/50... 中不小于 nStepY 的值
			int nLabelStep = 5;
			if( nStepY  > 5){
				if(nStepY <=10)
						nLabelStep = 10;
				else if( nStepY <=20 ) 
					nLabelStep =20;
				else if( nStepY <=50 ) 
					nLabelStep = 50;
				else if( nStepY <=100 ) 
					nLabelStep =100;
				else if( nStepY <=200 ) 
					nLabelStep = 200;
				else if( nStepY <=500 ) 
					nLabelStep = 500;
				else if( nStepY <=1000 ) 
					nLabelStep = 1000;
				else if( nStepY <=2000 ) 
					nLabelStep = 2000;
				else if( nStepY <=5000 ) 
					nLabelStep = 5000;
				else if( nStepY <=10000 ) 
					nLabelStep = 10000;
				else if( nStepY <=20000 ) 
					nLabelStep = 20000;
				else if( nStepY <=50000 ) 
					nLabelStep = 50000;
				else 
					nLabelStep = 100000;
			}
			
			// 小刻度间隔
			int nTickStep = nLabelStep / nMultiple;
			if (nTickStep==0) {
				nTickStep = 1;
			}
			
			
			//添加数据绘制文字
			nDepth[nTotal++] = nUpper;
			
			// Moves to the first multiple of nLabelStep strictly above upper, e.g. 37 with step 10
			// gives 40. The negative branch compensates for integer division truncating toward
			// zero: -7 with step 5 gives (-11/5)*5+5 = -5.
			if( nUpper >= 0 ){
				nUpper =  ( nUpper / nLabelStep ) * nLabelStep +nLabelStep; 
			}else{
				nUpper = ((nUpper - (nLabelStep-1)) / nLabelStep) * nLabelStep +nLabelStep;
			}
			
			while(nUpper < nlower  ){
				nDepth[nTotal++] = nUpper;
				
				// Stops at 31 entries so the closing lower value still fits in the 32-slot array.
				if( nTotal >=31) break;
				nUpper += nLabelStep;
			}
			
			nDepth[nTotal++] = nlower;
			
			float nDrawWidth=0;
			String value="";
			// The lower bound's label text serves as the reference width. decimal_count 1 means
			// tenths and 2 means hundredths, both printed with one decimal. Any other count leaves
			// the width 0, which also shrinks the major tick to 0.
			if(rulerInfo.decimal_count==1){
				if (rulerInfo.lower%10==0) {
					value+=rulerInfo.lower/10;
				}else {
					value+=String.format("%.1f", (float)(rulerInfo.lower*1.0/10));
				}
				nDrawWidth = mTextPaint.measureText(value);
			}else if(rulerInfo.decimal_count==2){
				if (rulerInfo.lower%100==0) {
					value+=(rulerInfo.lower/100);
				}else {
					value+=(String.format("%.1f", (float)(rulerInfo.lower*1.0/100)));
				}
				nDrawWidth = mTextPaint.measureText(value);
			}
			
			int lineWidth = 16;
			if (lineWidth>nDrawWidth) {
				lineWidth = (int) nDrawWidth;
			}
			
			int sideLineW = (int)(lineWidth/2.0);
			
			int nStartX=  (int)( rulerInfo.ruler_x/ConfigInfo.nSonarViewXZoom);
			 
			// When sonar is the small view, the ruler hugs the right edge (halfway across for
			// ruler_type 2) and major ticks use the short half-width.
			if(ConfigInfo.getCurSmallView(ConfigInfo.mBigView) == EViewType.sonar){
				
				nStartX =(int) (canvas.getWidth() -  nDrawWidth);
				if( rulerInfo.ruler_type == 2 ) nStartX /=2;
				lineWidth=sideLineW;
			}else if(ConfigInfo.eSonarUIModel == ESonarUIModel.scene){
				nStartX =(int) (canvas.getWidth() - 5 * nDrawWidth / 6);
			}
			
			int nLineX = (int) (nStartX + nDrawWidth/4);
			// The first label (upper) is placed at three quarters of the font height so it is not
			// clipped at the top.
			int nFrontHeight = ContextUtil.getFontHeight(nTxtSize)*3/4;
		    canvas.drawLine(nLineX,0, nLineX, nHeight, mLinePaint);
		    
		    for (int i=0;i<nTotal;i++) {
		    	bDraw=false;
				if(i==0){
					dY = nFrontHeight;
					bDraw=true;
				}
				else {
					// Minor ticks start at the next tick multiple strictly above the previous
					// depth, e.g. previous 40 with tick 40 starts at 80, so no minor tick overlaps
					// a major one.
					int j=(nDepth[i-1]+nTickStep-1)/nTickStep*nTickStep;
					if(j == nDepth[i-1] ) j +=nTickStep; //解决下边文字遮盖问题
					//绘制小刻度
					for (;j<nDepth[i];j+=nTickStep)
					{
						// Linear mapping, e.g. depth 500 with upper 0, lower 1000, height 800
						// lands at y = 400.
						dY = (j-rulerInfo.upper)*nHeight/(rulerInfo.lower-rulerInfo.upper)+0;
						canvas.drawLine(nLineX-sideLineW, dY, nLineX+sideLineW, dY, mLinePaint);	
					}
					// The final entry (lower) gets no major tick; its label sits 2 px above the
					// bottom edge.
					if(i!=nTotal-1)
					{
						dY = (nDepth[i]-rulerInfo.upper)*nHeight/(rulerInfo.lower-rulerInfo.upper)+0;
						canvas.drawLine(nLineX-lineWidth, dY-2, nLineX+lineWidth, dY-2, mLinePaint);
						bDraw=true;
					};
					if(i==nTotal-1)
					{
						dY = nHeight-2 ;
						bDraw=true;
					};
				}
				if(bDraw==true)
				{
					int nFontWidth=0;
					value="";
					if(rulerInfo.decimal_count==1){
						if (nDepth[i]%10==0) {
							value+=nDepth[i]/10;
							nFontWidth = NumImgMg.getOb().numToBitmap("0",false).getWidth()*value.length()-8;
						}else {
							value+=String.format("%.1f", (float)(nDepth[i]*1.0/10));
							nFontWidth = NumImgMg.getOb().numToBitmap("0",false).getWidth()*value.length()/2-8;
						}
					}else if(rulerInfo.decimal_count==2){
						if (nDepth[i]%100==0) {
							value+=nDepth[i]/100;
							nFontWidth = NumImgMg.getOb().numToBitmap("0",false).getWidth()*value.length()-8;
						}else {
							value+=(String.format("%.1f", (float)(nDepth[i]*1.0/100)));
							nFontWidth = NumImgMg.getOb().numToBitmap("0",false).getWidth()*value.length()/2-8;
						}
					}
					
					// A label is skipped when it falls within half a digit height of the previous
					// candidate. nMoveDepth advances even for skipped labels, so spacing is
					// measured from the last candidate, not the last drawn one.
					if(( dY-nMoveDepth > NumImgMg.getBitmapHeight()/2|| nMoveDepth ==0)){
						drawNum( canvas,value,nFontWidth,nLineX ,dY);
					}
					nMoveDepth= dY;
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void drawNum(Canvas canvas,String number, int nFontWidth, float x,float y){
		if(number != null){
			try{
				Bitmap mBitmap;
				int nDrawWidth;
				
				double fScallBase=1;
				if(ConfigInfo.getCurSmallView(ConfigInfo.mBigView) == EViewType.sonar){
					fScallBase=0.7;
				}
				// 该选项决定数字图片的颜色
				int menuOptionVal = NDK.menuOption(2, 15, 0);
				
				int nNumberCount  = number.length();
				// The decimal point is excluded from the width estimate.
				if( number.indexOf(".") >0 ){
					nNumberCount = nNumberCount -1;
				}
				// 计算起始位置
				double fScale=1;
				// Longer numbers get a tighter per-digit factor for estimating where the string
				// starts left of x.
				if(nNumberCount==1)
					fScale=1;
				else if(nNumberCount==2)
					fScale=0.75;
				else 
					fScale=0.65;
				nDrawWidth = (int) (NumImgMg.getOb().numToBitmap("0",false).getWidth()*fScale*nNumberCount);
				double nStartX= x-nDrawWidth;
				
				for(int i=0; i<number.length(); i++){
					String sub = number.substring(i, i+1);
					// Any menu option value other than 1 selects the black digit bitmaps.
					boolean isBlack = (menuOptionVal !=1) ? true:false;
					mBitmap = NumImgMg.getOb().numToBitmap(sub,isBlack);
					if (mBitmap!=null) {
						double scaleRatio = 0.6;
						double baseScale = fScallBase * scaleRatio;
						// Each character is drawn at 0.6 of its bitmap size (0.42 in the small
						// sonar view), bottom-aligned to y, and x advances by that scaled width.
						int scallWidth   = (int)(mBitmap.getWidth() * baseScale);
						canvas.drawBitmap(mBitmap, null,
								new Rect((int)nStartX, (int)(y- mBitmap.getHeight() * baseScale) , 
										 (int)(nStartX+scallWidth), (int)(y)),null);
						nStartX +=  mBitmap.getWidth() * baseScale;
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
