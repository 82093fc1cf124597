/*
 * Shows a bitmap scaled to fit the view, draws a white square outline that the user drags with a
 * finger, and cuts a source bitmap down to that square. The constructor or setBitmap stores the
 * bitmap, and the first draw reads the view's size. The next draw fits the bitmap and centres
 * boundRect. Every draw then keeps the square's centre and size inside the image and the view.
 * onTouchEvent moves the centre, and getResultBitmap maps it from view space into a rescaled copy
 * of the original.
 */
package com.briledor.appbits.photoframe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class CropImageView extends View {
	
	/**
	 * Half the side of the crop square in view pixels. setSizeSquare changes it in steps of 4, and
	 * onDraw shrinks it to fit the fitted bitmap and the view.
	 */
	int half_square_Size=256;
	Context context;
	/**
	 * Centre of the crop square in view coordinates, written by touch moves and clamped on each
	 * draw.
	 */
	Point pointTc=new Point();

	int height=0, width=0;
	int targetWidth,targetHeight;
	Bitmap bitmap,got_bitmap,bitmapRecieved;
	Uri selectedImage;
	Rect dstRect=new Rect(0,0,100,100);
 	/**
 	 * Where the fitted bitmap is drawn, centred in the view; getResultBitmap uses it to convert
 	 * view positions into bitmap positions.
 	 */
 	Rect boundRect=new Rect(0,0,100,100);
	/**
	 * Set once the bitmap has been fitted; setBitmap clears it so the next draw fits again.
	 */
	boolean donedisp=false;
	float[] drawXY={0,0};
	/**
	 * leave can rise twice in one draw, once when sizes are read and once when a bitmap is drawn.
	 * So with a bitmap present, the view's size is read only on the first draw.
	 */
	int btmp_width=0,btmp_height=0, leave=0;
	boolean ses=false;
	
	public CropImageView(Context context, Bitmap bitmaRece)
	{
		super(context);
		this.context=context;
		this.setBackgroundColor(16777215);
		bitmapRecieved=bitmaRece;
		Log.e("kkkkkkkkkkk", "k: "+bitmapRecieved.getWidth()+" : "+bitmapRecieved.getHeight());
		bitmap=bitmaRece;
		got_bitmap=bitmaRece;
	}
	
	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public CropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
			Paint paint = new Paint(Paint.LINEAR_TEXT_FLAG);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setTextSize(40);
			paint.setTypeface(Typeface.SERIF);
			
			// Copies the canvas clip bounds into dstRect, whose size getBitmapShown later uses.
			canvas.getClipBounds(dstRect);
			// Scale the bitmap once to fit the view, keeping its aspect ratio
			if(width!=0&&height!=0&&donedisp==false)
			{
				donedisp=true;

				// Example in a 1080x1920 view: a 2000x1000 bitmap gives 2000*1920 > 1000*1080, so
				// the second branch sets width 1080 and height 0.5*1080 = 540.
				if(bitmap.getWidth()<=width && bitmap.getHeight()<=height)
				{	
					targetWidth=bitmap.getWidth();
					targetHeight=bitmap.getHeight();
				}
				else if(bitmap.getWidth()*height>bitmap.getHeight()*width)
				{
					targetWidth=width;
					double frac=(double)bitmap.getHeight()/(double)bitmap.getWidth();
					targetHeight=(int)(frac* targetWidth);
					bitmap=Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
				}
				else if(bitmap.getWidth()*height<bitmap.getHeight()*width)
				{	
					targetHeight=height;
					double frac=(double)bitmap.getWidth()/(double)bitmap.getHeight();
					targetWidth=(int)(frac* targetHeight);
					
					bitmap=Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
				}
				else {
					targetHeight=height;
					targetWidth=width;
					bitmap=Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
				}
				// For that 1080x540 image this gives (0, 690, 1080, 1230). Halving with integers
				// can drop a pixel when a target size is odd.
				boundRect.set(width/2-targetWidth/2, height/2-targetHeight/2, width/2+targetWidth/2, height/2+targetHeight/2);
				bitmapRecieved=bitmap;
				got_bitmap=bitmap;
				
			}	
			// On the first draw width is still 0, so fitting is skipped and happens on the draw
			// after these sizes are read.
			if(leave<2)
			{
				width=getWidth();height=getHeight();
				pointTc.x=width/2;pointTc.y=height/2;
				
				if(bitmap!=null){		
				drawXY[0]=btmp_width/2-bitmap.getWidth()/2;
				drawXY[1]=btmp_height/2-bitmap.getHeight()/2;}
				leave++;
			}
			btmp_width=width;btmp_height=height;
			
			if(bitmapRecieved!=null)
			{	
				if(leave<2)
					leave++;
				// A null source rectangle draws the whole bitmap, scaled into boundRect.
				canvas.drawBitmap(bitmapRecieved, null, boundRect, paint);				
			}
			Paint paint1 = new Paint();
			
			paint1.setStyle(Paint.Style.STROKE);
			paint1.setStrokeWidth(5);
			paint1.setColor(Color.parseColor("#ffffff"));
			// Keep the crop square inside the image and the view
			if(width!=0){
				// The view limits are applied after the image limits, so they win where the two
				// disagree. The size is shrunk only after these checks, so a smaller size affects
				// clamping from the next draw.
				if(pointTc.x<(boundRect.left+half_square_Size))
					pointTc.x=boundRect.left+half_square_Size;
				if(pointTc.x+half_square_Size>boundRect.right)
					pointTc.x=boundRect.right-half_square_Size;
				if(pointTc.y<(boundRect.top+half_square_Size))
					pointTc.y=boundRect.top+half_square_Size;
				if(pointTc.y+half_square_Size>boundRect.bottom)
					pointTc.y=boundRect.bottom-half_square_Size;
				if(pointTc.x<half_square_Size)
					pointTc.x=half_square_Size;
				if(pointTc.x+half_square_Size>width)
					pointTc.x=width-half_square_Size;
				if(pointTc.y<half_square_Size)
					pointTc.y=half_square_Size;
				if(pointTc.y+half_square_Size>height)
					pointTc.y=height-half_square_Size;

				if(half_square_Size*2>bitmap.getWidth())
					half_square_Size=bitmap.getWidth()/2;
				if(half_square_Size*2>bitmap.getHeight())
					half_square_Size=bitmap.getHeight()/2;
				if(half_square_Size*2>width)
					half_square_Size=width/2;
				if(half_square_Size*2>height)
					half_square_Size=height/2;
			}
			canvas.drawRect(pointTc.x-half_square_Size, pointTc.y-half_square_Size
							, pointTc.x+half_square_Size, pointTc.y+half_square_Size
							, paint1);

			// Requests another draw, so the view redraws continuously and touch moves appear
			// without any other call.
			invalidate();
			
			
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean retval=true;
		// Only ACTION_MOVE moves the centre. Down, pointer-down and up return true so the gesture
		// keeps arriving, and other actions go to View.
		if(ev.getAction()!= MotionEvent.ACTION_DOWN && ev.getAction()!= MotionEvent.ACTION_POINTER_DOWN && ev.getAction()!= MotionEvent.ACTION_UP)
		{
				if(ev.getAction()==MotionEvent.ACTION_MOVE)
						{
							pointTc.x=(int)ev.getX();
							pointTc.y=(int)ev.getY();
						}
					else
						retval=super.onTouchEvent(ev);
				
		}
		
		return retval;
	}
	/**
	 * bitmapRecieved stays as before until the next draw fits the new bitmap and replaces it.
	 */
	public void setBitmap(Bitmap bmp)
	{
		bitmap=bmp;
		got_bitmap=bmp;
		donedisp=false;
	}
	private Bitmap getBitmapResource()
	{
		return (bitmap);
	}
	public Bitmap getBitmapShown(Bitmap given)
	{
		return(resize(given,dstRect.width(),dstRect.height()));
	}
	/**
	 * Needs a prior fitting draw so that targetWidth and targetHeight are set. The original is
	 * scaled to the fitted size so that view offsets match its pixels.
	 */
	public Bitmap getResultBitmap(Bitmap bitmapOrg,String crop)
	{

		int orgWidth = bitmapOrg.getWidth();
        int orgHeight = bitmapOrg.getHeight();
        int newWidth = targetWidth;
        int newHeight = targetHeight;
        Bitmap resizedBitmap=null,lastBitmap=null;

        // calculate the scale
        float scaleWidth = ((float) newWidth) / orgWidth;
        float scaleHeight = ((float) newHeight) / orgHeight;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0,
                          orgWidth, orgHeight, matrix, true);
		// Maps the view-space centre onto the resized bitmap through the image's bounds in the view,
		// multiplying before dividing to limit truncation. With a centre x of 540, bounds from 0 to
		// 1080 and a resized width of 1080, xx is 540-256=284.
		int xx=(pointTc.x-boundRect.left)*resizedBitmap.getWidth()/boundRect.width()-(half_square_Size);
		int yy=(pointTc.y-boundRect.top)*resizedBitmap.getHeight()/boundRect.height()-(half_square_Size);
		int widthim=half_square_Size*2;
		int heightim=half_square_Size*2;
		// Keeps the origin non-negative and trims the width and height so the region stays inside
		// the resized bitmap.
		if(xx<0)xx=0;if(yy<0)yy=0;if(widthim>(resizedBitmap.getWidth()-xx))widthim=resizedBitmap.getWidth()-xx;
		if(heightim>(resizedBitmap.getHeight()-yy))heightim=resizedBitmap.getHeight()-yy;
		// "yes" crops the square, "no" rescales to the target size, and any other value returns
		// the resized bitmap. A null crop throws here.
		if(crop.equals("yes"))
        	lastBitmap=Bitmap.createBitmap(resizedBitmap,xx,yy,widthim,heightim);
		else if(crop.equals("no"))
		{	
			lastBitmap=Bitmap.createScaledBitmap(resizedBitmap, targetWidth, targetHeight, true);
		}
		else lastBitmap=resizedBitmap;
		return lastBitmap;
	}
	/**
	 * Returns the image unchanged unless both limits are positive. Otherwise it is scaled to fit
	 * within them, keeping its aspect ratio.
	 */
	private static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) {
	    // Example: a 2000x1000 image with limits 1080x1920 gives ratioBitmap 2 and ratioMax
	    // 0.5625, so the else branch yields 1080x540.
	    if (maxHeight > 0 && maxWidth > 0 ) 
	    {
	    	int width = image.getWidth();
	    	int height = image.getHeight();
	    	float ratioBitmap = (float) width / (float) height;
	    	float ratioMax = (float) maxWidth / (float) maxHeight;

	    	int finalWidth = maxWidth;
	    	int finalHeight = maxHeight;
	    	if (ratioMax > ratioBitmap) 
	    	{
	    		finalWidth = (int) ((float)maxHeight * ratioBitmap);
	    	} else 
	    	{
	    		finalHeight = (int) ((float)maxWidth / ratioBitmap);
	    	}
	    		image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
	    }
	    return image;
	}
	
	/**
	 * true grows the half size by 4 without a limit here, though onDraw shrinks it later. false
	 * shrinks by 4 only while it is at least 200, so it stops between 196 and 199. The current
	 * half size is returned.
	 */
	public int setSizeSquare(boolean negPos)
	{	
		if(negPos)
				half_square_Size=half_square_Size+4;
		else if(half_square_Size<200)
			return half_square_Size;
		else half_square_Size=half_square_Size-4;
		return(half_square_Size);
	}

}
