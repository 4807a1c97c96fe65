package com.nortetia.organizer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * One page: a ScaleImageView, or a message or progress bar when the file can't be opened; the tag
 * is the page index.
 */
public class ScaleImageViewLayout extends RelativeLayout{
	
	private ScaleImageView imageView;
	private ContentResolver resolver;
	public int position = 0;
	
	private int imageWidth,imageHeight;
	
	public static final String SCALE_IMAGE_VIEW_LAYOUT_TAG = "scale_image_view_layout_tag";
	
	public ScaleImageViewLayout(Context context) {
		super(context);
	}
	
	public ScaleImageViewLayout(Context context, String photoFileName, int index, boolean receivedPhotoFileFailed) {
		super(context);
		position = index ;
		setTag(index);
		imageView = new ScaleImageView(context);
		Bitmap bitmap;
		Uri uri = Uri.fromFile(new File(photoFileName));
		
		InputStream is = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		// First pass reads only the dimensions, which safeDecodeStream needs to pick a sample size
		// before allocating pixels.
		o.inJustDecodeBounds = true;
		resolver = context.getContentResolver();
		try {
			is = new BufferedInputStream(resolver.openInputStream(uri), 16384);
			BitmapFactory.decodeStream(is, null, o);
		} catch (FileNotFoundException e) {
			// The image view is never added on this path; what is shown depends on the sync mode
			// and on the client or host role.
			Log.w("ImageViewer", "File not found: " + photoFileName);
			if(SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE){
				if(!new File(photoFileName).exists()){
					TextView textView = new TextView(context);
					textView.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
					textView.setTextSize(24);
					textView.setText(R.string.file_not_exist);
					RelativeLayout.LayoutParams lp = new LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
					textView.setLayoutParams(lp);
					addView(textView);
				}
				return;
			}else if(SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE){
				if(GeneralUtil.isClient(context)){
					// A client that hasn't failed to receive the file shows progress, since the
					// file can still arrive.
					if(receivedPhotoFileFailed){
						TextView textView = new TextView(context);
						textView.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
						textView.setTextSize(24);
						textView.setText(R.string.file_cannot_downloaded);
						RelativeLayout.LayoutParams lp = new LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						textView.setLayoutParams(lp);
						addView(textView);
					}else{
						ProgressBar mProgress = new ProgressBar(context);
						RelativeLayout.LayoutParams lp = new LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						mProgress.setLayoutParams(lp);
						addView(mProgress);
					}
				}else{
					if(!new File(photoFileName).exists()){
						TextView textView = new TextView(context);
						textView.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
						textView.setTextSize(24);
						textView.setText(R.string.file_not_exist);
						RelativeLayout.LayoutParams lp = new LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
						textView.setLayoutParams(lp);
						addView(textView);
					}
				}
				return;
			}else if(SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE){
				TextView textView = new TextView(context);
				textView.setTextColor(getResources().getColor(android.R.color.tertiary_text_light));
				textView.setTextSize(24);
				textView.setText(R.string.file_cannot_downloaded);
				RelativeLayout.LayoutParams lp = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				textView.setLayoutParams(lp);
				addView(textView);
				return;
			}
			return;
		}
		imageWidth = o.outWidth;
		imageHeight = o.outHeight;
		
		try {
			// The bounds pass used up this stream; the full decode opens a new one.
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		try {
			bitmap = safeDecodeStream(uri);
			imageView.setImageBitmap(bitmap);
			addView(imageView);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		//图片居中-左右上下margin全相同
		int layoutWidth = r - l;
		int layoutHeight = b - t;
		float s = 0;
		// With no image read, both sizes are 0 and the ratios become NaN, so s stays 0 and the
		// rectangle has zero size; float division does not throw. Example: image 4000x3000 in
		// 1080x1920 is wider, so s = 0.27, giving 1080x810 with top 555.
		float imageR = (float)imageWidth / (float)imageHeight;
		float layoutR = (float)layoutWidth / (float)layoutHeight;
		if(imageR < layoutR){//以高为标准
			s = (float)layoutHeight / (float)imageHeight;
		}else if(imageR > layoutR){//以宽为标准
			s = (float)layoutWidth / (float)imageWidth;
		}
		
		int imageViewWidth = (int)((float)imageWidth * s);
		int imageViewHeight = (int)((float)imageHeight * s);
		int actualleft = (layoutWidth - imageViewWidth) / 2;
		int actualtop = (layoutHeight - imageViewHeight) / 2;
		int actualright = actualleft + imageViewWidth;
		int actualbottom = actualtop + imageViewHeight;
		imageView.setAdjustGeometry(actualleft, actualtop, actualright, actualbottom);
		imageView.setParentLayoutSize(layoutWidth, layoutHeight);
	}
	
	protected Bitmap safeDecodeStream(Uri uri) throws FileNotFoundException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inPreferredConfig = Bitmap.Config.ARGB_8888;
		int scale = 1;

		int width = imageWidth;
		int height = imageHeight;

		final long MAX_PIXELS_TO_ALLOCATE = (1024 * 1024) * 4;

		// Counts 4 bytes per ARGB_8888 pixel and halves both sides until below 16 MiB. For
		// 4000x3000, 48,000,000 is too large and 2000x1500 gives 12,000,000, so inSampleSize is 2.
		while ((width * height * 4) >= MAX_PIXELS_TO_ALLOCATE) {
			width /= 2;
			height /= 2;
			scale *= 2;
		}

		Log.v("Bitmap decode", String.format("Free memory size = %d, bitmap size = %d, inSampleSize = %d",
				MAX_PIXELS_TO_ALLOCATE, width * height * 4, scale));
		o.inSampleSize = scale;
		InputStream is = new BufferedInputStream(resolver.openInputStream(uri), 16384);
		return BitmapFactory.decodeStream(is, null, o);
	}
	
}
