/*
 * Plays video with one Android MediaPlayer drawn onto the Activity's SurfaceView. It builds a
 * playlist from the launching Intent, walks it with next and prev, and sends state, error and
 * remote commands to observers and to a communication engine. mHelper is registered as the
 * listener for the player, the surface holder and audio focus. Two states are kept:
 * mSaveInfo.state follows the real player lifecycle through setState, and mTargetState records
 * what was last asked for so prepared() can honour it later. A screen wake lock is held only while
 * the state is STARTED.
 */
package com.spring.remotecontrolmediaplayer.player.video;

import static com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE.END;
import static com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE.ERROR;
import static com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE.IDLE;
import static com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE.INIT;
import static com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE.PAUSED;
import static com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE.PREPARING;
import static com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE.STARTED;
import static com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE.STOPPED;
import static com.spring.remotecontrolmediaplayer.util.ExConstants.DEBUG;
import static com.spring.remotecontrolmediaplayer.util.debugInfo.loge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.spring.remotecontrolmediaplayer.R;
import com.spring.remotecontrolmediaplayer.app.RCMPApplication;
import com.spring.remotecontrolmediaplayer.communication.RCMPCmdsParser.RCMP_COMMANDS;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity;
import com.spring.remotecontrolmediaplayer.entity.MediaParamsEntity.STATE;
import com.spring.remotecontrolmediaplayer.player.IPlayerModel;
import com.spring.remotecontrolmediaplayer.util.CommonUtil;
import com.spring.remotecontrolmediaplayer.util.IObserver;
import com.spring.remotecontrolmediaplayer.util.ISubject;
import com.spring.remotecontrolmediaplayer.util.MediaInfo;
import com.spring.remotecontrolmediaplayer.util.ObserverAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the player control contract and acts as an observable subject, routing registration
 * and notification through the ObserverAdapter singleton.
 */
public class VideoPlayerModel implements IPlayerModel,ISubject
{
    /*
     * playback control interface
     */
    
    protected Context            mContext;
    /**
     * Holder of mSurfaceView; re-fetched by initSurfaceCallback each time startup or
     * restorePlayerModel runs.
     */
    protected SurfaceHolder      mSurface;
    /**
     * Null whenever no player exists; releasePlayer nulls it, and startup builds a fresh one when
     * the current one is absent or not in a live state.
     */
    protected MediaPlayer        mPlayer;
    protected SurfaceView        mSurfaceView;    
    /**
     * Shared snapshot of the current media: URL, size, state, duration, position, buffering and
     * volume, read and written by most methods here.
     */
    protected MediaInfo          mSaveInfo = new MediaInfo();
    private VideoPlayerHelper  mHelper;
    /**
     * Last size passed to surfaceChanged; toggleScreen compares it with the video size to decide
     * which way to toggle.
     */
    private int                mSurfaceWidth;
    private int                mSurfaceHeight;
    DisplayMetrics             mDisplayMetrics;
    /**
     * Playlist of rewritten URLs built by getPlayeDataUrl; null means next and prev do nothing and
     * return false.
     */
    List<String>               mList;
    /**
     * Index into mList of the item playing; initPlayer resets it to 0, matching getPlayeDataUrl
     * returning the first list entry.
     */
    int                        mCurIndex = 0;
    boolean                    mActivityPaused = false;
    boolean                    mControllerShowing = true;
    /**
     * Requested state, as opposed to mSaveInfo.state, which is the actual one; play, pause and
     * stop set it before acting, so a request made during preparation is remembered.
     */
    STATE                      mTargetState;
    /**
     * Set only when focus is granted and cleared only when abandoning it is granted, so a failed
     * request or abandon leaves it unchanged.
     */
    boolean                    mAudioFocused = false;
    AudioManager               mAudioManager;
    
    
    /**
     * The context must be an Activity, because initialisation casts it to read display metrics,
     * find the surface view and read the Intent.
     */
    public VideoPlayerModel(Context context) 
    {
        mContext = context;      
        initPlayerModel();
        
        // Field initializers run before the constructor body, so this assignment is not
        // overwritten by the powerManager field's null initializer; the wake lock methods
        // synchronize on it and need it non-null.
        powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
    }
    

    
    /**
     * Init play model: display metrics, helper and surface callback
     */
    private void initPlayerModel()
    {
       
        // Screen size in pixels, used by setFixedSize as the box the video is scaled into.
        mDisplayMetrics = new DisplayMetrics();
        ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        
        mHelper = new VideoPlayerHelper(this);
        
        initSurfaceCallback();
    }
    
    
    
