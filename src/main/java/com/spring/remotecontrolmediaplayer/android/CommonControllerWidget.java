/*
 * Builds a media control panel from one of four layouts picked by mType, wires its buttons and
 * seek bars to a MediaPlayerControl callback, and attaches itself to an anchor ViewGroup when
 * shown. Player state flows into the views through setProgress and refreshUI, and user input flows
 * back through the click and seek listeners and dispatchKeyEvent. A Handler drives timing:
 * SHOW_PROGRESS refreshes about once per second while playing, FADE_OUT hides the VIDEO_PLAYER
 * type after a timeout, and HIDE_VOLUMEPANE closes the volume bar for the controller types. Call
 * setAnchorView, which inflates and wires the views, and setMediaPlayer before show or refreshUI,
 * because the listeners and refresh paths call the player directly.
 */
package com.spring.remotecontrolmediaplayer.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.spring.remotecontrolmediaplayer.R;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

import java.util.Formatter;
import java.util.Locale;

/**
 * A view containing controls for a media player, such as "Play/Pause",
 * "Rewind", "Fast Forward", "Next", "Previous", volume and info buttons and a
 * progress slider. It keeps the controls in sync with the state of the
 * MediaPlayerControl. The layout used depends on the ControllerWidgetType.
 */
@SuppressLint("WrongViewCast")
public class CommonControllerWidget extends FrameLayout {
    /**
     * CommonControllerWidgetのタイプ
     */
    public enum ControllerWidgetType {
        /**
         * CONTROLLER types and PLAYER types differ in four ways: the layout inflated in
         * makeControllerView, the placement in show, the drawable set in updatePausePlay, and
         * which handler messages take effect (HIDE_VOLUMEPANE for controllers, FADE_OUT and
         * SHOW_PROGRESS for players).
         */
        VIDEO_CONTROLLER, AUDIO_CONTROLLER, VIDEO_PLAYER, AUDIO_PLAYER
    }

    /**
     * CommonControllerWidgetタイプ
     */
    ControllerWidgetType mType = ControllerWidgetType.VIDEO_PLAYER;
    /** ウィジェット呼び出し元コンテキスト */
    private Context mContext;
    /** ボタン押下判断用 */
    private boolean mClicking = false;
    /** ボリュームテーブル */
    private ProgressBar mVolumeBar;
    /** ウィジェットVIEW */
    private View mRoot = null;

    /** ボリュームテーブル非表示メッセージ */
    private static final int HIDE_VOLUMEPANE = 3;

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param attrs
     *            ウィジットリソース
     */
    public CommonControllerWidget(Context context, AttributeSet attrs) {
        // XML-inflation constructor. It keeps the default VIDEO_PLAYER type. The controls are
        // built later by setAnchorView, not from the XML children.
        super(context, attrs);
        // With mRoot null, onFinishInflate skips wiring because no control layout exists yet.
        mRoot = null;
        mContext = context;
    }

