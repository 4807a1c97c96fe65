/*
 * Handles the MediaPlayer, SurfaceHolder and audio-focus callbacks of a video player and turns
 * them into state changes and Message notifications on a shared VideoPlayerModel. Each callback
 * builds a Message with its own numeric code, carries sizes, duration or buffering percent in
 * arg1/arg2 or in a Bundle from MediaParamsEntity.buildIntData, and passes it to mModel.notify.
 * onError sets the model to ERROR, and onCompletion reads that state so an errored playback does
 * not also report completion. The helper keeps its own surface flag and last buffering percent,
 * and resetHelper clears the percent so buffering is reported again.
 */
package com.spring.remotecontrolmediaplayer.player.video;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.SurfaceHolder;

import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

public class VideoPlayerHelper implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback,
		MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		AudioManager.OnAudioFocusChangeListener {

	/**
	 * The model holds the playback state and receives every Message built here; sizes and duration
	 * are read from it through getWidth, getHeight and getDuration.
	 */
	private VideoPlayerModel mModel;
	/**
	 * Last percent passed on to the model; starts at 0, and once it reaches 100 onBufferingUpdate
	 * drops all later updates until resetHelper runs.
	 */
	private int mBufferingPercent = 0;
	/**
	 * True from surfaceCreated until surfaceDestroyed; read through isSurfaceResdy.
	 */
	boolean mSurfaceReady = false;
	boolean mFocusChanged = false;

	public VideoPlayerHelper(VideoPlayerModel model) {
		mModel = model;
	}

	public boolean isSurfaceResdy() {
		return mSurfaceReady;
	}

	public void resetHelper() {
		// Without this, a helper that once saw 100 percent would ignore every buffering update for
		// the next media.
		mBufferingPercent = 0;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Focus changes are only logged; no state or notification follows.
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "focusChange:" + focusChange);
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "what:" + what);
		}

		// Both lookups below only build text for the debug log; neither the model nor the player
		// sees it.
		String info = "";
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			info = "MEDIA_INFO_BAD_INTERLEAVING Bad interleaving means that a media has been improperly interleaved or not interleaved at all, e.g has all the video samples first then all the audio ones. Video is playing but a lot of disk seeks may be happening.";
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			info = "MEDIA_INFO_BUFFERING_END MediaPlayer is resuming playback after filling buffers.";
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			info = "MEDIA_INFO_BUFFERING_START MediaPlayer is temporarily pausing playback internally in order to buffer more data.";
			break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			info = "MEDIA_INFO_METADATA_UPDATE A new set of metadata is available.";
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			info = "MEDIA_INFO_NOT_SEEKABLE The media cannot be seeked (e.g live stream)";
			break;
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			info = "MEDIA_INFO_UNKNOWN Unspecified media player info.";
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			info = "MEDIA_INFO_VIDEO_RENDERING_START The player just pushed the very first video frame for rendering.";
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			info = "MEDIA_INFO_VIDEO_TRACK_LAGGING The video is too complex for the decoder: it can't decode frames fast enough. Possibly only the audio plays fine at this stage.";
			break;
		default:
			// Unlisted codes are shown in hex, so a what of 999 gives "default what = 3e7".
			info = "default what = " + Integer.toHexString(what);
			break;
		}

		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "info:" + info);
		}

		String exStr = "";
		switch (extra) {
		case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
			exStr = "MEDIA_INFO_BAD_INTERLEAVING Bad interleaving means that a media has been improperly interleaved or not interleaved at all, e.g has all the video samples first then all the audio ones. Video is playing but a lot of disk seeks may be happening.";
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			exStr = "MEDIA_INFO_BUFFERING_END MediaPlayer is resuming playback after filling buffers.";
			break;
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			exStr = "MEDIA_INFO_BUFFERING_START MediaPlayer is temporarily pausing playback internally in order to buffer more data.";
			break;
		case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
			exStr = "MEDIA_INFO_METADATA_UPDATE A new set of metadata is available.";
			break;
		case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
			exStr = "MEDIA_INFO_NOT_SEEKABLE The media cannot be seeked (e.g live stream)";
			break;
		case MediaPlayer.MEDIA_INFO_UNKNOWN:
			exStr = "MEDIA_INFO_UNKNOWN Unspecified media player info.";
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			exStr = "MEDIA_INFO_VIDEO_RENDERING_START The player just pushed the very first video frame for rendering.";
			break;
		case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
			exStr = "MEDIA_INFO_VIDEO_TRACK_LAGGING The video is too complex for the decoder: it can't decode frames fast enough. Possibly only the audio plays fine at this stage.";
			break;
		default:
			exStr = "default extra = " + Integer.toHexString(extra);
			break;
		}

		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "extra:" + exStr);
		}

		// false tells MediaPlayer the info was not handled by this listener.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {

		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "what:" + what);
		}

		String errorinfo = "";
		// Taken from what alone, so the follow-up message below is sent only when the primary code
		// is a server death, whatever extra holds.
		boolean serverdied = what == MediaPlayer.MEDIA_ERROR_SERVER_DIED;

		// The what text and the extra text are appended with no separator, so what
		// MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO gives "MEDIA_ERROR_UNKNOWN Unspecified
		// media player error.MEDIA_ERROR_IO File or network related operation errors."
		switch (what) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			errorinfo += "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK"
					+ " The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g moov atom) is not at the start of the file.";
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			errorinfo += "MEDIA_ERROR_SERVER_DIED"
					+ " Media server died. In this case, the application must release the MediaPlayer object and instantiate a new one.";
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			errorinfo += "MEDIA_ERROR_TIMED_OUT"
					+ " Some operation takes too long to complete, usually more than 3-5 seconds";
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			errorinfo += "MEDIA_ERROR_UNKNOWN"
					+ " Unspecified media player error.";
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			errorinfo += "MEDIA_ERROR_UNSUPPORTED"
					+ " Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.";
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			errorinfo += "MEDIA_ERROR_MALFORMED"
					+ " Bitstream is not conforming to the related coding standard or file spec.";
			break;
		case MediaPlayer.MEDIA_ERROR_IO:
			errorinfo += "MEDIA_ERROR_IO"
					+ " File or network related operation errors.";
			break;
		default:
			errorinfo += "what:" + Integer.toHexString(what);
			break;
		}

		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
			errorinfo += "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK"
					+ " The video is streamed and its container is not valid for progressive playback i.e the video's index (e.g moov atom) is not at the start of the file.";
			break;
		case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
			errorinfo += "MEDIA_ERROR_SERVER_DIED"
					+ " Media server died. In this case, the application must release the MediaPlayer object and instantiate a new one.";
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			errorinfo += "MEDIA_ERROR_TIMED_OUT"
					+ " Some operation takes too long to complete, usually more than 3-5 seconds";
			break;
		case MediaPlayer.MEDIA_ERROR_UNKNOWN:
			errorinfo += "MEDIA_ERROR_UNKNOWN"
					+ " Unspecified media player error.";
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			errorinfo += "MEDIA_ERROR_UNSUPPORTED"
					+ " Bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature.";
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			errorinfo += "MEDIA_ERROR_MALFORMED"
					+ " Bitstream is not conforming to the related coding standard or file spec.";
			break;
		case MediaPlayer.MEDIA_ERROR_IO:
			errorinfo += "MEDIA_ERROR_IO"
					+ " File or network related operation errors.";
			break;
		default:
			// Negative codes print as their two's-complement bits, so an extra of -1 appends
			// "extra code:ffffffff".
			errorinfo += "extra code:" + Integer.toHexString(extra);
			break;
		}

		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "errorinfo:" + errorinfo);
		}

		// ERROR is set before the model is told, so anything reacting to onError, and a later
		// onCompletion, already sees the error state.
		mModel.setState(STATE.ERROR);
		mModel.onError(errorinfo, extra);

		// A server death gets an extra notification after the general error report.
		if (serverdied) {
			Message msg = Message.obtain();
			msg.what = 3112;
			mModel.notify(msg, 0);
		}

		// true marks the error as handled, which keeps MediaPlayer from calling the completion
		// listener for it.
		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "");
		}

		// The new surface size travels in arg1 and arg2 rather than a Bundle.
		Message msg = Message.obtain();
		msg.what = 3117;
		msg.arg1 = width;
		msg.arg2 = height;
		mModel.notify(msg, 0);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "");
		}

		// The flag is set before the message is sent, so isSurfaceResdy is already true when the
		// model is notified.
		mSurfaceReady = true;
		Message msg = Message.obtain();
		msg.what = 3111;
		mModel.notify(msg, 0);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first, so the helper reports no ready surface from the moment destruction
		// begins.
		mSurfaceReady = false;
		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "");
		}

		Message msg = Message.obtain();
		msg.what = 3118;
		mModel.notify(msg, 0);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "");
		}

		// The callback's width and height are not used; the bundle carries the model's values
		// under the same keys onPrepared uses.
		Bundle bundle = new Bundle();
		// buildIntData returns the bundle to keep using, so each call's result is reassigned.
		bundle = MediaParamsEntity.buildIntData(bundle,
				"PARAMS_KEY_VIDEO_WIDTH", mModel.getWidth());
		bundle = MediaParamsEntity.buildIntData(bundle,
				"PARAMS_KEY_VIDEO_HEIGHT", mModel.getHeight());
		bundle = MediaParamsEntity.buildIntData(bundle,
				"PARAMS_KEY_DURATION", mModel.getDuration());

		Message msg = Message.obtain();
		msg.what = 3116;
		msg.setData(bundle);
		mModel.notify(msg, 0);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "");
		}

		// PREPARED is set before the notification, so the receiver can act on a prepared player at
		// once, and before the duration is read, which is 0 until then.
		mModel.setState(STATE.PREPARED);

		Bundle bundle = new Bundle();
		bundle = MediaParamsEntity.buildIntData(bundle,
				"PARAMS_KEY_VIDEO_WIDTH", mModel.getWidth());
		bundle = MediaParamsEntity.buildIntData(bundle,
				"PARAMS_KEY_VIDEO_HEIGHT", mModel.getHeight());
		bundle = MediaParamsEntity.buildIntData(bundle,
				"PARAMS_KEY_DURATION", mModel.getDuration());

		Message msg = Message.obtain();
		msg.what = 3106;
		msg.setData(bundle);
		mModel.notify(msg, 0);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		if (ExConstants.DEBUG) {
			debugInfo.loge(new Exception(), "");
		}

		// getState returns an int, so it is compared with the enum's ordinal; a playback already
		// in ERROR keeps that state and sends no completion message.
		if (mModel.getState() != STATE.ERROR.ordinal()) {
			mModel.setState(STATE.COMPLETED);

			Message msg = Message.obtain();
			msg.what = 3121;
			mModel.notify(msg, 0);
		}

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {

		// ignore updates once fully buffered or when the percentage is unchanged
		if (mBufferingPercent == 100 || percent == mBufferingPercent)
			return;

		// The model's saved copy is updated before the log and the notification.
		mModel.mSaveInfo.bufferingPercent = percent;

		if (ExConstants.DEBUG) {
			debugInfo.logi(new Exception(), "percent:" + percent);
		}

		// Stored only after the early return, so for updates 40, 40, 75, 100, 100 the model is
		// notified for 40, 75 and 100 only; a first update of 0 is also skipped because it equals
		// the starting value.
		mBufferingPercent = percent;

		android.os.Message msg = android.os.Message.obtain();
		msg.what = 3108;
		// The percent goes into a fresh Bundle under PARAMS_KEY_BUFFERING_PERCENT, so each message
		// carries only this one value.
		Bundle bundle = MediaParamsEntity.buildIntData(new Bundle(),
				"PARAMS_KEY_BUFFERING_PERCENT", percent);
		msg.setData(bundle);
		mModel.notify(msg, 0);

	}

}
