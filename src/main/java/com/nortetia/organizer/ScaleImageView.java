/*
 * Implements an image view that the user drags with one finger and zooms with two, moving and
 * resizing itself through layout() inside a parent whose size is given by setParentLayoutSize.
 * setAdjustGeometry records the resting bounds, and every zoom-state test compares the current
 * size against them. centerPointer holds the view-local point shown at the parent's centre;
 * setScale scales it so zooming keeps that point in place, and drags shift it before the edges are
 * clamped. The static PhotoViewerActivity.isScaled flag is shared with the activity: setScale sets
 * it, restoring clears it, and it both enables dragging and stops the parent from intercepting
 * touches.
 */
package com.nortetia.organizer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.nortetia.screensharesuite.Log;

/**
 * 可双指缩放、单指拖动的ImageView
 */
@SuppressLint("FloatMath")
public class ScaleImageView extends ImageView{
	
	private static final String TAG = "ScaleImageView";
	public static final String SCALE_IMAGE_VIEW_TAG = "scale_image_view_tag";
	
	/**
	 * Assigned on each ACTION_DOWN from the raw x position.
	 */
	private int down_x;
	/**
	 * Raw screen coordinates of the last processed move. Raw values are used because view-relative
	 * ones would shift as the view itself is re-laid out during the drag.
	 */
	private int start_x,start_y,stop_x,stop_y;//开始和结束的坐标值
	//模式
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private static final int BIGGER = 3;  
	private static final int SMALLER = 4;
	public static final int ORIGINAL_SCALE = 5;
	private int mode = NONE;
	
	/**
	 * Fixed fraction applied per zoom step, so a 1000 px wide view becomes 1080 px on one spread
	 * step.
	 */
	private float scale = 0.08f;

	/**
	 * Resting bounds from setAdjustGeometry. Equal size means not zoomed, larger means zoomed,
	 * smaller means over-shrunk.
	 */
	private int actualLeft,actualTop,actualRight,actualBottom;
	private float beforeLenght,afterLenght;//两触点距离 
	private int layoutWidth,layoutHeight;
	
	/**
	 * View-local point that sits at the parent's centre, so left = layoutWidth/2 - x and top =
	 * layoutHeight/2 - y.
	 */
	private Point centerPointer = new Point();
	
	public ScaleImageView(Context context) {
		super(context);
		setTag(SCALE_IMAGE_VIEW_TAG);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any exception is logged and the event is still reported as consumed, so a failure does
		// not pass the gesture on to other views.
		try{
			return onTouchEventInternal(event);
		}catch(Exception e){
			Log.e(TAG, "onTouchEvent, Exception");
			e.printStackTrace(System.err);
			return true;
		}
	}
			