    /**
     * Call this only when using the view from an XML layout resource.
     * 
     * @param context
     *            The context.
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     * @param defStyle
     *            An attribute in the current theme that contains a reference to a style resource
     *            that supplies default values for the view. Can be 0 to not look for defaults.
     */
    public CommonControllerWidget(Context context, AttributeSet attrs, int defStyle) {
        // Keeps the default VIDEO_PLAYER type. mRoot stays at its field default, null.
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     * @param type
     *            ウィジェットのタイプ
     */
    public CommonControllerWidget(Context context, ControllerWidgetType type) {
        // Programmatic constructor. The type chosen here drives every later layout and behaviour
        // decision, but no views exist until setAnchorView.
        super(context);
        mContext = context;
        mType = type;
    }

    /**
     * コンストラクタ
     * 
     * @param context
     *            コンテキスト
     */
    public CommonControllerWidget(Context context) {
        // Uses the VIDEO_PLAYER type, the only type that auto-hides and detaches in hide.
        this(context, ControllerWidgetType.VIDEO_PLAYER);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onFinishInflate()
     */
    @Override
    public void onFinishInflate() {
        // Wires controls only when a layout root has already been built. Views declared as XML
        // children of this widget are not searched here.
        if (null != mRoot) {
            initControllerView(mRoot);
        }
    }

    /**
     * The MediaPlayerControl
     */
    private MediaPlayerControl mPlayer;

    /**
     * MediaPlayerControl with sound controls interface class
     */
    public interface MediaPlayerControl {
        /**
         * 再生開始
         */
        void i_start();

        /**
         * 再生停止
         */
        void i_pause();

        /**
         * 再生時間取得(ms)
         * 
         * @return 再生時間
         */
        int i_getDuration();

        /**
         * 現在再生時間取得(ms)
         * 
         * @return returns the current position
         */
        int i_getCurrentPosition();

        /**
         * 再生位置変更
         * 
         * @param pos
         *            変更先再生位置
         */
        void i_seekTo(int pos);

        /**
         * 再生判断
         * 
         * @return true : 再生中 false: 非再生中
         */
        boolean i_isPlaying();

        /**
         * バッファ率
         * 
         * @return バッファ率
         */
        int i_getBufferPercentage();

        /**
         * 戻る可能か判断
         * 
         * @return true: 可 false:不可
         */
        boolean i_canSeekBackward();

        /**
         * 先送りの可否判断
         * 
         * @return true: 可 false:不可
         */
        boolean i_canSeekForward();

        /**
         * ポーズ機能の可否判断
         * 
         * @return true: 可 false:不可
         */
        boolean i_canPause();

        /**
         * 巻き戻し
         */
        void i_rewind();

        /**
         * 早送り
         */
        void i_fastforward();

        /**
         * Volume調整
         * 
         * @param vol
         *            Volume値
         */
        void i_volumeSeekTo(int vol);

        /**
         * VolumePaneStatus を変更
         * 
         * @param vol
         *            VolumePane の表示変更 true: 表示 false: 非表 示
         */
        void i_VolumePaneState(boolean vol);

        /**
         * 音量取得
         * 
         * @return 音量
         */
        int i_getVolumePercent();

        /**
         * Next Track へ
         */
        void i_next();

        /**
         * Prev Tracksへ
         */
        void i_previous();

        /**
         * RCを呼び出す
         */
        void i_callRC();

        /**
         * Next Track可能か判断
         * 
         * @return true: 可 false: 不可
         */
        boolean i_canNext();

        /**
         * Prev Track可能か判断
         * 
         * @return true: 可 false: 不可
         */
        boolean i_canPrev();

        /**
         * コンテントのサムネイル取得
         * 
         * @return サムネイル Bitmap情報
         */
        Bitmap i_getThumbnail();

        /**
         * コンテントのタイトル取得
         * 
         * @return コンテントタイトル
         */
        String i_getMediaTitle();

        /**
         * コンテントのデータサイズ取得
         * 
         * @return データサイズ
         */
        String i_getMediaSize();

        /**
         * コンテントのデータフォーマット取得
         * 
         * @return データフォーマット
         */
        String i_getMediaFormat();

        /**
         * アルバム名取得
         * 
         * @return アルバム名
         */
        String i_getAlbumName();

        /**
         * アーチスト名取得
         * 
         * @return アーチスト名
         */
        String i_getArtistName();

        /**
         * コンテントの画像幅取得
         * 
         * @return コンテントの画像幅
         */
        String i_getMediaWidth();

        /**
         * コンテントの画像高さ取得
         * 
         * @return コンテントの画像高さ
         */
        String i_getMediaHeight();

        /**
         * ウィジェットのタイプ取得
         * 
         * @return ウィジェットのタイプ
         */
        ControllerWidgetType i_getType();

    }

    /**
     * MediaPlayerControlを設定
     * 
     * @param player
     *            player The MediaPlayerControl (in general the object extending
     *            MediaPlayer
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        // Stores the player and syncs the play/pause icon. Before setAnchorView has built the
        // views, updatePausePlay returns at once, so only the reference is kept.
        mPlayer = player;
        if (mPlayer != null) {
            updatePausePlay();
        }
    }

    /**
     * Toggles playback through doPauseResume, flags the click, and restarts the display timeout
     * (5000 ms, which auto-hides only the VIDEO_PLAYER type).
     */
    private View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (ExConstants.DEBUG) {
                debugInfo.loge(new Exception(), "");
            }
            mClicking = true;
            doPauseResume();
            show(sDefaultTimeout);
        }
    };

    /**
     * Set the view that acts as the anchor for the control view and rebuild
     * the controller view.
     * 
     * @param view
     *            The view to which the controller should be anchored
     */
    public void setAnchorView(ViewGroup view) {
        // The anchor is where show attaches this widget and hide detaches it. Each call discards
        // the current children and inflates a fresh layout, so controls return to their initial
        // states: info pane GONE and volume bar INVISIBLE.
        mAnchor = view;

        // FILL_PARENT has the same value as MATCH_PARENT, so the inflated layout fills this widget
        // in both directions.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);
    }

    /**
     * After the player rewinds, setProgress reads the new position at once so the slider and time
     * labels move without waiting for the next SHOW_PROGRESS tick.
     */
    private OnClickListener mRewListener = new View.OnClickListener() {
        public void onClick(View v) {
            mClicking = true;
            mPlayer.i_rewind();
            setProgress();

            show(sDefaultTimeout);
        }
    };

    /**
     * Same flow as rewind: move the player, redraw progress from its new position, and restart the
     * timeout.
     */
    private OnClickListener mFfwdListener = new View.OnClickListener() {
        public void onClick(View v) {
            mClicking = true;
            mPlayer.i_fastforward();
            setProgress();

            show(sDefaultTimeout);
        }
    };

    /**
     * Unlike rewind and fast-forward, this neither redraws progress nor restarts the timeout. It
     * only flags the click and forwards it.
     */
    private OnClickListener mNextListener = new View.OnClickListener() {
        public void onClick(View v) {
            mClicking = true;
            mPlayer.i_next();
        }
    };

    /**
     * Forwards to the player and flags the click, with no progress redraw or timeout reset.
     */
    private OnClickListener mPrevListener = new View.OnClickListener() {
        public void onClick(View v) {
            mClicking = true;
            mPlayer.i_previous();
        }
    };

    /**
     * Registered on both the info button and the info pane, so tapping the open pane also closes
     * it. It toggles between VISIBLE and GONE, then refreshUI fills the metadata fields.
     */
    private OnClickListener mInfoListener = new View.OnClickListener() {
        public void onClick(View v) {
            mClicking = true;
            mInfoPane.setVisibility((mInfoPane.getVisibility() == View.VISIBLE) ? View.GONE
                    : View.VISIBLE);

            refreshUI();
        }
    };