    private void initSurfaceCallback()
    {
        // If the layout has no such view, nothing below runs and mSurface keeps its earlier value.
        mSurfaceView = (SurfaceView)((Activity)mContext).findViewById(R.id.rcmp_surface);
        
        if(DEBUG)
        {
            loge(new Exception(), "mSurfaceView:" + mSurfaceView);
        }
        
        if( null != mSurfaceView )
        {
            // Drops the helper from the previous holder before adding it to the current one, so
            // repeated calls on the same holder do not register the helper twice.
            if(null != mSurface)
            {
                mSurface.removeCallback(mHelper);
            }
            
            mSurface = mSurfaceView.getHolder();    
            
            if(DEBUG)
            {
                loge(new Exception(), "mSurface:" + mSurface);
            }
            
            if(null != mSurface)
            {
                mSurface.addCallback(mHelper);
                // Focus is requested so the surface view can receive key and touch input.
                mSurfaceView.setFocusable(true);
                mSurfaceView.setFocusableInTouchMode(true);
                mSurfaceView.requestFocus();
            }
        }
    }
    
    
    /**
     * Init playback state
     */
    @Override
    public void initPlayer()
    {
        // Resets playback bookkeeping for a new session and loads the URL from the Intent; it does
        // not touch any existing MediaPlayer.
        mAudioFocused = false;

        mSaveInfo.width  = 0;
        mSaveInfo.height = 0;
        
        mTargetState        = IDLE;
        
        // May be null when the Intent carries neither a data URI nor a non-empty list; startup
        // then returns at once.
        mSaveInfo.url       = getPlayeDataUrl(); 
        mCurIndex           = 0;
        
        mHelper.resetHelper();
    }

  
    /** Start playback here
     * 
     */
    @Override
    public void startup()
    {
        
        if(DEBUG)
        {
            loge(new Exception(), "");
        }
        
        // Without a URL there is nothing to open, so no player is created.
        if(null == mSaveInfo.url)
        {
            return;
        }
        
        initSurfaceCallback();
        
        if(true == mActivityPaused)
        {
            mActivityPaused = false;
        }
        
        
        if(DEBUG)
        {
            loge(new Exception(), "mPlayer:" + mPlayer);
        }
        
        
        if(DEBUG)
        {
            loge(new Exception(), "mHelper.isSurfaceResdy():" + mHelper.isSurfaceResdy());
        }
        
        
        if(DEBUG)
        {
            loge(new Exception(), "mSaveInfo.state:" + mSaveInfo.state);
        }
        // A player in one of these live states is kept and only re-bound to the surface; any other
        // case, including a null player, STOPPED, IDLE, END, ERROR or STARTED but not playing,
        // tears down and rebuilds.
        if ( ( null != mPlayer )
                &&
             ( ( mSaveInfo.state == STATE.STARTED && mPlayer.isPlaying()) 
                     || mSaveInfo.state == STATE.PAUSED
                     || mSaveInfo.state == STATE.PREPARING
                     || mSaveInfo.state == STATE.PREPARED
                     || mSaveInfo.state == STATE.COMPLETED  
            )
           )            
        {             
            // The display can only be set once the helper reports the surface ready; otherwise the
            // player keeps running without a display.
            if(mHelper.isSurfaceResdy())
            {
                mPlayer.setDisplay(mSurface);
                requestAudioFocus();
            }
        }
        else
        {
            // Frees any old player first, which also moves the state to IDLE then END if one
            // existed, before a new player is created.
            releasePlayer(false);
            
            String errorinfo = "";
            
            try
            {
                mPlayer = new MediaPlayer();
                
                // Listeners are attached before the data source is set, so callbacks from
                // preparation reach the helper.
                mPlayer.setOnBufferingUpdateListener(mHelper);
                mPlayer.setOnCompletionListener(mHelper);
                mPlayer.setOnVideoSizeChangedListener(mHelper);
                mPlayer.setOnPreparedListener(mHelper);
                mPlayer.setOnErrorListener(mHelper);
                mPlayer.setOnInfoListener(mHelper);
                
                // The states IDLE, INIT and PREPARING are published in the order MediaPlayer moves
                // through them, so observers see each step.
                setState(IDLE);

                Uri uri = Uri.parse(mSaveInfo.url);
    
                if(DEBUG)
                {
                    loge(new Exception(), "uri:" + uri);
                }
                mPlayer.setDataSource(mContext, uri);     
                
                setState(INIT);

                if(mHelper.isSurfaceResdy())
                {
                    mPlayer.setDisplay(mSurface);
                }
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                requestAudioFocus();
               
                // Prepare asynchronously; the helper is notified when ready
                mPlayer.prepareAsync();
                
                // Playback figures are zeroed here so old duration, position and buffering are not
                // reported for the new item.
                setState(PREPARING);
                mSaveInfo.duration       = 0;
                mSaveInfo.curPositon     = 0;
                mSaveInfo.bufferingPercent = 0;
            } 
            catch (IllegalArgumentException e) 
            {
                // Every failure path sets both the actual and target state to ERROR, which is what
                // resume checks to retry startup, and reports through onError.
                setState(ERROR);
                mTargetState = ERROR;
                
                errorinfo = "Argument error.";
                
                if(DEBUG)
                {
                    loge(new Exception(), "Unable to open content: " + mSaveInfo.url);
                }
                onError(errorinfo, 1234);
                e.printStackTrace();
            } 
            catch (SecurityException e) {
                e.printStackTrace();
                
                setState(ERROR);
                mTargetState = ERROR;
                
                errorinfo = "Security error.";
                
                if(DEBUG)
                {
                    loge(new Exception(), "Unable to open content: " + mSaveInfo.url);
                }
                onError(errorinfo, 1234);
            } 
            catch (IllegalStateException e) 
            {
                e.printStackTrace();
                
                setState(ERROR);
                mTargetState = ERROR;
                
                errorinfo = "State error.";
                
                if(DEBUG)
                {
                    loge(new Exception(), "Unable to open content: " + mSaveInfo.url);
                }
                onError(errorinfo, 2234);                
            } 
            catch (IOException e) 
            {
                e.printStackTrace();
                
                setState(ERROR);
                mTargetState = ERROR;
                
                errorinfo = "IO error.";
                if(DEBUG)
                {
                    loge(new Exception(), "Unable to open content: " + mSaveInfo.url);
                }
                onError(errorinfo, 2234);
            }
            
        }
    }


