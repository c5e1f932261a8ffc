/*
 * Draws a joystick: a round knob over a background, with a rest centre fixed at first layout, that
 * the user drags within a circle whose radius is the knob bitmap's width. moveUI applies finger
 * movement to the knob and clamps it onto that circle. updateOrientation maps the knob's angle to
 * one of eight EShipAction values for FishService, at most once per 100 ms while dragging and once
 * more on release. After release, Handler messages step the knob back to centre every 5 ms, send a
 * final stop or forward command, and clear the pressed background 2 s after the last touch. While
 * the ship's speed is positive, a dot shows its current direction code.
 */
package com.welvivel.fishfinder.view.ship;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.welvivel.fishfinder.R;
import com.welvivel.fishfinder.enums.EDevType;
import com.welvivel.fishfinder.enums.EShipAction;
import com.welvivel.fishfinder.enums.ESmallViewType;
import com.welvivel.fishfinder.info.ConfigInfo;
import com.welvivel.fishfinder.info.MoveUIInfo;
import com.welvivel.fishfinder.info.ShipInfo;
import com.welvivel.fishfinder.ndk.FishService;
import com.welvivel.fishfinder.tools.ContextUtil;

public class OriButtonView extends View {
	private final static String TAG ="OrientationView";  
	private Bitmap mBgBitmap;
	private Bitmap mOriBitmap;
	private Bitmap mClickBgBitmap;
	/**
	 * Captured once at first layout and used by draw to detect a knob centre outside the view.
	 */
	private int nViewWidth,nViewHeight;
	/**
	 * Shared drag state: mPoint is the rest centre, mCurrentPoint the knob centre, and nState is 0
	 * idle, 1 pressed and 2 dragging.
	 */
	private MoveUIInfo mOriUIInfo;
	/**
	 * Selects the pressed background; the delayed CLICK message clears it.
	 */
	private boolean bClick = false;
	/**
	 * Radius of the direction dot.
	 */
	private final static int nPadding = 16;
	private Paint mTextPaint;
	/**
	 * Time of the last direction update sent during a drag, used for the 100 ms throttle.
	 */
	private long nMoveTime;
	
	/**
	 * Handler message codes; UPDATE_SHIP has no action in the handler.
	 */
	private static final int RECOVERXY = 1 ; 
	private static final int CLICK = 2 ; 
	private static final int UPDATE_SHIP = 3 ; 
	/**
	 * Vertical offset of the rest centre below the view's midpoint.
	 */
	private int tp =30;

	public OriButtonView(Context context) {
		super(context);
		init();
	}