    /**
     * Forwards the request to the player and flags the click. No view state changes here.
     */
    private OnClickListener mCallRCListener = new View.OnClickListener() {
        public void onClick(View v) {
            mClicking = true;
            mPlayer.i_callRC();
        }
    };
    /**
     * Toggles the volume bar and its background between VISIBLE and INVISIBLE (space stays
     * reserved), then reports the bar's new visibility to the player. When the background becomes
     * visible, a hide is scheduled after 5000 ms.
     */
    private OnClickListener mVolumeListener = new View.OnClickListener() {
        public void onClick(View v) {
            mClicking = true;
            mVolumeBar.setVisibility((mVolumeBar.getVisibility() == View.VISIBLE) ? View.INVISIBLE
                    : View.VISIBLE);
            View pane = mRoot.findViewById(R.id.rcmp_volumeSeekBar_bg);
            if (null != pane) {
                pane.setVisibility((pane.getVisibility() == View.VISIBLE) ? View.INVISIBLE
                        : View.VISIBLE);
            }
            mPlayer.i_VolumePaneState((mVolumeBar.getVisibility() == View.VISIBLE) ? true : false);

            if (null != pane && pane.getVisibility() == View.VISIBLE) {
                // The message is obtained but not queued yet, so the removeMessages call below
                // clears only older pending hides. Repeated taps therefore leave one hide, timed
                // from the latest tap.
                Message msg = mHandler.obtainMessage(HIDE_VOLUMEPANE);
                mHandler.removeMessages(HIDE_VOLUMEPANE);
                mHandler.sendMessageDelayed(msg, sDefaultTimeout);
            }
        }
    };

    /**
     * Create the view that holds the widgets that control playback. Derived
     * classes can override this to create their own.
     * 
     * @return The controller view.
     */
    protected View makeControllerView() {
        // Starts from the audio-player layout id and overrides it per type. Each enum value has
        // its own case, so the default branch keeps that initial id.
        LayoutInflater inflate = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int controllerId = R.layout.rcmp_rp_audio_control_widget;
        switch (mType) {
            case AUDIO_CONTROLLER:
                controllerId = R.layout.rcmp_rc_audio_control_widget;
                break;
            case VIDEO_CONTROLLER:
                controllerId = R.layout.rcmp_rc_video_control_widget;
                break;
            case AUDIO_PLAYER:
                controllerId = R.layout.rcmp_rp_audio_control_widget;
                break;
            case VIDEO_PLAYER:
                controllerId = R.layout.rcmp_rp_video_control_widget;
                break;
            default:
                break;
        }
        // Inflating with a null parent ignores the root's XML layout params; setAnchorView
        // supplies FILL_PARENT params when adding it. The previous root and its control references
        // are replaced.
        mRoot = inflate.inflate(controllerId, null);
        initControllerView(mRoot);

        return mRoot;
    }

