package com.galvalia.screenshare.service.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The on/off switch of the settings screen: shows one image for on and one for off, and flips
 * on a click, telling its listener the new state. setSwitchState sets the state without telling.
 */
public class SlipButton extends View implements View.OnClickListener
{
	public interface OnSwitchListener
	{
		void onSwitched(boolean isSwitchOn);
	}

	private Drawable mOnImage;
	private Drawable mOffImage;
	private boolean mSwitchOn = false;
	private OnSwitchListener mListener;

	public SlipButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setImageResource(int onResId, int offResId)
	{
		mOnImage = getResources().getDrawable(onResId);
		mOffImage = getResources().getDrawable(offResId);
		invalidate();
	}

	public void setSwitchState(boolean switchOn)
	{
		mSwitchOn = switchOn;
		invalidate();
	}

	public void setOnSwitchListener(OnSwitchListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onClick(View v)
	{
		setSwitchState(!mSwitchOn);
		if (mListener != null)
		{
			mListener.onSwitched(mSwitchOn);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Drawable image = mSwitchOn ? mOnImage : mOffImage;
		if (image != null)
		{
			image.setBounds(0, 0, getWidth(), getHeight());
			image.setAlpha(mSwitchOn ? 255 : 96);
			image.draw(canvas);
		}
	}
}
