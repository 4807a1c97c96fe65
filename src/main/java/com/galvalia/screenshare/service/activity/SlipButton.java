package com.galvalia.screenshare.service.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.galvalia.screenshare.ResHelper;

/**
 * The on/off switch of the settings screen: a track that shows the state (the service's slip on
 * and slip off images) with a knob on it, on the right when on and on the left when off (the
 * caller's images for the knob in each state). It flips on a click, telling its listener the new
 * state. setSwitchState sets the state without telling.
 */
public class SlipButton extends View implements View.OnClickListener
{
	public interface OnSwitchListener
	{
		void onSwitched(boolean isSwitchOn);
	}

	private final Drawable mTrackOn;
	private final Drawable mTrackOff;
	private Drawable mOnImage;
	private Drawable mOffImage;
	private boolean mSwitchOn = false;
	private OnSwitchListener mListener;

	public SlipButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mTrackOn = getResources().getDrawable(ResHelper.getDrawableServiceSlipOnIcon());
		mTrackOff = getResources().getDrawable(ResHelper.getDrawableServiceSlipOffIcon());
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
		Drawable track = mSwitchOn ? mTrackOn : mTrackOff;
		track.setBounds(0, 0, getWidth(), getHeight());
		track.draw(canvas);
		Drawable knob = mSwitchOn ? mOnImage : mOffImage;
		if (knob != null)
		{
			int left = mSwitchOn ? getWidth() / 2 : 0;
			knob.setBounds(left, 0, left + getWidth() / 2, getHeight());
			knob.draw(canvas);
		}
	}
}