    /**
     * コントロールビューの初期化
     * 
     * @param v
     *            Viewオブジェクト
     */
    @SuppressLint("WrongViewCast")
    private void initControllerView(View v) {

        // Looks up each control by id and wires it only if the layout has it. A layout may omit
        // any control, leaving that field null.
        if (ExConstants.DEBUG) {
            debugInfo.loge(new Exception(), "v:" + v);
        }
        mPauseButton = (Button) v.findViewById(R.id.rcmp_pause);
        if (mPauseButton != null) {
            // Gives play/pause initial focus so key navigation starts there. show and the
            // media-key path request it again.
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mFfwdButton = (Button) v.findViewById(R.id.rcmp_ffwd);
        if (mFfwdButton != null) {
            mFfwdButton.setOnClickListener(mFfwdListener);
        }

        mRewButton = (Button) v.findViewById(R.id.rcmp_rew);
        if (mRewButton != null) {
            mRewButton.setOnClickListener(mRewListener);
        }

        mNextButton = (Button) v.findViewById(R.id.rcmp_next);
        if (mNextButton != null) {
            mNextButton.setOnClickListener(mNextListener);
        }

        mPrevButton = (Button) v.findViewById(R.id.rcmp_prev);
        if (mPrevButton != null) {
            mPrevButton.setOnClickListener(mPrevListener);
        }

        mVolumeButton = (Button) v.findViewById(R.id.rcmp_volume);
        if (mVolumeButton != null) {
            mVolumeButton.setOnClickListener(mVolumeListener);
        }

        mCallRCButton = (Button) v.findViewById(R.id.rcmp_call_controller);
        if (mCallRCButton != null) {
            mCallRCButton.setOnClickListener(mCallRCListener);
        }

        mInfoButton = (Button) v.findViewById(R.id.rcmp_info);
        if (mInfoButton != null) {
            mInfoButton.setOnClickListener(mInfoListener);
        }

        mInfoPane = (View) v.findViewById(R.id.rcmp_infopane);
        if (mInfoPane != null) {
            // The info pane starts hidden. The same listener as the info button toggles it.
            mInfoPane.setVisibility(View.GONE);
            mInfoPane.setOnClickListener(mInfoListener);
        }

        mVolumeBar = (ProgressBar) v.findViewById(R.id.rcmp_volume_seekBar);
        if (mVolumeBar != null) {
            // Only a SeekBar can be dragged. A plain ProgressBar still displays the volume but
            // takes no input.
            if (mVolumeBar instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mVolumeBar;
                seeker.setOnSeekBarChangeListener(mVolumeSeekListener);
            }
            // Volume scale is 0..1000. setProgress and refreshUI write i_getVolumePercent onto it
            // unchanged, and the seek listener sends the raw 0..1000 progress to i_volumeSeekTo.
            mVolumeBar.setMax(1000);
            mVolumeBar.setVisibility(View.INVISIBLE);

            // The background is hidden with the bar, and mVolumeListener toggles the two together.
            View pane = v.findViewById(R.id.rcmp_volumeSeekBar_bg);
            if (null != pane) {
                pane.setVisibility(View.INVISIBLE);
            }
        }

        // The position slider is optional. setProgress and the seek listener check for it before
        // use.
        mProgress = (ProgressBar) v.findViewById(R.id.rcmp_seekBar1);
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = (SeekBar) mProgress;
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            // Progress is per-mille of the duration: 250 means one quarter through. setProgress
            // and the seek listener convert between this scale and milliseconds.
            mProgress.setMax(1000);
        }

        mEndTime = (TextView) v.findViewById(R.id.rcmp_time);
        mCurrentTime = (TextView) v.findViewById(R.id.rcmp_time_current);
        // stringForTime clears this builder before each call, because the Formatter appends into
        // it.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    }

    /**
     * Show the controller on screen with the default timeout.
     */
    public void show() {
        // Uses the default 5000 ms timeout.
        show(sDefaultTimeout);
    }

    /**
     * 未対応ボタンの有効/無効を設定
     */
    private void disableUnsupportedButtons() {
        // Enables each control from the player's capabilities. Rewind follows i_canSeekBackward;
        // fast-forward and the position slider both follow i_canSeekForward; next and previous
        // follow their checks; volume and info are always enabled. An IncompatibleClassChangeError
        // stops the pass, and the controls not yet reached keep their previous state.
        try {
            if (mPauseButton != null) {
                boolean canplay = false;
                if (mType == ControllerWidgetType.VIDEO_CONTROLLER
                        || mType == ControllerWidgetType.AUDIO_CONTROLLER) {
                    canplay = true;
                }
                if (ExConstants.DEBUG) {
                    debugInfo.loge(new Exception(),
                            "mPlayer.i_canPause():" + mPlayer.i_canPause());
                }
                // Controller types always allow play/pause. Player types enable it from
                // i_canPause.
                mPauseButton.setEnabled(canplay ? true : mPlayer.i_canPause());
            }

            // Each capability is re-read on every call, so a control disabled earlier is
            // re-enabled once the player reports support again.
            if (mRewButton != null && !mPlayer.i_canSeekBackward()) {
                mRewButton.setEnabled(false);
            } else if (mRewButton != null) {
                mRewButton.setEnabled(true);
            }
            if (mFfwdButton != null && !mPlayer.i_canSeekForward()) {
                mFfwdButton.setEnabled(false);
            } else if (mFfwdButton != null) {
                mFfwdButton.setEnabled(true);
            }

            // Dragging the slider is a seek in either direction, but only forward-seek support is
            // checked here.
            if (mProgress != null && !mPlayer.i_canSeekForward()) {
                mProgress.setEnabled(false);
            } else if (mProgress != null) {
                mProgress.setEnabled(true);
            }

            if (mVolumeBar != null) {
                mVolumeBar.setEnabled(true);
            }

            if (mNextButton != null) {
                mNextButton.setEnabled(mPlayer.i_canNext());
            }

            if (mPrevButton != null) {
                mPrevButton.setEnabled(mPlayer.i_canPrev());
            }
            if (mVolumeButton != null) {
                mVolumeButton.setEnabled(true);
            }

            if (mInfoButton != null) {
                mInfoButton.setEnabled(true);
            }

        } catch (IncompatibleClassChangeError ex) {
        }
    }

    /**
     * Show the controller on screen. For VIDEO_PLAYER it will go away
     * automatically after 'timeout' milliseconds.
     * 
     * @param timeout
     *            The timeout in milliseconds. Use 0 to show the controller
     *            until hide() is called.
     */
    public void show(int timeout) {
        // The first show attaches the widget to the anchor. Later calls while showing skip
        // straight to refreshing the icon and timers. VIDEO_PLAYER is placed as a full-width,
        // wrap-height bar at the bottom; the other types fill the anchor, centred.
        if (!mShowing && mAnchor != null) {
            // Progress and enable states are set before attaching so the first drawn frame shows
            // current values.
            setProgress();
            if (mPauseButton != null) {
                mPauseButton.requestFocus();
            }
            disableUnsupportedButtons();

            int w, h;
            int gravity;
            switch (mType) {
                case AUDIO_CONTROLLER:
                    w = LayoutParams.MATCH_PARENT;
                    h = LayoutParams.MATCH_PARENT;
                    gravity = Gravity.CENTER;
                    break;
                case VIDEO_CONTROLLER:
                    w = LayoutParams.MATCH_PARENT;
                    h = LayoutParams.MATCH_PARENT;
                    gravity = Gravity.CENTER;
                    break;
                case AUDIO_PLAYER:
                    w = LayoutParams.MATCH_PARENT;
                    h = LayoutParams.MATCH_PARENT;
                    gravity = Gravity.CENTER;
                    break;
                case VIDEO_PLAYER:
                default:
                    w = ViewGroup.LayoutParams.MATCH_PARENT;
                    h = ViewGroup.LayoutParams.WRAP_CONTENT;
                    gravity = Gravity.BOTTOM;
                    break;
            }
            FrameLayout.LayoutParams adjustWidgetLayout = new FrameLayout.LayoutParams(w, h,
                    gravity);
            // mShowing guards this add, and hide clears it after removeView, so the widget is
            // added to the anchor at most once at a time.
            mAnchor.addView(this, adjustWidgetLayout);

            mShowing = true;

            // mContext is cast to Activity to find the main title view, which is shown with the
            // controls. hide makes it INVISIBLE again.
            TextView tv = (TextView) ((Activity) mContext).findViewById(R.id.rcmp_maintitle);
            if (null != tv) {
                tv.setVisibility(View.VISIBLE);
            }
        }

        // Runs whether or not the widget was just attached, so the icon tracks state changes made
        // while visible.
        updatePausePlay();

        // cause the progress bar to be updated even if mShowing
        // was already true. This happens, for example, if we're
        // paused with the progress bar showing the user hits play.
        if (null != mHandler) {
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);

            // Only VIDEO_PLAYER schedules auto-hide. With timeout 0 nothing new is posted, and a
            // FADE_OUT already queued stays, since removeMessages sits inside the check.
            if (mType == ControllerWidgetType.VIDEO_PLAYER) {
                Message msg = mHandler.obtainMessage(FADE_OUT);
                if (timeout != 0) {
                    mHandler.removeMessages(FADE_OUT);
                    mHandler.sendMessageDelayed(msg, timeout);
                }
            }
        }

    }

