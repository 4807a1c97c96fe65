package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;
import com.galvalia.screenshare.premium.events.IDownloadEventsListener;
import com.galvalia.screenshare.premium.runnables.FaviconUpdaterRunnable;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.SlideMenu;
import com.galvalia.screenshare.premium.view.SpdWebView;
import com.galvalia.screenshare.premium.view.SpdWebViewClient;
import com.galvalia.screenshare.suite.browser.R;
import java.util.List;

/**
 * The activity itself serves as the touch, slide-menu, download-event, download and picture
 * listener for the web views it wires up.
 */
@SuppressLint("NewApi")
public class MainActivity extends Activity implements
        View.OnTouchListener,
        SlideMenu.onMenuClickListener,
        IDownloadEventsListener,
        DownloadListener,
        WebView.PictureListener {
    /**
     * Shared by both addView calls in showCustomView. The child fills its parent and is centered.
     */
    protected static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT, Gravity.CENTER);
    /**
     * Non-null exactly while a fullscreen custom view is showing. The JS dialogs and
     * showCustomView test it, and hideCustomView clears it.
     */
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private ViewFlipper mViewFlipper;
    private SpdWebView mCurrentWebView;
    private List<SpdWebView> mWebViews;
    private FrameLayout mFullscreenContainer;
    /**
     * Static, so the poster is decoded once and shared by every instance of this activity.
     */
    private static Bitmap mDefaultVideoPoster = null;
    /**
     * Static and inflated with no parent. The same view object is returned for every video load,
     * and it keeps the context of the first activity that inflated it.
     */
    private static View mVideoProgressView = null;
    /**
     * Black backdrop for the fullscreen view. It is added to the decor view, above the page
     * content.
     */
    static class FullscreenHolder extends FrameLayout {
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(
                    android.R.color.black));
        }
        /**
         * Consuming every touch the contents leave unhandled keeps it from reaching the web views
         * underneath.
         */
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // let contents inside do anything they want.
            return true;
        }
    }
    private VideoView mCustomVideoView;
    /**
     * Shows a WebView custom view (usually video) fullscreen. Only one can show at a time.
     */
    public void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "showCustomView ...." + mCustomViewContainer );
        // A custom view is already showing. The new one is refused by telling WebView it was
        // hidden, and the current one stays.
        if (mCustomViewContainer != null){
            callback.onCustomViewHidden();
            if(Constants.DEBUG_ALL) Log.e("BrowserActivity", "hide current CustomView ...." + mCustomViewContainer);
        }else{
            // HTML5 video arrives as a FrameLayout whose focused child is a VideoView. In that
            // case the activity drives playback itself.
            if(view instanceof FrameLayout && ((FrameLayout)view).getFocusedChild() instanceof VideoView){
                if (Constants.DEBUG_ALL){
                    Log.e("BrowserActivity", "frame layout : " + view.getClass().getName());
                }
                if (Constants.DEBUG_ALL){
                    Log.e("BrowserActivity", "custom view : " + ((FrameLayout)view).getFocusedChild().getClass().getName());
                }
                if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "showCustomView 2 ...." + mCustomViewContainer );
                mCustomViewContainer = (FrameLayout)view;
                mCustomViewCallback = callback;
                mCustomVideoView = (VideoView)mCustomViewContainer.getFocusedChild();
                getWindow().getDecorView();
                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                mFullscreenContainer = new FullscreenHolder(this);
                // The view goes into the holder first, then the holder into the decor.
                // hideCustomView removes only the holder.
                mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
                decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
                updateFullscreenStatus(true);
                // When playback ends the fullscreen view is dismissed. hideCustomView is a no-op
                // if it was already hidden.
                mCustomVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (mCustomViewContainer != null) {
                            mp.stop();
                        }
                        hideCustomView();

                    }
                });
                // Returning false lets MediaPlayer go on to call the completion listener, so an
                // error also closes the fullscreen view.
                mCustomVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        return false;
                    }
                });

                // Playback starts here. The VideoView does not start on its own once it is
                // attached.
                mCustomVideoView.start();
            }else{
                getWindow().getDecorView();
                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                mFullscreenContainer = new FullscreenHolder(this);
                mFullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
                decor.addView(mFullscreenContainer, COVER_SCREEN_PARAMS);
                mCustomViewContainer = (FrameLayout)view;
                updateFullscreenStatus(true);
                mCustomViewCallback = callback;

            }
            if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "showCustomView 3 ...." + mCustomViewContainer );

        }
    }
    /**
     * Safe to call repeatedly. It does nothing unless a custom view is showing.
     */
    public void hideCustomView() {
        if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "hideCustomView 0..." + mCustomViewContainer   );
        if (mCustomViewContainer != null) {
            updateFullscreenStatus(false);
            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "hideCustomView 1..." + mCustomViewContainer   );
            // WebView is notified before the holder leaves the decor. Clearing
            // mCustomViewContainer afterwards lets the next showCustomView be accepted.
            mCustomViewCallback.onCustomViewHidden();
            if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "hideCustomView 2..." + mCustomViewContainer   );
            decor.removeView(mFullscreenContainer);
            mFullscreenContainer = null;
            mCustomViewContainer = null;
            if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "hideCustomView 3..." + mCustomViewContainer   );


        }
    }

    /**
     * Starts true, so refresh broadcasts in onProgressChanged are sent until the activity reports
     * it has resumed.
     */
    private boolean mActivityInPause = true;
    /**
     * Attaches listeners and clients to whatever mCurrentWebView is at the moment. Call it again
     * after mCurrentWebView is switched to another view.
     */
    private void initializeCurrentWebView() {
        mCurrentWebView.setDownloadListener(this);
      mCurrentWebView.setWebViewClient(new SpdWebViewClient(MainActivity.this));
        mCurrentWebView.setOnTouchListener(this);
        mCurrentWebView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                final WebView webView = ((WebView) v);
                final WebView.HitTestResult result = webView.getHitTestResult();
                // Which menu is built depends on what was long-pressed. Ids such as 11 and 14
                // stand for different actions under different hit types, so every intent also
                // carries the hit type.
                int _TYPE = result.getType();
                if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "_TYPE = "+_TYPE + " : "+result.getExtra());
                if (_TYPE == HitTestResult.SRC_ANCHOR_TYPE || _TYPE == HitTestResult.ANCHOR_TYPE
                        ||  _TYPE == HitTestResult.IMAGE_ANCHOR_TYPE) {
                    Intent i = new Intent();
                    i.putExtra("EXTRA_ID_TYPE", _TYPE);

                    i.putExtra("EXTRA_ID_URL", result.getExtra());
                    if (_TYPE == HitTestResult.SRC_IMAGE_ANCHOR_TYPE ) {
                        // Cleared before each href request. Any value present afterwards cannot be
                        // left over from an earlier long-press.
                        mSelectedImageAnchorUrl = null;
                            // the handler receives the href of the focused node
                            Message hrefMsg =  mH.obtainMessage(5000);
                            webView.requestFocusNodeHref(hrefMsg);

                        if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "SRC_IMAGE_ANCHOR_TYPE : "+result.getExtra());
                    } else if (Constants.DEBUG_ALL) {
                        Log.e("BrowserActivity", "_TYPE = "+_TYPE + " : "+result.getExtra());
                    }
                    // All items in this branch share one intent, so they all carry the same type
                    // and URL.
                    MenuItem open = menu.add(Menu.NONE, 11, Menu.NONE, R.string.browser_Main_MenuOpen);
                    open.setIntent(i);

                    MenuItem openInNewTab = menu.add(Menu.NONE, 12, Menu.NONE, R.string.browser_Main_MenuOpenNewTab);
                    openInNewTab.setIntent(i);

                    MenuItem openInRemoteWindow = menu.add(Menu.NONE, 13, Menu.NONE, R.string.browser_Main_MenuOpenInRemoteWindow);
                    openInRemoteWindow.setIntent(i);

                    MenuItem copyLinkUrl = menu.add(Menu.NONE, 15, Menu.NONE, R.string.browser_Main_MenuCopyLinkUrl);
                    copyLinkUrl.setIntent(i);

                    MenuItem download = menu.add(Menu.NONE, 14, Menu.NONE, R.string.browser_Main_MenuDownload);
                    download.setIntent(i);

                    MenuItem shareLinkUrl = menu.add(Menu.NONE, 17, Menu.NONE, R.string.browser_Main_MenuShareLinkUrl);
                    shareLinkUrl.setIntent(i);

                    menu.setHeaderTitle(i.getStringExtra("EXTRA_ID_URL"));
                } else if (_TYPE == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    Intent i = new Intent();
                    i.putExtra("EXTRA_ID_TYPE", _TYPE);
                    i.putExtra("EXTRA_ID_URL", result.getExtra());
                    mSelectedImageAnchorUrl = null;
                        // the handler receives the href of the focused node
                        Message hrefMsg =  mH.obtainMessage(5000);
                        webView.requestFocusNodeHref(hrefMsg);

                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "SRC_IMAGE_ANCHOR_TYPE : "+result.getExtra());
                    MenuItem openInNewTab = menu.add(Menu.NONE, 12, Menu.NONE, R.string.browser_Main_MenuOpenNewTab);
                    openInNewTab.setIntent(i);

                    MenuItem openInRemoteWindow = menu.add(Menu.NONE, 13, Menu.NONE, R.string.browser_Main_MenuOpenInRemoteWindow);
                    openInRemoteWindow.setIntent(i);

                    MenuItem copyLinkUrl = menu.add(Menu.NONE, 15, Menu.NONE, R.string.browser_Main_MenuCopyLinkUrl);
                    copyLinkUrl.setIntent(i);
                    MenuItem downUrl = menu.add(Menu.NONE, 14, Menu.NONE, R.string.browser_Main_MenuDownUrl);
                    downUrl.setIntent(i);

                    MenuItem shareLinkUrl = menu.add(Menu.NONE, 17, Menu.NONE, R.string.browser_Main_MenuShareLinkUrl);
                    shareLinkUrl.setIntent(i);

                    MenuItem viewImage = menu.add(Menu.NONE, 18, Menu.NONE, R.string.browser_Main_MenuViewImage);
                    viewImage.setIntent(i);
                    MenuItem openImageInNewWindow = menu.add(Menu.NONE, 19, Menu.NONE, R.string.browser_Main_MenuOpenImageInNewWindow);
                    openImageInNewWindow.setIntent(i);
                    MenuItem openImageInRemoteDevice = menu.add(Menu.NONE, 20, Menu.NONE, R.string.browser_Main_MenuOpenImageInRemoteDevice);
                    openImageInRemoteDevice.setIntent(i);

                    MenuItem downloadImage = menu.add(Menu.NONE, 21, Menu.NONE, R.string.browser_Main_MenuDownloadImage);
                    downloadImage.setIntent(i);
                    MenuItem shareImageUrl = menu.add(Menu.NONE, 22, Menu.NONE, R.string.browser_Main_MenuShareImageUrl);
                    shareImageUrl.setIntent(i);

                    menu.setHeaderTitle(i.getStringExtra("EXTRA_ID_URL"));
                }


            else if (_TYPE == HitTestResult.IMAGE_TYPE ) {
                final Intent i = new Intent();
                i.putExtra("EXTRA_ID_TYPE", _TYPE);
                i.putExtra("EXTRA_ID_URL", result.getExtra());
                final MenuItem viewimage = menu.add(Menu.NONE, 11,
                        Menu.NONE, R.string.browser_Main_MenuViewImage);
                viewimage.setIntent(i);
                MenuItem copyLinkUrl = menu.add(Menu.NONE, 15,
                        Menu.NONE, R.string.browser_Main_MenuCopyImageUrl);
                copyLinkUrl.setIntent(i);
                MenuItem openInRemoteWindow = menu.add(Menu.NONE, 13,
                        Menu.NONE, R.string.browser_Main_MenuOpenInRemoteWindow);
                openInRemoteWindow.setIntent(i);
                MenuItem downClinkUrl = menu.add(Menu.NONE, 14,
                        Menu.NONE, R.string.browser_Main_MenuDownloadImage);
                downClinkUrl.setIntent(i);
                MenuItem shareLinkUrl = menu.add(Menu.NONE, 17,
                        Menu.NONE, R.string.browser_Main_MenuShareImageUrl);
                shareLinkUrl.setIntent(i);

                menu.setHeaderTitle(result.getExtra());
            } else if (_TYPE == HitTestResult.EMAIL_TYPE) {
                // Unlike the other items, this one targets MainActivity explicitly, with its own
                // action and a mailto: URI built from the hit extra.
                Intent sendMail = new Intent(MainActivity.this, MainActivity.class);
                sendMail.putExtra("EXTRA_ID_TYPE", _TYPE);
                sendMail.setAction("com.galvalia.screenshare.missemailapk.VIEW");
                sendMail.setData(Uri.parse("mailto:"+result.getExtra()));
                if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "mail ext = "+result.getExtra());
                MenuItem mailItem = menu.add(Menu.NONE, 16,
                        Menu.NONE, R.string.browser_Main_MenuSendEmail);
                mailItem.setIntent(sendMail);

                Intent intent = new Intent();
                intent.putExtra("EXTRA_ID_TYPE", _TYPE);
                intent.putExtra("EXTRA_ID_URL", result.getExtra());

                MenuItem copyLinkUrl = menu.add(Menu.NONE, 15,
                        Menu.NONE, R.string.browser_Main_MenuCopyEmailUrl);
                copyLinkUrl.setIntent(intent);

                MenuItem ShareLinkUrl = menu.add(Menu.NONE, 17,
                        Menu.NONE, R.string.browser_Main_MenuShareEmailUrl);
                ShareLinkUrl.setIntent(intent);

                menu.setHeaderTitle(result.getExtra());
            }

        }
    });
        // The chrome client is installed only once. Calling initializeCurrentWebView again keeps
        // the existing client.
        if(mCurrentWebView.getWebChromeClient() == null){
            mCurrentWebView.setWebChromeClient(new WebChromeClient() {

                // file chooser with an accept type
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType)
                {
                    // Only one chooser may be pending at a time. While mUploadMessage is set,
                    // later requests are ignored. Request code 2 identifies the result.
                    if(mUploadMessage == null){
                        mUploadMessage = uploadMsg;
                        Intent i = createDefaultOpenableIntent();
                        MainActivity.this.startActivityForResult(i, 2);
                    }
                }

                // file chooser without an accept type
                public void openFileChooser(ValueCallback<Uri> uploadMsg)
                {
                    openFileChooser(uploadMsg, "");
                }

                // file chooser with an accept type and a capture hint
                public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                            String acceptType,
                                            String capture)
                {

                    openFileChooser(uploadMsg, acceptType);
                    if(mUploadMessage == null){
                        mUploadMessage = uploadMsg;
                    }
                }
                @Override
                public Bitmap getDefaultVideoPoster() {

                    if (mDefaultVideoPoster == null) {
                        mDefaultVideoPoster = BitmapFactory.decodeResource(
                                MainActivity.this.getResources(), R.drawable.browser_default_video_poster);
                    }
                    return mDefaultVideoPoster;
                }
                @Override
                public View getVideoLoadingProgressView() {
                    if (mVideoProgressView == null) {
                        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                        mVideoProgressView = inflater.inflate(R.layout.browser_video_loading_progress, null);
                    }
                    return mVideoProgressView;
                }
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onShowCustomView");
                    MainActivity.this.showCustomView(view, callback);


                }

                @SuppressWarnings("deprecation")
                @Override
                public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onShowCustomView with orientation = "+requestedOrientation);
                    MainActivity.this.showCustomView(view, callback);

                }
                @Override
                public void onHideCustomView() {
                    MainActivity.this.hideCustomView();
                }

                // Grant twice the required storage.
                @Override
                public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                    // For example, a requirement of 5 MB is granted a 10 MB quota. The current
                    // quota does not enter into it.
                    quotaUpdater.updateQuota(2 * requiredStorage);
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    ((SpdWebView) view).setProgress(newProgress);
                    if (Constants.DEBUG_ALL) Log.i("BrowserActivity", "onProgressChanged :"+newProgress);
                    // On full load, cookies are synced and the go button is updated.
                    if (newProgress == 100){
                        CookieSyncManager.getInstance().sync();
                        updateInsideGoButton(view, false);
                    }
                    setProgress(view, newProgress);
                    if (Constants.DEBUG_ALL) Log.i("BrowserActivity", "onProgressChanged :"+newProgress);
                    // While the activity is paused, a broadcast tells listeners which tab to
                    // refresh. It is sent only for views held in mWebViews, and the index is taken
                    // from the ordered list.
                    if(mActivityInPause){
                        int pos = mWebViews.indexOf(view);
                        if(pos >=0){
                            Intent intent = new Intent("com.galvalia.browser.refreshwebview");
                            intent.putExtra("index", getAllWebViewsWithOrder().indexOf(view));
                            sendBroadcast(intent);
                        }
                    }
                }
                @Override
                public void onReceivedIcon(final WebView view, Bitmap icon) {

                    // Favicon storage runs on its own thread rather than the UI thread. Both the
                    // current and the original URL are passed along.
                    new Thread(new FaviconUpdaterRunnable(MainActivity.this,
                            view.getUrl(), view.getOriginalUrl(), icon)).start();
                    if (view instanceof SpdWebView) {
                        updateInsideGoButton(view, false);
                    }
                    super.onReceivedIcon(view, icon);
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                    boolean rc = false;

                    // WebView supplies a transport in resultMsg.obj. The new view must be set on
                    // it before the message is sent.
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;

                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onCreateWindow ... views number = " + mViewFlipper.getChildCount() );
                    // When memory is short, the idlest tab is dropped once 6 or more exist, making
                    // room for the new one.
                    if(needMoreFreeMemory()){
                        // page limit while memory is short
                        if (mViewFlipper.getChildCount() >= 6) {
                            removeIdlestPage((SpdWebView) view);
                        }
                    }

                    int currIndex = mViewFlipper.getDisplayedChild();
                    // This relies on mCurrentWebView being the tab addTab just opened. If addTab
                    // fails, false is returned and the message is never sent, which tells WebView
                    // that no window was created.
                    if (addTab(false, currIndex, true)) {
                        transport.setWebView(mCurrentWebView);
                        resultMsg.sendToTarget();
                        rc = true;
                    }
                    return rc;
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    // Only the visible tab updates the title, but history is recorded for every
                    // tab.
                    if(view == mCurrentWebView){
                        updateTitle();
                    }
                    startHistoryUpdaterRunnable(title, view.getUrl(), view.getOriginalUrl());
                    super.onReceivedTitle(view, title);
                }

                @Override
                public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onJsAlert");
                    // The fullscreen holder sits above everything in the decor, so it is dismissed
                    // first to keep the dialog visible.
                    if (mCustomViewContainer != null) {
                        hideCustomView();
                    }
                    // Not cancelable, so the user must press OK, and the JsResult is always
                    // completed. A page stays blocked until its result is confirmed or cancelled.
                    new AlertDialog.Builder(view.getContext())
                            .setTitle(R.string.browser_Commons_JavaScriptDialog)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            result.confirm();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                }

                @Override
                public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onJsConfirm");
                    if (mCustomViewContainer != null) {
                        hideCustomView();
                    }
                    new AlertDialog.Builder(view.getContext())
                            .setTitle(R.string.browser_Commons_JavaScriptDialog)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            result.confirm();

                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            result.cancel();
                                        }
                                    })
                            .setCancelable(false)
                            .create()
                            .show();
                    return true;
                }

                @Override
                public boolean onJsPrompt(WebView view, String url, String message,
                                          String defaultValue, final JsPromptResult result) {
                    if (Constants.DEBUG_ALL) Log.e("BrowserActivity", "onJsPrompt");
                    if (mCustomViewContainer != null) {
                        hideCustomView();
                    }
                    LayoutInflater factory = LayoutInflater.from(MainActivity.this);
                    final View v = factory.inflate(R.layout.browser_javascript_prompt_dialog, null);
                    ((TextView) v.findViewById(R.id.JavaScriptPromptMessage)).setText(message);
                    ((EditText) v.findViewById(R.id.JavaScriptPromptInput)).setText(defaultValue);
                    // The input is read when OK is pressed, so the user's edits are returned. A
                    // cancel by any route ends the prompt with result.cancel().
                    new AlertDialog.Builder(view.getContext())
                            .setTitle(R.string.browser_Commons_JavaScriptDialog)
                            .setView(v)
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            String value = ((EditText) v.findViewById(R.id.JavaScriptPromptInput)).getText()
                                                    .toString();
                                            result.confirm(value);
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel,
                                    new AlertDialog.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int whichButton) {
                                            result.cancel();
                                        }
                                    })
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            result.cancel();
                                        }
                                    })
                            .show();
                    return true;
                }
                @Override
                public void onGeolocationPermissionsShowPrompt(
                        String origin, final GeolocationPermissions.Callback callback) {
                    if (Constants.DEBUG_ALL) Log.i("BrowserActivity", "onGeolocationPermissionsShowPrompt()");
                    // The super call comes before the dialog is built. The dialog uses the current
                    // tab's context, not the context of the view that asked.
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                    final String mOrigin = origin;

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            mCurrentWebView.getContext());
                    builder.setTitle(R.string.browser_alert_title);
                    builder.setMessage(R.string.browser_geo_location_prompt)
                            .setCancelable(false)
                            .setPositiveButton(R.string.browser_Commons_Yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The third argument, false, means the answer is not
                                            // remembered. The origin is asked again on its next
                                            // request.
                                            callback.invoke(mOrigin, true, false);
                                        }
                                    })
                            .setNegativeButton(R.string.browser_Commons_No,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            callback.invoke(mOrigin, false, false);
                                        }
                                    });
                    AlertDialog alert = builder.create();

                    alert.show();

                }

            });}
    }

    /**
     * Static, so a pending upload callback is shared across instances of the activity.
     */
    private static ValueCallback<Uri> mUploadMessage;
    private Intent createDefaultOpenableIntent() {
        // Create and return a chooser with the default OPENABLE
        // actions including the camera, camcorder and sound
        // recorder.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent chooser = createChooserIntent(createCameraIntent(),
                createCamcorderIntent(), createSoundRecorderIntent());
        chooser.putExtra(Intent.EXTRA_INTENT, i);
        return chooser;
    }
    private String mSelectedImageAnchorUrl;
    private Intent createChooserIntent(Intent ...intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        // The varargs array becomes the initial intents, shown alongside the targets of the
        // EXTRA_INTENT set by the caller.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        return chooser;
    }

}