	public OriButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		mBgBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.direction_bg);
		mOriBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.round_btn);
		mClickBgBitmap =BitmapFactory.decodeResource(getResources(),R.drawable.direction_d_bg);
		mOriUIInfo = new MoveUIInfo();
		// The knob centre may travel up to one knob width from rest.
		mOriUIInfo.nMoveMaxLen =mOriBitmap.getWidth() ;
		mOriUIInfo.nWidth = mOriBitmap.getWidth();
		mOriUIInfo.nHeight = mOriBitmap.getHeight();
		  
		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setStrokeWidth(2);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Only the first layout sets the centre, so later size changes do not move it. Example: a
		// 200x300 view gives a centre of (100, 180).
		if(mOriUIInfo.mPoint==null){
			int w = right - left;
			int h = bottom- top;
			nViewWidth = w ;
			nViewHeight = h;
			float x = (float) (w  / 2.0) ;
			float y = (float) (h / 2.0+tp);
			mOriUIInfo.mPoint = new PointF(x,y);
			mOriUIInfo.mCurrentPoint = new PointF(x,y);
			Log.i(TAG, "width = "+w+		",height = "+h+ 		",X="+x+	",y="+y) ;
			
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// Nothing is drawn before the first layout has set the centre.
		if(mOriUIInfo.mPoint==null)return;
		int bgX,bgY;
		float x,y;
		if(bClick||mOriUIInfo.nState!=0){		 
			bgX = (int)(mOriUIInfo.mPoint.x-mClickBgBitmap.getWidth()/2.0);
			bgY = (int)(mOriUIInfo.mPoint.y-mClickBgBitmap.getHeight()/2.0);
			canvas.drawBitmap(mClickBgBitmap, bgX, bgY,null);
		}else{
			bgX =(int) (mOriUIInfo.mPoint.x-mBgBitmap.getWidth()/2.0);
			bgY = (int)(mOriUIInfo.mPoint.y-mBgBitmap.getHeight()/2.0);
			canvas.drawBitmap(mBgBitmap, bgX, bgY,null);
		}		
		// A knob centre outside the view is snapped back to rest before drawing.
		if(mOriUIInfo.mCurrentPoint.x<0||
		   mOriUIInfo.mCurrentPoint.y<0||
		   mOriUIInfo.mCurrentPoint.x>nViewWidth||
			mOriUIInfo.mCurrentPoint.y>nViewHeight){
			Log.e(TAG, "xy error x="+	mOriUIInfo.mCurrentPoint.x+",y="+	mOriUIInfo.mCurrentPoint.y);
			mOriUIInfo.mCurrentPoint.x=mOriUIInfo.mPoint.x;
			mOriUIInfo.mCurrentPoint.y = mOriUIInfo.mPoint.y;
		} 
		x = mOriUIInfo.mCurrentPoint.x - mOriUIInfo.nWidth/2; 
		y = mOriUIInfo.mCurrentPoint.y - mOriUIInfo.nHeight/2; 
		//    圆圈    
		int offx = mOriUIInfo.nWidth/4 ;
		ShipInfo mShipinfo = FishService.getOb().mShipInfo;
		// Codes 0x10 to 0x40 put the dot at top, bottom, left and right, inset 25.6 px from the
		// edge of a knob-width circle. For a 128 px knob the top dot sits 64 - 25.6 = 38.4 px
		// above centre. 0x50 to 0x80 are diagonals, 0x00 is centre, 0x90 to 0xb0 reuse the top
		// spot, and any other code draws no dot.
		if(  mShipinfo.nSpeed>0 ){
			switch(mShipinfo.nDirection){			
			case 0x10:canvas.drawCircle(mOriUIInfo.mPoint.x, mOriUIInfo.mPoint.y-mOriUIInfo.nWidth/2+ 25.6F,  nPadding, mTextPaint);break ;
			case 0x20:canvas.drawCircle(mOriUIInfo.mPoint.x, mOriUIInfo.mPoint.y+mOriUIInfo.nWidth/2 - 25.6F,  nPadding, mTextPaint);break ;
			case 0x30:canvas.drawCircle(mOriUIInfo.mPoint.x-mOriUIInfo.nWidth/2+ 25.6F, mOriUIInfo.mPoint.y,  nPadding, mTextPaint );break ;
			case 0x40:canvas.drawCircle(mOriUIInfo.mPoint.x+mOriUIInfo.nWidth/2 - 25.6F, mOriUIInfo.mPoint.y, nPadding, mTextPaint );break ;
			case 0x50:canvas.drawCircle(mOriUIInfo.mPoint.x-offx, mOriUIInfo.mPoint.y-offx, nPadding , mTextPaint );break ;
			case 0x60:canvas.drawCircle(mOriUIInfo.mPoint.x+offx, mOriUIInfo.mPoint.y-offx, nPadding , mTextPaint );break ;
			case 0x70:canvas.drawCircle(mOriUIInfo.mPoint.x-offx, mOriUIInfo.mPoint.y+offx, nPadding , mTextPaint );break ;
			case 0x80:canvas.drawCircle(mOriUIInfo.mPoint.x+offx, mOriUIInfo.mPoint.y+offx, nPadding , mTextPaint );break ;
			case 0x00:canvas.drawCircle(mOriUIInfo.mPoint.x, mOriUIInfo.mPoint.y ,  nPadding 	   , mTextPaint );break ;
			case 0x90:
			case 0xa0:
			case 0xb0: canvas.drawCircle(mOriUIInfo.mPoint.x, mOriUIInfo.mPoint.y-mOriUIInfo.nWidth/2+ 25.6F,  nPadding, mTextPaint);break ;									
			} 
		}
		// Drawn last, so the knob sits on top of the background and the dot.
		canvas.drawBitmap(mOriBitmap, x,y,null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on other device types are left to other views.
		if(ConfigInfo.nDeviceType != EDevType.SHIP && ConfigInfo.nDeviceType != EDevType.unknown){
			return false	;
		}
			
		switch(event.getAction()){
		case MotionEvent.ACTION_DOWN:{
			// No knob exists before the first layout, so the press is not consumed.
			if(mOriUIInfo.mCurrentPoint==null){
				return false;
			}else{
				float x = event.getX();
				float y = event.getY();
				float cx = mOriUIInfo.mCurrentPoint.x- mOriUIInfo.nWidth/2;
				float cy = mOriUIInfo.mCurrentPoint.y- mOriUIInfo.nHeight/2;
				// A press counts only within the knob's bounds.
				if(x>cx && x< cx+mOriUIInfo.nWidth &&
				   y>cy && y< cy+mOriUIInfo.nHeight ){
					mOriUIInfo.nClcikX=x;
					mOriUIInfo.nClickY = y;					
					mOriUIInfo.nState =  1;
					// With the small view hidden, a press on the knob highlights at once.
					// Otherwise an existing highlight is cleared and the 2 s CLICK timer is
					// restarted.
					if(ConfigInfo.mSmallStatus==ESmallViewType.hide){
						bClick = true;
						invalidate();
						return true;
					}else if(bClick){
						bClick = false;
						mHandler.removeMessages(CLICK);
						mHandler.sendEmptyMessageDelayed(CLICK, 2000);
					}
				}else{
					// A press off the knob drops any highlight and leaves the event unconsumed.
					if(bClick){	
						bClick = false;
						mHandler.removeMessages(CLICK);
						mHandler.sendEmptyMessageDelayed(CLICK, 2000);
					}
					return false;
				}
			}			
			return true;   
		}
		case MotionEvent.ACTION_MOVE:{			
			// moveUI returns true only when the knob actually moved.
			if(moveUI( mOriUIInfo,event.getX(),event.getY() )){
				bClick =  true;
				mOriUIInfo.nState =2 ;
				long ts = System.currentTimeMillis()-nMoveTime;
				invalidate();
				// The knob repaints on every accepted move, but a direction is sent at most every
				// 100 ms.
				if(ts>100){
					nMoveTime = System.currentTimeMillis();
					updateOrientation();
					return true;
				}
			}
			return true;
		}
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:{
			// The final direction is sent first. Recovery starts 5 ms later and the highlight
			// clears after 2 s; removeMessages stops two chains from running at once.
			updateOrientation();
			mHandler.removeMessages(RECOVERXY);
			mHandler.sendEmptyMessageDelayed(RECOVERXY,5);
			mHandler.removeMessages(CLICK);
			mHandler.sendEmptyMessageDelayed(CLICK, 2000);
			return true;
		}	
		
		}
		return true;	
	}
	/**
	 * Ignores finger jitter of 5 px or less on both axes. A point within reach is taken as is. A
	 * point past reach but on screen is projected onto the reach circle. Example: centre (100,
	 * 180), reach 128, finger delta (+150, 0) gives (250, 180), which is 150 away and lands at
	 * (228, 180). An off-screen point is rejected, and since the click point was already updated,
	 * that delta is dropped.
	 */
	private boolean moveUI(MoveUIInfo uiinfo,float ex,float ey){
		if(uiinfo.mPoint==null){
			return false;
		}
		float edx = ex - uiinfo.nClcikX;
		float edy = ey - uiinfo.nClickY;
		if(Math.abs(edx)>5||
		   Math.abs(edy)>5){			
			uiinfo.nClcikX =ex;
			uiinfo.nClickY = ey;
			float tmpx = uiinfo.mCurrentPoint.x+edx;
			float tmpy = uiinfo.mCurrentPoint.y+edy;
			double dis = getTwoPointDis(tmpx, tmpy,uiinfo.mPoint.x,uiinfo.mPoint.y);
			if(dis<=Math.abs(uiinfo.nMoveMaxLen)){
				uiinfo.mCurrentPoint.x = tmpx;
				uiinfo.mCurrentPoint.y = tmpy;
				return true;		
			}
			else if(tmpx<0||tmpy<0||
					tmpx>ContextUtil.getWidth()||
					tmpy>ContextUtil.getHeight()){
				Log.i(TAG, "xy error x="+tmpx+",y="+tmpy+",w="+ContextUtil.getWidth()+",h="+ContextUtil.getHeight());					
			}else{
				// clamp the knob onto the circle of maximum travel
				PointF mp = getPointF(uiinfo.mPoint.x,
						uiinfo.mPoint.y, 
						uiinfo.nMoveMaxLen, 
						uiinfo.mPoint.x, 
						uiinfo.mPoint.y, 
						tmpx,
						tmpy );
				uiinfo.mCurrentPoint.x = mp.x;
				uiinfo.mCurrentPoint.y= mp.y;
				return true;
			}
		}
		return false;
	}
	/**
	 * a is the knob's angle from the centre in screen axes: 0 is right, -90 up, 90 down, ±180
	 * left. Diagonal actions send dir 30 and straight ones 0.
	 */
	private void updateOrientation(){
		int dir = 0 ;
		
		EShipAction direction =  EShipAction.M_FORWARD;
		// The arguments are passed y first, so angle computes atan2(dy, dx) in screen axes. The
		// knob at rest yields -90, which maps to M_FORWARD.
		double a = angle( mOriUIInfo.mCurrentPoint.y, mOriUIInfo.mCurrentPoint.x,
				 mOriUIInfo.mPoint.y, mOriUIInfo.mPoint.x);
		// Straight sectors are 60 degrees wide and diagonal ones 30. Example: knob 50 px right and
		// 50 px up gives -45, so M_RIGHT_FORWARD.
		if(a<-150){
			direction = EShipAction.M_LEFT ;	
			dir = 0 ;
		}else if(a<-120){
			direction = EShipAction.M_LEFT_FORWARD;
			dir  = 30 ;
		}else if(a<-60){
			Log.i(TAG, "sonar 直前....");
			direction =  EShipAction.M_FORWARD;
			dir  = 0 ;	
		}
		else if(a<-30){
			 
			direction = EShipAction.M_RIGHT_FORWARD;
			dir = 30 ;	
		}else if(a<30){
			direction = EShipAction.M_RIGHT;
			dir  = 0 ;	
		}else if(a<60){
			Log.i(TAG, "右后....");
			direction = EShipAction.M_RIGHT_BACKWARD;
			dir = 30 ;	
		}else if(a<120){
			direction = EShipAction.M_BACKWARD;
			dir = 0 ;	
		}else if(a<150){
			direction = EShipAction.M_LEFT_BACKWARD;
			dir   = 30 ;	
		}else{
			direction =  EShipAction.M_LEFT;
			dir=0;	
		}
		FishService.getOb().updateShipDirection(direction,dir);
	}	
	/**
	 * When both x values are equal it returns plus or minus 90 by the sign of the y difference,
	 * without calling atan2; the other case converts radians to degrees using 3.14159.
	 */
	private double angle(double x2,double y2,double x1,double y1){
        //到中心点的角度计算
        double tan = 0;
        if(y1==y2){
            if(x2>x1){
                tan = 90;
            }else{
                tan = -90;
            }
        }else{
            tan = Math.atan2 ( (x2 - x1) , (y2 - y1)) * 180 / 3.14159 ;//atan2获取到的是弧度
        }
        return tan;
    }
	/**
	 * Each call moves each axis 25 px toward centre, or snaps it there once within 30 px, then
	 * reschedules itself every 5 ms until both axes are snapped. Example: 128 px right of centre
	 * takes four steps to 28 px, and the fifth call snaps it.
	 */
	private void recoverXY(MoveUIInfo uiinfo){		 
		float edx = uiinfo.mPoint.x-uiinfo.mCurrentPoint.x;
		float edy = uiinfo.mPoint.y-uiinfo.mCurrentPoint.y;
		int reardy = 0;
		if(edx<0){
			if(edx>-30){
				uiinfo.mCurrentPoint.x = uiinfo.mPoint.x;
				reardy++;
			}else{
				uiinfo.mCurrentPoint.x-=25;
			}
		}else{
			if(edx<30){
				uiinfo.mCurrentPoint.x = uiinfo.mPoint.x;
				reardy++;
			}else{
				uiinfo.mCurrentPoint.x+=25;
			}
		}
		if(edy<0){
			if(edy>-30){
				uiinfo.mCurrentPoint.y = uiinfo.mPoint.y;
				reardy++;
			}else{
				uiinfo.mCurrentPoint.y-=25;
			}
		}else{
			if(edy<30){
				uiinfo.mCurrentPoint.y = uiinfo.mPoint.y;
				reardy++;
			}else{
				uiinfo.mCurrentPoint.y+=25;
			}
		}
		invalidate();
		// Once both axes are centred, the state returns to idle and one last command is sent:
		// M_STOP when the current direction code is 0x20, otherwise M_FORWARD.
		if(reardy<2){
			mHandler.sendEmptyMessageDelayed(RECOVERXY, 5);
		}else{
			mOriUIInfo.nState = 0;
			Log.i(TAG, "sonar dir="+Integer.toHexString(FishService.getOb().mShipInfo.nDirection));
			if(FishService.getOb().mShipInfo.nDirection ==0x20){
				FishService.getOb().updateShipDirection(EShipAction.M_STOP, 0) ;
			}else{
				FishService.getOb().updateShipDirection(EShipAction.M_FORWARD, 0);
			}		
		}
	}
	
    /**
     * Intersects the line through (x1, y1) and (x2, y2) with the circle at (x0, y0) of radius r by
     * solving a*x^2 + b0*x + c = 0 for y = kx + b, and returns the root nearer (x2, y2). moveUI
     * passes the centre as both points, so the line is a radius through the finger. When |dx| <= 1
     * the slope is skipped: x2 is kept and y is clamped to the range y0 - r to y0 + r.
     */
    private PointF getPointF(float x0,float y0,float r,float x1,float y1,float x2,float y2){
    	float dx = x2-x1;
    	if(Math.abs(dx)>1){
    		
       
            float k = (y2 - y1) / dx ;//AB的斜率
            float b = y2 - k * x2;
            float a = k * k + 1;
            float b0 = 2 * k * (b - y0) - 2 * x0;
            float c = x0 * x0 + (b - y0) * (b - y0) - r * r;
            float delta = (float) Math.sqrt(b0 * b0 - 4*a*c);
            float x = (delta - b0) / (2 * a);
            float y = k * x + b;
            float xx = (-delta - b0) / (2 * a);
            float yy = k * xx + b;
            PointF point = new PointF();
            if(getTwoPointDis(x, y, x2, y2) <
               getTwoPointDis(xx, yy, x2, y2)){
            	point.x = x;
            	point.y = y;
            }else{
            	point.x = xx;
            	point.y = yy;
            }
            return point;
    	}else{
    		Log.i(TAG, "edx = " + x2+",stx = "+x1+" <><><><>");
    		PointF point = new PointF();
            point.x = x2;
    		if(y2<y0-r){
            	point.y =  y0-r;
            }else if(y2>y0+r){
            	point.y =  y0+r;
            }else{
            	point.y =  y2;
            } 
    		
    		 
    		return point;
    	}
    }
    
    private double getTwoPointDis(float x1, float y1 ,float x2 ,float y2){
        return Math.abs( Math.sqrt( Math.pow((x1 - x2),2) + Math.pow((y1 - y2),2)));
    }

    
	/**
	 * The no-argument Handler posts to the Looper of the thread that built the view. RECOVERXY
	 * drives the return-to-centre steps and CLICK clears the highlight.
	 */
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what==RECOVERXY){				
				recoverXY( mOriUIInfo );
			}else if(msg.what == CLICK){
				bClick = false;
				invalidate();
			}else if(msg.what == UPDATE_SHIP){
				
				
			}
		}	
	};
}