    /**
     * Update the progress view.
     */
    public void updateProgress() {
        // Removing before sending keeps at most one SHOW_PROGRESS queued; without it each call
        // would start another one-second tick chain.
        mHandler.removeMessages(SHOW_PROGRESS);
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * ウィジェットが表示されているか判断
     * 
     * @return true:表示 false: 非表示
     */
    public boolean isShowing() {
        return mShowing;
    }

    /**
     * ウィジェットの選択判断
     * 
     * @return true:選択された false: 選択されていない
     */
    public boolean isClicking() {
        // Lets the owner tell whether a control was pressed since the last resetClicked.
        return mClicking;
    }

    /**
     * ウィジェットの選択判定変更
     */
    public void resetClicked() {
        // Clears the flag that every click listener sets. Nothing in this class clears it
        // otherwise.
        mClicking = false;
    }

    /**
     * リリース
     */
    public void release() {
        // Cancels progress ticks and auto-hide, then drops the handler. Messages still delivered,
        // such as a pending HIDE_VOLUMEPANE, are ignored because handleMessage returns when
        // mHandler is null.
        if (null != mHandler) {
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.removeMessages(FADE_OUT);
            // With the handler gone, show skips all rescheduling because of its null check.
            mHandler = null;
        }
    }

    /**
     * 非表示
     */
    public void hide() {
        // Only VIDEO_PLAYER ever detaches. Widgets of other types stay attached once shown.
        if (null != mAnchor && mType == ControllerWidgetType.VIDEO_PLAYER) {
            if (mShowing) {
                try {
                    // If the widget was already removed elsewhere, the exception is logged and
                    // mShowing is still cleared, so the next show re-adds it.
                    mAnchor.removeView(this);
                } catch (IllegalArgumentException ex) {
                    Log.w("MediaController", "already removed");
                }
                mShowing = false;
            }
            if (null != mHandler) {
                mHandler.removeMessages(FADE_OUT);
            }
            TextView tv = (TextView) ((Activity) mContext).findViewById(R.id.rcmp_maintitle);
            if (null != tv) {
                tv.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 再生位置をテキストに変換
     * 
     * @param timeMs
     *            再生位置(ms)
     * @return テキスト形式の再生位置情報
     */
    private String stringForTime(int timeMs) {
        // Milliseconds are truncated to whole seconds. For example, 3725000 ms gives 3725 s, which
        // prints as 1:02:05, while 65000 ms prints as 01:05. Hours are not wrapped.
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // Formatter.format appends, so the builder is cleared first or each result would contain
        // the previous strings.
        mFormatBuilder.setLength(0);

        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * 取得した各種値からProgressBarを設定
     * 
     * @return 再生位置
     */
    public int setProgress() {
        // Returns 0 with no view changes when there is no player or while the user drags the
        // slider, so ticks don't fight the thumb. Otherwise it returns the current position in ms.
        if (mPlayer == null || mDragging) {
            return 0;
        }

        int position = mPlayer.i_getCurrentPosition();
        int duration = mPlayer.i_getDuration();

        if (mProgress != null) {
            // With duration 0 or below, the slider keeps its value, but the time labels below are
            // still written.
            if (duration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / duration;
                if (ExConstants.DEBUG) {
                    debugInfo.loge(new Exception(), "pos:" + pos);
                }
                if (pos != mProgress.getProgress()) {
                    mProgress.setProgress((int)pos);
                    
                }
            }
            int percent = mPlayer.i_getBufferPercentage();
            if (ExConstants.DEBUG) {
                debugInfo.loge(new Exception(), "percent:" + percent);
            }
            // Buffer percent is scaled by 10 onto the 0..1000 bar. Percent 50 ends at 500, percent
            // 100 ends at 0 so no buffer bar shows, and 0 or below leaves the secondary value
            // unchanged.
            if (percent > 0) {
                if (100 == percent) {
                    mProgress.setSecondaryProgress(1);
                    mProgress.setSecondaryProgress(0);
                } else {
                    mProgress.setSecondaryProgress(10 * percent - 1);
                    mProgress.setSecondaryProgress(10 * percent);
                }
            }
        }

        if (mEndTime != null) {
            mEndTime.setText(stringForTime(duration));
        }

        if (mCurrentTime != null) {
            mCurrentTime.setText(stringForTime(position));
        }

        // The player's volume value is written onto the bar unscaled.
        if (null != mVolumeBar) {
            int volume = mPlayer.i_getVolumePercent();
            if (mVolumeBar.getProgress() != volume) {
                mVolumeBar.setProgress(volume);
            }
        }

        // The handler uses this position to align the next tick to a whole-second boundary.
        return position;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch on the widget's own area re-shows it and restarts the timeout. Returning true
        // consumes the touch.
        show(sDefaultTimeout);
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onTrackballEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        // Re-shows on trackball motion but returns false, so the event keeps propagating.
        show(sDefaultTimeout);
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = true;
        int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN counts. Repeats and key-up are ignored, so holding play/pause
        // toggles once.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show(sDefaultTimeout);
                if (mPauseButton != null) {
                    mPauseButton.requestFocus();
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            // Start only when not playing and pause only when playing, so these keys never flip
            // the state back the way a toggle would.
            if (uniqueDown && !mPlayer.i_isPlaying()) {
                mPlayer.i_start();
                updatePausePlay();
                show(sDefaultTimeout);
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (uniqueDown && mPlayer.i_isPlaying()) {
                mPlayer.i_pause();
                updatePausePlay();
                show(sDefaultTimeout);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // Volume, mute and camera keys go straight to normal dispatch and do not re-show or
            // reset the timeout.
            ret = super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            if (uniqueDown) {
                // Hides only VIDEO_PLAYER (see hide). The event is still dispatched so the
                // activity sees back and menu.
                hide();
            }
            ret = super.dispatchKeyEvent(event);
        } else {
            // Any other key re-shows the controls and restarts the timeout on both down and up
            // events.
            show(sDefaultTimeout);
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /**
     * Returns early until the views exist. The icon reflects the player's state after any action:
     * controller types use one pair of drawables and player types another.
     */
    private void updatePausePlay() {
        if (mRoot == null || mPauseButton == null) {
            return;
        }
        switch (mType) {
            case AUDIO_CONTROLLER:
            case VIDEO_CONTROLLER:
                if (mPlayer.i_isPlaying()) {
                    mPauseButton.setBackgroundResource(R.drawable.rcmp_bt_pause);
                } else {
                    mPauseButton.setBackgroundResource(R.drawable.rcmp_bt_play);
                }
                break;
            case AUDIO_PLAYER:
            case VIDEO_PLAYER:
            default:
                if (mPlayer.i_isPlaying()) {
                    mPauseButton.setBackgroundResource(R.drawable.rcmp_player_bt_pause);
                } else {
                    mPauseButton.setBackgroundResource(R.drawable.rcmp_player_bt_play);
                }
                break;
        }
    }

    /**
     * Chooses pause or start from the current playing state, then updates the icon to match the
     * result.
     */
    private void doPauseResume() {
        if (mPlayer.i_isPlaying()) {
            mPlayer.i_pause();
        } else {
            mPlayer.i_start();
        }
        updatePausePlay();
    }

    /**
     * The blanket switch covers play/pause, fast-forward, rewind, next, previous and the slider.
     * The volume, info and call buttons are left alone, so they keep their state when disabling.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (mPauseButton != null) {
            mPauseButton.setEnabled(enabled);
        }
        if (mFfwdButton != null) {
            mFfwdButton.setEnabled(enabled);
        }
        if (mRewButton != null) {
            mRewButton.setEnabled(enabled);
        }
        if (mNextButton != null) {
            mNextButton.setEnabled(enabled);
        }
        if (mPrevButton != null) {
            mPrevButton.setEnabled(enabled);
        }
        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }
        // When enabling, the capability checks run after the blanket setting, so their result
        // wins for each button they set.
        if (enabled) {
            disableUnsupportedButtons();
        }
        super.setEnabled(enabled);
    }

    /**
     * Update the ui components
     */
    public void refreshUI() {
        // Reads every value from the player first, then runs the enable, icon and progress
        // updates. It finds the metadata views under mRoot on each call, since initControllerView
        // does not look them up, and writes each one only if the layout has it.
        if (ExConstants.DEBUG) {
            debugInfo.logd(new Exception(), "");
        }

        int position = mPlayer.i_getCurrentPosition();
        int duration = mPlayer.i_getDuration();
        int volume = mPlayer.i_getVolumePercent();

        String title = mPlayer.i_getMediaTitle();
        String size = mPlayer.i_getMediaSize();
        String format = mPlayer.i_getMediaFormat();
        String artist = mPlayer.i_getArtistName();
        String album = mPlayer.i_getAlbumName();
        String width = mPlayer.i_getMediaWidth();
        String height = mPlayer.i_getMediaHeight();
        Bitmap thumbnail = mPlayer.i_getThumbnail();

        // setProgress skips its work while dragging, but the volume bar and time labels below are
        // written here regardless.
        disableUnsupportedButtons();
        updatePausePlay();
        setProgress();

        View v = mRoot;
        if (ExConstants.DEBUG) {
            debugInfo.loge(new Exception(), "mRoot: " + mRoot);
        }
        if (ExConstants.DEBUG) {
            debugInfo.loge(new Exception(), "mPauseButton: " + mPauseButton);
        }
        // Placeholder image that is shown instead of the thumbnail when the player returns none.
        ImageView dummy = null;
        if (null != v) {
            mTitle = (TextView) v.findViewById(R.id.rcmp_tv_name);
            if (ExConstants.DEBUG) {
                debugInfo.loge(new Exception(), "mTitle: " + mTitle);
            }
            mMediaSize = (TextView) v.findViewById(R.id.rcmp_tv_size);
            mMediaFormat = (TextView) v.findViewById(R.id.rcmp_tv_format);
            mArtistName = (TextView) v.findViewById(R.id.rcmp_tv_artist);
            mAlbumName = (TextView) v.findViewById(R.id.rcmp_tv_album);
            mMediaWidth = (TextView) v.findViewById(R.id.rcmp_tv_width);
            if (ExConstants.DEBUG) {
                debugInfo.loge(new Exception(), "mMediaWidth: " + mMediaWidth);
            }
            mMediaHeight = (TextView) v.findViewById(R.id.rcmp_tv_height);
            mThumbnail = (ImageView) v.findViewById(R.id.rcmp_image);
            dummy = (ImageView) v.findViewById(R.id.rcmp_dummyView);
            mArtistPaneName = (TextView) v.findViewById(R.id.rcmp_tv_artist_pane);
            mAlbumPaneName = (TextView) v.findViewById(R.id.rcmp_tv_album_pane);
        }
        if (mVolumeBar != null) {
            mVolumeBar.setProgress(volume);
        }

        if (null != mEndTime) {
            mEndTime.setText(stringForTime(duration));
        }

        if (null != mCurrentTime) {
            mCurrentTime.setText(stringForTime(position));
        }

        if (null != mName) {
            mName.setText(title);
        }

        if (null != mTitle) {
            mTitle.setText(title);
        }

        if (null != mMediaSize) {
            mMediaSize.setText(size);
        }

        if (null != mMediaFormat) {
            mMediaFormat.setText(format);
        }

        if (null != mArtistName) {
            mArtistName.setText(artist);
        }

        if (null != mAlbumName) {
            mAlbumName.setText(album);
        }
        if (null != mArtistPaneName) {
            mArtistPaneName.setText(artist);
        }

        if (null != mAlbumPaneName) {
            mAlbumPaneName.setText(album);
        }

        // Exactly one of the thumbnail and its placeholder is left visible: the image when a
        // bitmap exists, the placeholder otherwise.
        if (mThumbnail != null) {
            if (thumbnail != null) {
                dummy.setVisibility(View.GONE);
                mThumbnail.setImageBitmap(thumbnail);
                mThumbnail.setVisibility(View.VISIBLE);
            } else {
                dummy.setVisibility(View.VISIBLE);
                mThumbnail.setVisibility(View.GONE);
            }
        }

        if (mMediaWidth != null) {
            mMediaWidth.setText(width);
        }

        if (mMediaHeight != null) {
            mMediaHeight.setText(height);
        }

        if (ExConstants.DEBUG) {
            debugInfo.loge(new Exception(), "size: " + size);
        }
        if (ExConstants.DEBUG) {
            debugInfo.loge(new Exception(), "mThumbnail: " + mThumbnail);
        }
        if (ExConstants.DEBUG) {
            debugInfo.loge(new Exception(), "thumbnail: " + thumbnail);
        }
    }

    /** private fields */
    private static final int sDefaultTimeout = 5000;

    /**
     * Handled only for VIDEO_PLAYER and AUDIO_PLAYER. It calls hide, which detaches only
     * VIDEO_PLAYER.
     */
    private static final int FADE_OUT = 1;

    /**
     * Refresh tick. While playing, each delivery re-posts itself for the next whole second; it
     * stops when paused or while dragging.
     */
    private static final int SHOW_PROGRESS = 2;

    private Button mPauseButton;

    private Button mFfwdButton;

    private Button mRewButton;

    private Button mNextButton;

    private Button mPrevButton;

    private Button mVolumeButton;

    private Button mInfoButton;

    private Button mCallRCButton;

    private View mInfoPane;

    private ProgressBar mProgress;

    private TextView mEndTime, mCurrentTime;

    private TextView mName;

    private TextView mTitle;

    private TextView mMediaSize;

    private TextView mMediaFormat;

    private TextView mArtistName;

    private TextView mAlbumName;

    private TextView mMediaWidth;

    private TextView mMediaHeight;

    private TextView mAlbumPaneName;

    private TextView mArtistPaneName;

    private ImageView mThumbnail;

    /**
     * True from the anchor add in show until hide removes the widget. It keeps show from adding
     * the widget twice.
     */
    private boolean mShowing;

    /**
     * True between onStartTrackingTouch and onStopTrackingTouch of the position slider.
     * setProgress and the tick loop back off while it is set.
     */
    private boolean mDragging;

    StringBuilder mFormatBuilder;

    Formatter mFormatter;

    private ViewGroup mAnchor;

    /**
     * Created for every instance in the initializer below and set to null by release. Senders
     * check it for null, except updateProgress and the seek listeners.
     */
    private Handler mHandler;

    {
        // Instance initializers run before any constructor body, so every constructor path has the
        // handler. A Handler built this way is bound to the creating thread's Looper.
        mHandler = new MessageHandler(this);
    }

    /**
     * Non-static inner class, so it reads and changes the widget's fields through the enclosing
     * instance.
     */
    private class MessageHandler extends Handler {
        MessageHandler(CommonControllerWidget view) {
        }

        @Override
        public void handleMessage(Message msg) {
            // Drops any message delivered after release has nulled the handler.
            if (null == mHandler) {
                return;
            }
            // The meaning of a message depends on the type. Controller types act only on
            // HIDE_VOLUMEPANE, and player types only on FADE_OUT and SHOW_PROGRESS, ignoring the
            // rest.
            switch (mType) {
                case AUDIO_CONTROLLER:
                case VIDEO_CONTROLLER:
                    if (msg.what == HIDE_VOLUMEPANE) {
                        mHandler.removeMessages(HIDE_VOLUMEPANE);
                        if (mVolumeBar != null) {
                            mVolumeBar.setVisibility(View.INVISIBLE);
                        }
                        View pane = mRoot.findViewById(R.id.rcmp_volumeSeekBar_bg);
                        if (null != pane) {
                            pane.setVisibility(View.INVISIBLE);
                        }

                        // After hiding, this reports false so the player's view of the pane
                        // matches.
                        mPlayer.i_VolumePaneState((mVolumeBar.getVisibility() == View.VISIBLE));
                    }
                    break;
                case VIDEO_PLAYER:
                case AUDIO_PLAYER:
                default:
                    if (ExConstants.DEBUG) {
                        debugInfo.loge(new Exception(), "msg.what:" + msg.what);
                    }
                    int pos;
                    switch (msg.what) {
                        case FADE_OUT:
                            hide();
                            break;
                        case SHOW_PROGRESS:
                            if (ExConstants.DEBUG) {
                                debugInfo.logd(new Exception(),
                                        "mPlayer:" + String.valueOf(mPlayer));
                            }
                            if (ExConstants.DEBUG) {
                                debugInfo.logd(new Exception(),
                                        "mPlayer.i_isPlaying():" + mPlayer.i_isPlaying());
                            }
                            // Example: at position 2350 ms the next tick waits 1000 - 350 = 650
                            // ms, landing on 3000 ms, so the labels change on whole seconds.
                            pos = setProgress();
                            if (!mDragging && mPlayer.i_isPlaying()) {
                                mHandler.removeMessages(SHOW_PROGRESS);
                                msg = obtainMessage(SHOW_PROGRESS);
                                sendMessageDelayed(msg, 1000 - (pos % 1000));
                            } else {
                                // When the chain stops because of pause or dragging, the icon is
                                // refreshed once, and no new tick is queued until show,
                                // updateProgress or onStopTrackingTouch sends one.
                                updatePausePlay();
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }

        }
    }

    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar bar) {
            // A one-hour timeout (3600000 ms) keeps a VIDEO_PLAYER's controls up while dragging.
            // onStopTrackingTouch sets it back to the 5000 ms default.
            show(3600000);
            if (ExConstants.DEBUG) {
                debugInfo.loge(new Exception(), "mDragging:" + mDragging);
            }
            mDragging = true;

            // By removing these pending progress messages we make sure
            // that a) we won't update the progress while the user adjusts
            // the seekbar and b) once the user is done dragging the thumb
            // we will post one of these messages to the queue again and
            // this ensures that there will be exactly one message queued up.
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        // Previews the target time while dragging without seeking. Example: duration 200000 ms and
        // progress 250 give 50000 ms, shown as 00:50.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser) {
                return;
            }
            if (ExConstants.DEBUG) {
                debugInfo.loge(new Exception(), "mDragging:" + mDragging);
            }

            if (ExConstants.DEBUG) {
                debugInfo.logd(new Exception(),
                        "mPlayer.i_isPlaying():" + mPlayer.i_isPlaying());
            }

            long duration = mPlayer.i_getDuration();
            long newposition = (duration * progress) / 1000L;

            if (mCurrentTime != null) {
                mCurrentTime.setText(stringForTime((int)newposition));
            }
        }

        // Seeks once, on release. mDragging is cleared first because setProgress does nothing
        // while it is set.
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            if (ExConstants.DEBUG) {
                debugInfo.loge(new Exception(), "mDragging:" + mDragging);
            }
            long duration = mPlayer.i_getDuration();
            long newposition = (duration * bar.getProgress()) / 1000L;
            mPlayer.i_seekTo((int) newposition);
            setProgress();
            updatePausePlay();
            show(sDefaultTimeout);

            // Ensure that progress is properly updated in the future.
            mHandler.removeMessages(SHOW_PROGRESS);
            // Restarts the tick chain that onStartTrackingTouch cancelled, leaving one
            // SHOW_PROGRESS queued.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
            
        }
    };

    /**
     * Unlike the position slider, volume changes are sent to the player on every user move, not on
     * release.
     */
    private SeekBar.OnSeekBarChangeListener mVolumeSeekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress and refreshUI set this bar from code, which reports fromUser false. The
            // filter keeps those updates from being echoed back to the player.
            if (fromUser) {
                mPlayer.i_volumeSeekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