	private boolean onTouchEventInternal(MotionEvent event) {
		Log.d(TAG, "PhotoViewerActivity.isScaled = " + PhotoViewerActivity.isScaled);
		
		// While zoomed, ancestors may not intercept the gesture, so a drag moves the image instead
		// of being taken by the parent.
		if(PhotoViewerActivity.isScaled){
			getParent().requestDisallowInterceptTouchEvent(true);
		}else{
			getParent().requestDisallowInterceptTouchEvent(false);
		}
		
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mode = DRAG;
			stop_x = (int) event.getRawX();
			stop_y = (int) event.getRawY();
			start_x = (int) event.getRawX();
			start_y = (int) event.getRawY();
			down_x = start_x;
			// Records the starting finger distance only if the down event already reports two
			// pointers.
			if(event.getPointerCount() == 2){//双指触碰屏幕
				beforeLenght = spacing(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Dragging works only while the shared flag says the image is zoomed; at rest,
			// one-finger moves do nothing here.
			if(mode == DRAG && PhotoViewerActivity.isScaled){//拖动

				stop_x = (int) event.getRawX();
				stop_y = (int) event.getRawY();
				int dx = stop_x - start_x;
				int dy = stop_y - start_y;
				if(dx != 0 || dy != 0){
					// A view narrower than the parent only moves vertically. Example: layoutHeight
					// 800, height 1200, centre y 350 gives offsetMapLeft -50, so top would be 50;
					// the view is pinned at top 0 and centre y becomes 400.
					if(getWidth() < layoutWidth){//只移动上下
						centerPointer.offset(0, -dy);
						int offsetMapTop = centerPointer.x - layoutWidth / 2;
						int offsetMapLeft = centerPointer.y - layoutHeight / 2;
						if(-offsetMapLeft >= 0){//边界检测上
							layout(getLeft(), 0, getRight(), getHeight());
							centerPointer.set(getWidth() / 2, layoutHeight / 2);
						}else if(-offsetMapLeft + getHeight() <= layoutHeight){//检测下
							layout(getLeft(), layoutHeight - getHeight(), getRight(), layoutHeight);
							centerPointer.set(getWidth() / 2, getHeight() - layoutHeight / 2);
						}else{
							layout(getLeft(), -offsetMapLeft, getRight(), -offsetMapLeft + getHeight());
						}
					}else{
						if(getHeight() < layoutHeight){//只移动左右
							centerPointer.offset(-dx, 0);
							int offsetMapTop = centerPointer.x - layoutWidth / 2;
							int offsetMapLeft = centerPointer.y - layoutHeight / 2;
							if(-offsetMapTop >= 0){//边界检测左
								layout(0, getTop(), getWidth(), getBottom());
								centerPointer.set(layoutWidth / 2, getHeight() / 2);
							}else if(-offsetMapTop + getWidth() <= layoutWidth){//检测右
								layout(layoutWidth - getWidth(), getTop(), layoutWidth, getBottom());
								centerPointer.set(getWidth() - layoutWidth / 2, getHeight() / 2);
							}else{
								layout(-offsetMapTop, getTop(), -offsetMapTop + getWidth(), getBottom());
							}
						}else{//全移动
							centerPointer.offset(-dx, -dy);
							int offsetMapTop = centerPointer.x - layoutWidth / 2;
							int offsetMapLeft = centerPointer.y - layoutHeight / 2;
							if(!(-offsetMapTop > 0) && !(-offsetMapTop + getWidth() < layoutWidth) // right & left
									&& !(-offsetMapLeft > 0) && !(-offsetMapLeft + getHeight() < layoutHeight)){// up & down
								layout(-offsetMapTop, -offsetMapLeft, -offsetMapTop + getWidth(), -offsetMapLeft + getHeight());
							}else{
								// The vertical check below reads getLeft() after this horizontal
								// correction, so the two corrections combine.
								if(-offsetMapTop > 0){//边界检测左
									layout(0, getTop(), getWidth(), getBottom());
									centerPointer.set(layoutWidth / 2, Math.abs(getTop()) + layoutHeight / 2);
								}else if(-offsetMapTop + getWidth() < layoutWidth){//检测右
									layout(layoutWidth - getWidth(), getTop(), layoutWidth, getBottom());
									centerPointer.set(getWidth() - layoutWidth / 2, Math.abs(getTop()) + layoutHeight / 2);
								}
								if(-offsetMapLeft > 0){//边界检测上
									layout(getLeft(), 0, getRight(), getHeight());
									centerPointer.set(Math.abs(getLeft()) + layoutWidth / 2, layoutHeight / 2);
								}else if(-offsetMapLeft + getHeight() < layoutHeight){//检测下
									layout(getLeft(), layoutHeight - getHeight(), getRight(), layoutHeight);
									centerPointer.set(Math.abs(getLeft()) + layoutWidth / 2, getHeight() - layoutHeight / 2);
								}
							}
						}
					}
				}
				// Resets the reference even when nothing moved, so the next delta is measured from
				// this event.
				start_x = (int) event.getRawX();
				start_y = (int) event.getRawY();
			}
			
			
			if(mode == ZOOM){//缩放
				// Fingers closer than 10 px are ignored. The change must exceed 5 px, and only
				// then is beforeLenght moved, so small changes add up until one fixed-size step
				// fires.
				if (spacing(event) > 10f) {
					afterLenght = spacing(event);
					float gapLenght = afterLenght - beforeLenght;
					Log.i(TAG, "gapLenght = " + gapLenght);
					if (gapLenght != 0 && Math.abs(gapLenght) > 5f) {
						if(gapLenght > 0){//放大
							setScale(scale, BIGGER);
						}else{
							// Shrinking happens only while wider than the resting width; ACTION_UP
							// restores the view if it still ends up smaller.
							if(getWidth() > actualRight - actualLeft){
								setScale(scale, SMALLER);
							}
						}
						beforeLenght = afterLenght;
					}
				}	
			}
			
			break;
		case MotionEvent.ACTION_UP:	
			// At resting size, the view snaps back to its resting bounds and the zoom flag is
			// cleared.
			if(getWidth() == actualRight - actualLeft && getHeight() == actualBottom - actualTop){//缩小状态-拖动结束
				Log.i(TAG, "up: drag...");
				layout(actualLeft, actualTop, actualRight, actualBottom);
				centerPointer.set(getWidth() / 2, getHeight() / 2);
				PhotoViewerActivity.isScaled = false;
			}else if(getWidth() > actualRight - actualLeft && getHeight() > actualBottom - actualTop){//放大状态-拖动结束
				Log.i(TAG, "up: zoom up");	
				int dx = getLeft() - 0;
				int dy = getTop() - 0;
				// Closes a gap below or above the enlarged view by pinning the matching edge to
				// the parent.
				if(dy < 0 && (dy + getHeight()) < layoutHeight){//现在状态下方有空白
					layout(getLeft(), layoutHeight - getHeight(), getRight(), layoutHeight);
					centerPointer.set(Math.abs(dx) + layoutWidth / 2, getHeight() - layoutHeight / 2);
				}else if(dy > 0 && (dy + getHeight()) > layoutHeight){//现在状态上方有空白
					layout(getLeft(), 0, getRight(), getHeight());
					centerPointer.set(Math.abs(dx) + layoutWidth / 2, layoutHeight / 2);
				}
				
				if(getWidth() > layoutWidth){
					if(dx < 0 && (dx + getWidth()) < layoutWidth){//现在状态右方有空白
						// If more than half the parent width is blank, only a log line is written
						// and the view is left where it is.
						if((dx + getWidth()) < layoutWidth / 2){
							Log.i(TAG, "change page!");
						}else{
							layout(layoutWidth - getWidth(), getTop(), layoutWidth, getBottom());
							centerPointer.set(getWidth() - layoutWidth / 2, Math.abs(getTop()) + layoutHeight / 2);
						}
					}else if(dx > 0 && (dx + getWidth()) > layoutWidth){//现在状态左方有空白
						if(dx > layoutWidth / 2){
							Log.i(TAG, "change page!");
						}else{
							layout(0, getTop(), getWidth(), getBottom());
							centerPointer.set(layoutWidth / 2, Math.abs(getTop()) + layoutHeight / 2);
						}
					}
				}else{
					// A view no wider than the parent is centred horizontally; its centre x is
					// then width/2.
					layout((layoutWidth - getWidth()) / 2, getTop(), (layoutWidth - getWidth()) / 2 + getWidth(), getBottom());
					centerPointer.set(getWidth() / 2, centerPointer.y);
				}
			}else{
				//小于原始大小-还原
				Log.i(TAG, "up: zoom down");
				// Bigger on one axis but not the other, or smaller than at rest, restores the
				// resting frame.
				setFrame(actualLeft, actualTop, actualRight, actualBottom);
				centerPointer.set(getWidth() / 2, getHeight() / 2);
				PhotoViewerActivity.isScaled = false;
			}
			
			mode = NONE;
			break;
		case MotionEvent.ACTION_CANCEL:
			Log.i(TAG, "action cancel...");
			// Cancel restores position only when not enlarged; an enlarged view keeps its place.
			if(getWidth() <= actualRight - actualLeft && getHeight() <= actualBottom - actualTop){//没有放大-还原位置
				layout(actualLeft, actualTop, actualRight, actualBottom);
				centerPointer.set(getWidth() / 2, getHeight() / 2);
				PhotoViewerActivity.isScaled = false;
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			Log.i(TAG, "pointer up:");
			// Lifting one of two fingers ends the gesture: mode NONE means the remaining finger
			// won't drag until a new ACTION_DOWN. Unlike cancel, the zoom flag is left unchanged.
			if(getWidth() <= actualRight - actualLeft && getHeight() <= actualBottom - actualTop){//没有放大-还原位置
				layout(actualLeft, actualTop, actualRight, actualBottom);
				centerPointer.set(getWidth() / 2, getHeight() / 2);
			}
			
			mode = NONE;
			break;
		//已有手指按下时，另一根手指按下出现这个事件
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger switches to zoom only if the fingers are more than 10 px apart.
			if(spacing(event) > 10f){
				mode = ZOOM;
				beforeLenght = spacing(event);
			}
			break;
		}
		return true;
	}
	
	/** 计算两个手指间的距离 */
	private float spacing(MotionEvent event) {  
		float f;
		// Uses pointer indices 0 and 1. If the call throws, 1 is returned, which stays under the
		// 10 px thresholds, so no zoom starts.
		try{
			float x = event.getX(0) - event.getX(1);  
			float y = event.getY(0) - event.getY(1);  
			f = (float) Math.sqrt(x * x + y * y);
		}catch(Exception e){
			e.printStackTrace(System.err);
			f = 1;
		}
		return f ;  
	}
	
	/**
	 * 手指缩放图片
	 * @param scale：图片缩放的比例
	 * @param flag：判断图片是放大还是缩小，BIGGER表示放大，SMALLER表示缩小，其他值表示还原
	 */
	public void setScale(float scale, int flag) {
		int width, height;
		PhotoViewerActivity.isScaled = true;
		// Scales the centre point along with the size so the same image point stays at the
		// parent's centre. Example: centre (500,300) with scale 0.08 becomes (540,324); a 1000 px
		// parent then gets left = 500 - 540 = -40.
		int offsetMapTop = centerPointer.x;
		int offsetMapLeft = centerPointer.y;
		if(flag == BIGGER){
			//放大
			centerPointer.set((int) (offsetMapTop * (1 + scale)), (int) (offsetMapLeft * (1 + scale)));
			width = (int) (getWidth() * (1 + scale));
			height = (int) (getHeight() * (1 + scale));
		}else if(flag == SMALLER){
			//缩小
			centerPointer.set((int) (offsetMapTop * (1 - scale)), (int) (offsetMapLeft * (1 - scale)));
			width = (int) (getWidth() * (1 - scale));
			height = (int) (getHeight() * (1 - scale));
		}else{
			//还原大小
			layout(actualLeft, actualTop, actualRight, actualBottom);
			centerPointer.set(getWidth() / 2, getHeight() / 2);
			PhotoViewerActivity.isScaled = false;
			width = getWidth();
			height = getHeight();
		}

		offsetMapTop = centerPointer.x - layoutWidth / 2;
		offsetMapLeft = centerPointer.y - layoutHeight / 2;

		layout(-offsetMapTop, -offsetMapLeft, -offsetMapTop + width, -offsetMapLeft + height);
	}
	
	/**
	 * Must be called before touch handling, because it records the bounds every zoom-state test
	 * uses and centres the reference point.
	 */
	public void setAdjustGeometry(int left, int top, int right, int bottom){
		layout(left, top, right, bottom);
		centerPointer.set(getWidth() / 2, getHeight() / 2);
		actualLeft = left;
		actualTop = top; 
		actualRight = right; 
		actualBottom = bottom;
	}
	
	/**
	 * Sets the parent size used by every clamp and centring step.
	 */
	public void setParentLayoutSize(int width, int height){
		layoutWidth = width;
		layoutHeight = height;
	}

}