    /**
     * Asks for permanent music-stream focus with mHelper as the focus listener; called before each
     * start and on rebinding a live player.
     */
    private void requestAudioFocus() 
    {
         if(DEBUG)    
         {
             loge(new Exception(), "begin");
         }
          
          // The AudioManager is looked up lazily and cached; if it cannot be obtained, focus is
          // simply not requested.
          if (null == mAudioManager) 
          {
              mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
          }
          
          if(null == mAudioManager)
          {
              return;
          }
          
          int result = mAudioManager.requestAudioFocus(mHelper,
                  // Use the music stream.
                  AudioManager.STREAM_MUSIC,
                  // Request permanent focus.
                  AudioManager.AUDIOFOCUS_GAIN);
          
          if(DEBUG)
          {
              loge(new Exception(), "result: " + result);
          }

          if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) 
          {
              if(DEBUG)
              {
                  loge(new Exception(), "could not get audio focus");
              }
          }
          else 
          {
              mAudioFocused = true;
          }
          if(DEBUG)
          {         
              loge(new Exception(), "end");
          }
      }
      
     /**
      * Gives up focus held for mHelper; releasePlayer, resetPlayer, stop and pause all reach it.
      */
     private void abandonAudioFocus() 
     {
         if(DEBUG)
         {        
             loge(new Exception(), "begin");
         }
         // Unlike requestAudioFocus, this looks up the AudioManager each time and overwrites the
         // cached one.
         mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
         if(null == mAudioManager)
         {
             return;
          }
          int result = mAudioManager.abandonAudioFocus(mHelper);
          
          if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != result) 
          {
              if(DEBUG)
              {
                  loge(new Exception(), "could not abandon audio focus");
              }
          }
          else 
          {
              mAudioFocused = false;
          }
          if(DEBUG)
          {
              loge(new Exception(), "end");
          }
      }
 

    
    
    
    /**
     * Builds mList from the Intent's "MEDIADATA_LIST" extra and data URI, rewrites each entry to
     * point at the remote device, and returns the first entry.
     */
    private String getPlayeDataUrl()
    {
        Intent    it = ((Activity) mContext).getIntent();
        String   url = null;
        mList = null;
        
        ArrayList<String> extraList = it.getStringArrayListExtra("MEDIADATA_LIST");
        // The extra is copied into a new list, so the edits below leave the Intent's own list
        // unchanged.
        mList = (null != extraList) ? new ArrayList<String>(extraList) : null;
        
        url = it.getDataString();         
             
        if(DEBUG)
        {
            loge(new Exception(), "url:" + url);
        } 
        
        if(DEBUG)
        {
            loge(new Exception(), "mList:" + mList);
        }
        
        // Neither a URI nor a non-empty list: returns null and leaves mList null or empty.
        if( null == url && (null == mList || mList.isEmpty()))
        {
            return null;
        }
        else if( null != url && null != mList)
        {
            // When both exist, the URI is put first unless the list already holds it, so it
            // becomes the returned URL; with a list of [b, c] and URI a, the list becomes [a, b,
            // c].
            if(!mList.contains(url))
            {
                mList.add(0, url);
            }
        }
        else if( null == mList)
        {
            // With only a URI, a one-item list is made; with only a non-empty list, its first
            // entry is used as is.
            mList = new ArrayList<String>();
            mList.add(url);
        }
            
        for(int i = 0; i < mList.size(); i++)
        {
            // The remote address is fetched anew for every entry and replaces everything before
            // the first colon.
            String remoteip = RCMPApplication.mMyServiceProxy.getRemoteDeviceAddress();
            
            if(DEBUG)
            {
                loge(new Exception(), "getRemoteDeviceAddress:" + remoteip);
            }
            
            String item = mList.get(i);
            int index = item.indexOf(":");
            if( index > 0 && index < item.length())
            {
                item = item.substring(index);
                item = "http://" + remoteip + CommonUtil.urlEncode(item);
                
                if(DEBUG)
                {
                    loge(new Exception(), "item [" + i + "]: " + item);
                }
                mList.set(i, item);
            }
        }
        
        url = mList.get(0);
        
        return url;
    }

    
    /**
     * Observe, notify module
     */
    @Override
    public boolean attach(IObserver inObserver) {
        // Registration is kept by the ObserverAdapter singleton under this subject, not in a field
        // here.
        return ObserverAdapter.getInstance().register(this, inObserver);
    }

    @Override
    public boolean detach(IObserver inObserver) {
        return ObserverAdapter.getInstance().unregister(this, inObserver);
    }

    @Override
    public void notify(Message inMessage, int inFlags) {
        ObserverAdapter.getInstance().notify(this, inMessage, inFlags);
    }


    
    /**
     *  Util methods
     */ 
    
    protected void setState(STATE state)
    {
        if(DEBUG)
        {          
            loge(new Exception(), "state:" + state);
        }
            
        mSaveInfo.state = state;
        
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        // Observers receive the state twice: as its ordinal under "PARAMS_KEY_STATE" in the data
        // bundle and as the enum itself in msg.obj, under message code 3101.
        android.os.Bundle databundle = MediaParamsEntity.buildIntData(data, 
                "PARAMS_KEY_STATE", 
                (mSaveInfo.state.ordinal()));
        
        msg.setData(databundle);
        
        msg.what = 3101;
        
        msg.obj = mSaveInfo.state;
        
        notify(msg,0);
        
        // Any state other than STARTED releases the wake lock, so pausing, stopping, errors and
        // release all let the screen turn off.
        if(state == STATE.STARTED)
        {
            requestScreenOn();
        }
        else
        {
            releaseScreenOnTimed();
        }
    }  
    
    
    /**
     * Sends an observer message with code 3105 carrying the text under "PARAMS_KEY_ERRORINFO" and
     * the number under "PARAMS_KEY_ERRORCODE".
     */
    @Override
    public void onError(String error, int erroecode)
    {
        android.os.Bundle bundle =  new Bundle();
        bundle = MediaParamsEntity.buildStringData(bundle, 
                "PARAMS_KEY_ERRORINFO", 
                error);
        
        MediaParamsEntity.buildIntData(bundle, 
                "PARAMS_KEY_ERRORCODE", 
                erroecode);
        
        Message msg = Message.obtain();
        msg.what = 3105;      
        msg.setData(bundle);
        notify(msg,0);
    }

    /**
     * Full teardown: sets the target to STOPPED, then releasePlayer(true) overwrites it with IDLE;
     * the playback figures and the helper are then reset.
     */
    @Override
    public void resetPlayer()
    {
        mTargetState        = STOPPED;
        
        releasePlayer(true);
        
        mSaveInfo.duration       = 0;
        mSaveInfo.curPositon     = 0;
        mSaveInfo.bufferingPercent = 0;
        
        mHelper.resetHelper();
        
        abandonAudioFocus();
    }


    /**
     * Marks the Activity paused, which startup clears; when playback has completed, it rewinds to
     * the start if the reported position is negative.
     */
    @Override
    public void activityPaused()
    {
        mActivityPaused = true;
        
        if(mSaveInfo.state == STATE.COMPLETED)
        {
            int pos = getCurrentPos();
                
            
            if(DEBUG)
            {
                loge(new Exception(), "pos:" + pos);
            } 
            
            if(pos < 0)
            {
                seek(0);
            }

        }
    }
    

    
    /**
     * The new size is stored before anything else so toggleScreen compares against it; unless the
     * state is END, play() resumes a prepared, paused or completed player and startup then
     * re-binds or rebuilds it.
     */
    @Override
    public void surfaceChanged(int w, int h)
    {
        if(DEBUG)
        {
            loge(new Exception(), "");
        } 
        
        mSurfaceWidth  = w;
        mSurfaceHeight = h;
        
        
        if(DEBUG)
        {
            loge(new Exception(), "mSaveInfo.width:" + mSaveInfo.width);
        }
        
        if(DEBUG)
        {
            loge(new Exception(), "mSaveInfo.height:" + mSaveInfo.height);
        }
        
        if(DEBUG)
        {
            loge(new Exception(), "mSurfaceWidth:" + mSurfaceWidth);
        }
        
        if(DEBUG)
        {
            loge(new Exception(), "mSurfaceHeight:" + mSurfaceHeight);
        }
        
        if( mSaveInfo.state != STATE.END)
        {
            play();
            startup();
        }
    }
    

    /**
     * Only a player in a live state is resumed and re-bound here; PREPARED is not in this list,
     * unlike in startup.
     */
    @Override
    public void surfaceCreated()
    {
         if(  ( null != mPlayer )
                    &&
                 (   ( mSaveInfo.state == STATE.STARTED && mPlayer.isPlaying()) 
                         || mSaveInfo.state == STATE.PAUSED
                         || mSaveInfo.state == STATE.PREPARING                         
                         || mSaveInfo.state == STATE.COMPLETED                   
                )
            )
         {
             play();
             startup();
         }
    }
    
    
    /**
     * Detaches the player from the surface being destroyed; a playing player is paused, detached
     * and started again, so audio keeps going without a display.
     */
    @Override
    public void surfaceDestroyed()
    {
        if(DEBUG)
        {
            loge(new Exception(), "");
        } 
        if(null != mPlayer)
        {
            if(mSaveInfo.state == STATE.STARTED && mPlayer.isPlaying())
            {
                mPlayer.pause();           
                mPlayer.setDisplay(null);
                mPlayer.start()    ;
            }
            else
            {
                mPlayer.setDisplay(null);
            }
            
            return;
        }
    }
    
    
    
    
    
    /**
         * toggle portait / full screen 
         */
        @Override
        public boolean toggleScreen()
        {
            // Switches between the video's own size and the screen-fitted size; returns false when
            // there is no player or the target state is neither PAUSED nor STARTED.
            if(DEBUG)
            {
                loge(new Exception(), "");
            }
            if( null == mPlayer )
            {
                return false;
            }
            
            if(DEBUG)
            {
                loge(new Exception(), "mTargetState:" + mTargetState);
            }
            if( mTargetState != PAUSED && mTargetState != STARTED )
            {
                return false;
            }
            
            final int width = mPlayer.getVideoWidth();
            final int height = mPlayer.getVideoHeight();
            
                                
            
            // If the surface already matches the video in either dimension, it is at native size,
            // so it is scaled to fit the screen; otherwise it is set to native size. A 640 by 480
            // video fitted to about 1440 by 1080 matches neither, so the first call sets 640 by
            // 480 and the next one fits it again.
            if( mSurfaceWidth == width || mSurfaceHeight == height)
            {
                setFixedSize(width, height);
                
                if(DEBUG)
                {
                    loge(new Exception(), "");
                } 
     
            }            
            else 
            {
                mSaveInfo.width  = width;
                mSaveInfo.height = height;
                mSurface.setFixedSize(width, height);
                mSurfaceView.requestLayout();
                if(DEBUG)
                {
                    loge(new Exception(), "");
                } 
            }
          
            
           
            
            return true;
        }
        
        
    
        /**
         * Reads the video size from the player, so it needs mPlayer non-null and prepared; it fits
         * the surface and starts playback if play was requested meanwhile.
         */
        @Override
        public void prepared()
        {
            final int width = mPlayer.getVideoWidth();
            final int height = mPlayer.getVideoHeight();
           
            
            setFixedSize(width, height);
            
            if(DEBUG)
            {
                loge(new Exception(), "width:" + width);
            }
            
            if(DEBUG)
            {
                loge(new Exception(), "height:" + height);
            }
            
            
            if(DEBUG)
            {
                loge(new Exception(), "mSaveInfo.width:" + mSaveInfo.width);
            }
            
            if(DEBUG)
            {
                loge(new Exception(), "mSaveInfo.height:" + mSaveInfo.height);
            }
            
            if(DEBUG)
            {
                loge(new Exception(), "mSurfaceWidth:" + mSurfaceWidth);
            }
            
            if(DEBUG)
            {
                loge(new Exception(), "mSurfaceHeight:" + mSurfaceHeight);
            }
            
            // play() starts only if mSaveInfo.state already reads PREPARED, PAUSED or COMPLETED at
            // this point.
            if(mTargetState == STARTED)
            {
                play();
            }
        }
        
        // Scale the video to fit the screen while keeping its aspect ratio
        private void setFixedSize(final int width, final int height)
        {
            if (width != 0 && height != 0) 
            {
                int sw = mDisplayMetrics.widthPixels;
                int sh = mDisplayMetrics.heightPixels;
                
                float wRatio = (float)width / sw;
                float hRatio = (float)height / sh;
                
                float ratio = Math.max(wRatio, hRatio);
                
                // Math.ceil rounds up, so float error may make a side one pixel larger than the
                // exact result.
                int sohw = (int)Math.ceil(width / ratio);
                int sohh = (int)Math.ceil(height / ratio);
                
                mSaveInfo.width = sohw;
                mSaveInfo.height = sohh;
                
                mSurface.setFixedSize(sohw, sohh);
                mSurfaceView.requestLayout();
            }
        }
    
 
        /**
         * Records STARTED as the target even when the player cannot start yet, so prepared() can
         * start it later; audio focus is requested before the start.
         */
        @Override
        public void play()
        {
            mTargetState = STARTED;
            
            
            if(DEBUG)
            {
                loge(new Exception(), "mSaveInfo.state:" + mSaveInfo.state);
            }
            
            if (  mSaveInfo.state == STATE.PREPARED
                  || mSaveInfo.state == STATE.PAUSED
                  || mSaveInfo.state == STATE.COMPLETED)
            {
                if(DEBUG)
                {
                    loge(new Exception(), "");
                }
                
                requestAudioFocus();
                
                mPlayer.start();                
                setState(STARTED);
            } 
        }

        /**
         * Only a STARTED player is paused; otherwise only the target changes, so a pause during
         * preparation stops prepared() from auto-starting.
         */
        @Override
        public void pause()
        {
            mTargetState = PAUSED;
            
            if(DEBUG)
            {
                loge(new Exception(), "");
            }
            
            
            if(DEBUG)
            {
                loge(new Exception(), "mSaveInfo.state:" + mSaveInfo.state);
            }
            if (     mSaveInfo.state == STATE.STARTED) 
            {
                
                abandonAudioFocus();
                
                mPlayer.pause();
                setState(PAUSED);
            }
        }

        /**
         * For a prepared or playing player, this stops, publishes STOPPED, releases the player,
         * zeroes the playback figures and resets the helper; during preparation it only releases
         * the player.
         */
        @Override
        public void stop()
        {
            mTargetState = STOPPED;
            
            if(DEBUG)
            {
                loge(new Exception(), "");
            }
            
            if ( 
                    mSaveInfo.state == STATE.PREPARED
                    || mSaveInfo.state == STATE.STARTED
                    || mSaveInfo.state == STATE.PAUSED
                    || mSaveInfo.state == STATE.COMPLETED)
            {
                mPlayer.stop();                
                setState(STOPPED);
                
                releasePlayer(true);
                mSaveInfo.duration       = 0;
                mSaveInfo.curPositon     = 0;
                mSaveInfo.bufferingPercent = 0;
                
                mHelper.resetHelper();
                
                abandonAudioFocus();
            }  
            else if (mSaveInfo.state == STATE.PREPARING)
            {
                releasePlayer(true);
            }
        }

        /**
         * Advances one item and wraps to the start: with three items, index 2 becomes 3, which
         * passes the last index 2, so it returns to 0. The same URL is only resumed; a different
         * one stops the current player and opens the new one.
         */
        @Override
        public boolean next()
        {
            if( null == mList )
            {
                return false;
            }
            
            mCurIndex++;
            
            int max = mList.size() - 1;
            
            if( mCurIndex > max )
            {
                mCurIndex = 0;
            }
            
            String url = mList.get(mCurIndex);
            
            if(mSaveInfo.url.equals(url))
            {
                play();
            }
            else
            {
                stop();
                
                mSaveInfo.url = url;
    
                startup();
            }
            
            return true;
        }
        
        
        /**
         * Mirror of next: index 0 becomes -1, which wraps to the last index.
         */
        @Override
        public boolean prev()
        {
            if( null == mList )
            {
                return false;
            }
            
            mCurIndex--;
            
            int max = mList.size() - 1;
            
            if( mCurIndex < 0 )
            {
                mCurIndex = max;
            }
            
            String url = mList.get(mCurIndex);
            
            if(mSaveInfo.url.equals(url))
            {
                play();
            }
            else
            {
                stop();
                
                mSaveInfo.url = url;
    
                startup();
            }
            
            return true;
        }        
        
        /**
         * Seeks only in states where MediaPlayer allows it; other states ignore the request.
         */
        @Override
        public void seek(int pos)
        {
            
            if(  mSaveInfo.state == STATE.PREPARED
                || mSaveInfo.state == STATE.STARTED
                || mSaveInfo.state == STATE.PAUSED
                || mSaveInfo.state == STATE.COMPLETED)
            {
                boolean isPlaying = false;
                
                // isPlaying is set only when the player is playing while the recorded state is not
                // STARTED; in that case it is paused around the seek and restarted.
                if( mPlayer.isPlaying() )
                {
                    if( mSaveInfo.state != STATE.STARTED)
                    {
                        isPlaying = true;
                        pause();
                    }
                }
                
                mPlayer.seekTo(pos);
                
                if(isPlaying)
                {
                    play();
                }
                
            }  
            
        }

        /**
         * The ordinal range assumes STATE declares the states from PREPARED to COMPLETED one after
         * another; outside it, 0 is returned and the cached duration is left alone.
         */
        @Override
        public int getDuration()
        {
            if( 
                    mSaveInfo.state.ordinal() >= STATE.PREPARED.ordinal() 
                    &&
                    mSaveInfo.state.ordinal() <= STATE.COMPLETED.ordinal()
              )
            {
                mSaveInfo.duration = mPlayer.getDuration();
                return mSaveInfo.duration;
            }
            else
            {
                return 0;
            }
        }
        
        /**
         * PREPARED itself is excluded here; outside the range the last cached position is
         * returned, which is 0 right after startup or a reset.
         */
        @Override
        public int getCurrentPos()
        {
           if( 
                   mSaveInfo.state.ordinal() > STATE.PREPARED.ordinal() 
                   &&
                   mSaveInfo.state.ordinal() <= STATE.COMPLETED.ordinal()
              )
           {
               mSaveInfo.curPositon = mPlayer.getCurrentPosition();
               return mSaveInfo.curPositon;
           }
           else
           {
               return mSaveInfo.curPositon;
           }
        } 
        

        /**
         * Returns the ordinal, so callers depend on the declaration order of STATE.
         */
        @Override
        public int getState()
        {   
            return mSaveInfo.state.ordinal();
        }    
      

        /**
         * Falls back to the Intent's data URI only when no URL is held, re-binds the display if
         * possible, and retries startup only after an error, flagging the retry in
         * mSaveInfo.resuming.
         */
        @Override
        public void resume()
        {            
            Intent    it = ((Activity) mContext).getIntent();
            
            mSaveInfo.url       = (null != mSaveInfo.url) ? mSaveInfo.url : it.getDataString();              
             
            if(DEBUG)
            {   
                loge(new Exception(), "it:" + it);
            }
            
            if(DEBUG)
            {
                loge(new Exception(), "mSaveInfo.curPositon:" + mSaveInfo.curPositon);
            }
            
            if( mHelper.isSurfaceResdy() && null != mPlayer )
            {
                mPlayer.setDisplay(mSurface);           
            }
            
            if( mSaveInfo.state == STATE.ERROR)
            {
                mSaveInfo.resuming = true;
                startup(); 
            }   
            
        }
        


        /**
         * Shrinks the surface, then resets and releases any player, publishing IDLE and END so
         * observers see the teardown; clearAllState also resets the target to IDLE. Focus is given
         * up even with no player.
         */
        @Override
        public void releasePlayer(boolean clearAllState)
        {
            if(DEBUG)
            {
                loge(new Exception(), "");
            }
            
            ClearScreen();

            if (null != mPlayer ) 
                {
                mPlayer.reset();                  
                setState(IDLE);
                mPlayer.release();
                setState(END);
                mPlayer = null;
            }
            
            if(clearAllState)
            {
                mTargetState = IDLE;
            }
            abandonAudioFocus();
        }
        
        

        
        
        
        /**
         * Setting the holder to 1 by 1 pixel shrinks the picture area so no stale frame stays
         * visible.
         */
        void ClearScreen()
        {
            if(null != mSurface)
            {
                mSurface.setFixedSize(1, 1);
            }
        }

        /**
         * The incoming volume is on a 0 to 1000 scale: with a stream maximum of 15, volumepercent
         * is 1000/15, about 66.7, so volume 500 becomes 500/66.7, which truncates to 7.
         */
        @Override
        public void setVolume(int volume)
        {
            if(null == mAudioManager)
            {
                mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        
            }
        
            if(null != mAudioManager)
            {
                int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                
                mSaveInfo.volumepercent = (float)1000 / (float)maxVolume;
                
                mSaveInfo.volume = volume;
                
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)(mSaveInfo.volume/mSaveInfo.volumepercent), AudioManager.FLAG_SHOW_UI);    
            }
        }
         



        @Override
        public int RP_Out_Next()
        {    
            // The next request is sent with "PARAMS_KEY_NEXT_FROM_RP" set to 1 in the bundle;
            // previous sends no bundle.
            Bundle data = MediaParamsEntity.buildIntData(new Bundle()
                    , "PARAMS_KEY_NEXT_FROM_RP"
                    , 1);
            return RCMPApplication.getCommEngine().sendCommand(RCMP_COMMANDS.RP_VIDEO_NEXT_INDEX.ordinal(), data);
        }

        @Override
        public int RP_Out_Previous()
        {            
            return RCMPApplication.getCommEngine().sendCommand(RCMP_COMMANDS.RP_VIDEO_PREVIOUS_INDEX.ordinal(), null);
        }

        @Override
        public int RP_Out_Prepared(Bundle data)
        {
            return RCMPApplication.getCommEngine().sendCommand(RCMP_COMMANDS.RP_VIDEO_PREPARED_INDEX.ordinal(), data);
        } 

        /**
         * While the controller is hidden, play info is not sent and 1 is returned in place of a
         * send result.
         */
        @Override
        public int RP_Out_Info(Bundle data)
        {
            if(false == mControllerShowing)
            {
                return 1;
            }
            else
            {
                return RCMPApplication.getCommEngine().sendCommand(RCMP_COMMANDS.RP_VIDEO_PLAYINFO_INDEX.ordinal(), data);
            }
        }
        
        @Override
        public int RP_Out_STATECHANGED(Bundle data)
        {
            return RCMPApplication.getCommEngine().sendCommand(RCMP_COMMANDS.RP_VIDEO_STATE_INDEX.ordinal(), data);
        }

        /**
         * Returns 1 without sending anything.
         */
        @Override
        public int RP_Out_VolumeChanged(Bundle data)
        {
            return 1;
        }
    
        @Override
        public int RP_Out_Error(Bundle data)
        {
            return RCMPApplication.getCommEngine().sendCommand(RCMP_COMMANDS.RP_VIDEO_ERROR_INDEX.ordinal(), data);
        }
        
        
        /**
         * Needs a non-null player; after releasePlayer this call would throw.
         */
        @Override
        public int getWidth()
        {
           return mPlayer.getVideoWidth();
        }

        @Override
        public int getHeight()
        {
            return mPlayer.getVideoHeight();
        }
        
        @Override
        public int RP_Out_LaunchedACK()
        {            
            return RCMPApplication.getCommEngine().sendCommand(RCMP_COMMANDS.RP_VIDEO_LAUNCHED_ACK_INDEX.ordinal(), null);
        }
        
        @Override
        public int RP_Out_Eixted()
        {            
            return RCMPApplication.getCommEngine().sendCommand(RCMP_COMMANDS.RP_VIDEO_EXIT_INDEX.ordinal(), null);
        }

        /**
         * Controls whether RP_Out_Info sends anything.
         */
        @Override
        public void updateControllerStatus( boolean isShowing)
        {
            mControllerShowing = isShowing;
        }

        /**
         * Binds to a new Activity context: the surface is re-found, initPlayer reloads the URL and
         * playlist from the new Intent and sets the target to IDLE, and a player that was playing
         * or paused is re-bound by startup, then play.
         */
        @Override
        public void restorePlayerModel(Context inContext)
        {
            
            if(DEBUG)
            {
                loge(new Exception(), "");
            }
            mContext = null;
            mContext = inContext;
            
            mSurfaceView = null;
            
            initSurfaceCallback();
            
            initPlayer();
            
            if(  ( null != mPlayer )
                    &&
                 (   ( mSaveInfo.state == STATE.STARTED && mPlayer.isPlaying()) 
                         || mSaveInfo.state == STATE.PAUSED                    
                )
              )
            {
                startup(); 
                play();
            }
        }
        
        
        
        
        
        
        
        
        
        
        
        /**
         * Created lazily by requestScreenOn and nulled on release, so at most one lock is held at
         * a time.
         */
        private PowerManager powerManager = null;
        private PowerManager.WakeLock wakeLock = null;
        /**
         * Keeps the screen bright while playing; a lock that already exists is neither created nor
         * acquired again.
         */
        private void requestScreenOn()
        {
            Log.i("Maren", "requestScreenOn");
            // acquire screen on
            synchronized (powerManager)
            {
                if (wakeLock == null)
                {
                    wakeLock = powerManager
                            .newWakeLock(
                                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                                            | PowerManager.ACQUIRE_CAUSES_WAKEUP
                                            | PowerManager.ON_AFTER_RELEASE,
                                    "examplecorp_suite_video_lock");
                    wakeLock.acquire();
                }
            }
        }

        /**
         * Releases and forgets the lock, so the next STARTED state creates a fresh one.
         */
        private void releaseScreenOn()
        {
            Log.i("Maren", "releaseScreenOn");
            synchronized (powerManager)
            {
                if (wakeLock != null)
                {
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        }

        /**
         * Called from setState for every state other than STARTED; it releases the lock at once.
         */
        private void releaseScreenOnTimed()
        {
            releaseScreenOn();
        }

        @Override
        public int RP_Out_RC_To_Foreground()
        {
            return RCMPApplication.getCommEngine().sendCommand(RCMP_COMMANDS.RP_VIDEO_REQ_RC_TO_FOREGROUND_INDEX.ordinal(), null);
        }

		/**
		 * Only swaps the context; unlike restorePlayerModel, it does not re-find the surface or
		 * reload the Intent.
		 */
		@Override
		public void setContext(Context con) {
			mContext = con;
			
		}

		/**
		 * After playback completes, rewinds to the start unless the position is already 0; seek
		 * ignores the request unless the state is PREPARED, STARTED, PAUSED or COMPLETED.
		 */
		@Override
		public void onComplete() {
			int pos = getCurrentPos();

			if (DEBUG) {
				loge(new Exception(), "pos:" + pos);
			}
			if (pos != 0) {
				seek(0);
			}
		}

     
}
