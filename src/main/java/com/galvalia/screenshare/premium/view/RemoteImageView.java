/*
 * A view that draws a bitmap, centred and unscaled, or a placeholder icon when no such bitmap has
 * been set. The placeholder is rasterised from a drawable resource in every constructor. Touches
 * are mapped back into the coordinate space of the source image, using the same fit-inside scale
 * and offsets, then turned into a string by ApplicationUtils.parseMotionEvent and sent through the
 * application's screen-share service. setRemoteImageBitmap must supply the source's true size
 * before touches are forwarded. destroyRcImage drops the image so drawing falls back to the
 * placeholder.
 */
package com.galvalia.screenshare.premium.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.galvalia.screenshare.premium.activity.BrowserApplication;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.suite.browser.R;

import java.io.FileOutputStream;
import java.io.InputStream;

public class RemoteImageView extends View {
	private static final boolean DEBUG = true;
	private static final String TAG="RemoteImageView";
	private Bitmap mWebViewDrawableImage;
	private Bitmap mDefaultImageBitmap;
	private int mSrcWidth;
	private int mSrcHeight;
	
	public RemoteImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Instance fields are still null while a constructor runs, so this check always passes and
		// the icon is always rasterised.
		Bitmap rcImage = mDefaultImageBitmap;
		try {
			if (rcImage == null) {
				Drawable d = getContext().getResources().getDrawable(R.drawable.browser_remote_control_web_icon);
				// An opaque icon gets RGB_565 at 2 bytes per pixel; anything with transparency
				// needs ARGB_8888 at 4 bytes to keep its alpha.
				mDefaultImageBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(mDefaultImageBitmap);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				d.draw(canvas);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Bitmap rcImage = mDefaultImageBitmap;
		try {
			if (rcImage == null) {
				Drawable d = getContext().getResources().getDrawable(R.drawable.browser_remote_control_web_icon);
				mDefaultImageBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(mDefaultImageBitmap);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				d.draw(canvas);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	public RemoteImageView(Context context) {
		super(context);
		Bitmap rcImage = mDefaultImageBitmap;
		try {
			if (rcImage == null) {
				Drawable d = getContext().getResources().getDrawable(R.drawable.browser_remote_control_web_icon);
				mDefaultImageBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), d.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(mDefaultImageBitmap);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
				d.draw(canvas);
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the asset of the same name into app-private storage in 1 KB chunks. It returns true
	 * only if the whole copy and both closes finish; any exception is printed and it returns
	 * false.
	 */
	private boolean copyFile(Context context, String filename) {
		boolean status=false;
		try {
		AssetManager assetManager = context.getAssets();
		FileOutputStream out = null;
		out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		InputStream in = assetManager.open(filename);

		int len = 0;
		byte[] buf = new byte[1024];
		while ((len = in.read(buf)) > 0) {
		  out.write(buf, 0, len);
		}
		out.close();
		in.close();
		status = true;
		} catch (Exception e) {
			System.out.println("Exception in copyFile:: "+ e.getMessage());
		}
		System.out.println("copyFile Status:: "+ status);
		return status;
	}
	
	protected void onDraw (Canvas canvas) {
		if (mWebViewDrawableImage != null) {
			// A set but recycled image draws nothing at all, not the placeholder.
			if (!mWebViewDrawableImage.isRecycled()){
				canvas.save();
				// Centring uses integer division, e.g. a 1080-wide view and a 720-wide bitmap give
				// x = 180. A bitmap larger than the view gets a negative offset and is cropped
				// equally on both sides.
				canvas.drawBitmap(mWebViewDrawableImage, (getWidth()-mWebViewDrawableImage.getWidth())/2, (getHeight()-mWebViewDrawableImage.getHeight())/2, null);
				canvas.restore();
			}
		} else if (mDefaultImageBitmap != null){
			canvas.save();
			canvas.drawBitmap(mDefaultImageBitmap, (getWidth()-mDefaultImageBitmap.getWidth())/2, (getHeight()-mDefaultImageBitmap.getHeight())/2, null);
			canvas.restore();
		}
	}
	
	public void destroyRcImage(){
		if (mWebViewDrawableImage != null) {
			ApplicationUtils.releaseBitmap(mWebViewDrawableImage);
			mWebViewDrawableImage = null;
		}
	}
	
	public void setRemoteImageBitmap(Bitmap bmp, int trueWidth, int trueHeight){
		// The old bitmap is released only when it differs, so passing the current bitmap again
		// does not release the one being kept.
		if (mWebViewDrawableImage != null && mWebViewDrawableImage != bmp) {
			ApplicationUtils.releaseBitmap(mWebViewDrawableImage);
		}
		if (DEBUG) Log.d(TAG, "setRemoteImageBitmap : w = "+trueWidth+", h = "+trueHeight);
		mWebViewDrawableImage = bmp;
		mSrcWidth = trueWidth;
		mSrcHeight = trueHeight;
	}
	
	/**
	 * The mapping uses mSrcWidth/mSrcHeight, not the bitmap's own size. Every event is consumed,
	 * even when no image is set.
	 */
	public boolean onTouchEvent (MotionEvent event){
		if (mWebViewDrawableImage != null) {
			float wr = (float)super.getWidth()/mSrcWidth;
			float hr = (float)super.getHeight()/mSrcHeight;
			// Taking the smaller ratio fits the source inside the view. For a 1080x1080 view and a
			// 720x1280 source, wr = 1.5 and hr = 0.84375, so the scale is 0.84375.
			float scale_rate = Math.min(wr, hr);
			
			// The cast applies before the halving. Continuing the example, (int)(1080 - 607.5) =
			// 472, then 472/2 = 236, so tx = 236 and ty = 0.
			int tx = (int) (super.getWidth()-mSrcWidth*scale_rate)/2;
			int ty = (int) (super.getHeight()-mSrcHeight*scale_rate)/2;
			
			String data = ApplicationUtils.parseMotionEvent(event, tx, ty, scale_rate);
			// A null result means nothing is sent. Otherwise the string goes out as
			// default-charset bytes with the fixed id -566.
			if (data != null)
			BrowserApplication.instance.mScreenShareService.sendCustomerData(-566, data.toString().getBytes());
		}
		return true;
	}
}
