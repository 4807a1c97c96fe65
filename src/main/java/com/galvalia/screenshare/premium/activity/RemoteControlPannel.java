/*
 * Shows a remote device's browser page as an image and sends it commands: page up or down, stop
 * loading, open a URL, refresh and back. A broadcast receiver is registered from onResume to
 * onPause. It takes connection status, page-info JSON and image file paths from the sharing
 * service, and passes UI updates to handleMessage through mHandler. Every outgoing panel command
 * goes through sendRemoteControlCmd. It first checks the service and app connections, reconnecting
 * or showing a dialog when needed, and then sends a JSON packet with the command and the image
 * view's size. Static fields keep the controlling flag, the controller state and the last page
 * image across instances, and finish and onDestroy reset them.
 */
package com.galvalia.screenshare.premium.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvalia.screenshare.ExConstants;
import com.galvalia.screenshare.browser.MyScreenShareService;
import com.galvalia.screenshare.premium.model.adapter.UrlSuggestionCursorAdapter;
import com.galvalia.screenshare.premium.providers.BookmarksProviderWrapper;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.view.RemoteImageView;
import com.galvalia.screenshare.suite.browser.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that mHandler, built in onCreate with this activity as its
 * callback, delivers REFRESH_PAGE_IMAGE and REFRESH_PAGE_INFO to handleMessage.
 */
public class RemoteControlPannel extends Activity implements Handler.Callback {
	private static final String TAG = "RemoteControlPannel";
	private static final boolean DEBUG = true;

	/**
	 * Keys of the JSON command packet built in sendRemoteControlCmd; the action key is also read
	 * back from incoming panel-state packets in the receiver.
	 */
	public static final String REMOTE_CONTROL_ACTION = "rc_action";
	public static final String REMOTE_CONTROL_FRAMEWIDTH = "v_width";
	public static final String REMOTE_CONTROL_FRAMEHEIGHT = "v_height";
	
	/**
	 * Command and state codes: sent as the rc_action value, read from remote packets, and stored
	 * through setControllerState.
	 */
	public static final int REMOTECONTROL_EMPTY = -1;
	public static final int REMOTECONTROL_OPENED = 0;
	public static final int REMOTECONTROL_CLOSE = 1;
	public static final int REMOTECONTROL_UPDATE_POS = 2;
	public static final int REMOTECONTROL_STOP_LOADING = 3;
	public static final int REMOTECONTROL_LOAD_URL = 4;
	public static final int REMOTECONTROL_PAGE_UP = 5;
	public static final int REMOTECONTROL_PAGE_DOWN = 6;
	public static final int REMOTECONTROL_OPENING = 7;
	
	/**
	 * Keys the receiver expects in the page-info JSON; each is read with a getter that throws when
	 * the key is absent.
	 */
	public static final String PAGE_TITLE = "title";
	public static final String PAGE_URL = "url";
	public static final String PAGE_SCROLL_X = "scroll_x";
	public static final String PAGE_SCROLL_Y = "scroll_y";
	public static final String PAGE_SCALE = "scale";
	public static final String PAGE_VIEW_WIDTH = "width";
	public static final String PAGE_VIEW_HEIGHT = "height";
	public static final String PAGE_IS_LOADING = "is_loading";

    private AlertDialog mSingleAlertDlgEx;
    
    ProgressDialog mProgressDlg;
    private MyScreenShareService mScreenShareService;
    
    private RemoteImageView mWebImageView;
    private TextView mRemotePageTitleView;

    /**
     * Static, so the last decoded page image outlives this activity instance; handleMessage reuses
     * it when page info arrives after the image.
     */
    private static Bitmap mWebViewImage = null;
    private ImageButton mImagePageUp,mImagePageDown; 

    private CheckBox mOpenInRemoteCheckBox;
    private AutoCompleteTextView mRealUrlEditText;
    private TextView mUrlTextView;
    
    /**
     * Message codes posted to mHandler from the receiver and handled in handleMessage.
     */
    private static final int REFRESH_PAGE_IMAGE = 1;
    private static final int REFRESH_PAGE_INFO = 2;
    
    /**
     * Mirrors the checkbox: true sends typed URLs to the remote browser, false opens them locally.
     */
    private boolean mOpenInRemote = true;
    
    Handler mHandler;
    /**
     * Set from page info; it chooses between stop and open in doOpenOrStop and picks the
     * right-hand icon in updateInsideGoButton.
     */
    private boolean mRemoteWebpageIsLoading = false;
    
    private String mRemoteUrl;
    private String mRemoteTitle;
    private int mScrollX = 0;
    private int mScrollY = 0;
    private float mScale = 1.0f;
    /**
     * Remote page size from page info, 320x320 until the first info arrives; it is passed along
     * with each image so the view knows the page's dimensions.
     */
    private int mImageWidth = 320;
    private int mImageHeight = 320;
    
	/**
	 * Static state read through the static accessors; onCreate and onNewIntent set the controlling
	 * flag, finish and onDestroy clear it.
	 */
	private static boolean mIsControlling = false;
	private static int mControledByremoteState = REMOTECONTROL_EMPTY;
	
    /**
     * Runs for each broadcast with the shared action; the integer command extra selects the case,
     * and codes without a case, such as 11, are ignored.
     */
    private BroadcastReceiver mBrowserSyncReceiver = new BroadcastReceiver() {
    	@Override
        public void onReceive(Context context, Intent intent) {
    		
            String action = intent.getAction();
            int bCmd;
            if ("com.galvalia.screenshare.browser.ACTION".equals(action)) {
            	// When the command extra is absent this reads 0, which matches no case and does
            	// nothing.
            	bCmd = intent.getIntExtra("com.galvalia.screenshare.browser.command", 0);
            	switch (bCmd) {
            	case 1:
					if (DEBUG) Log.e(TAG, "onReceived : OPEN_REMOTE_URL_CMD :" + intent.getAction());
					break;
				case 2:
					if (DEBUG) Log.e(TAG, "onReceived : DISMISS_SPIN_UI_CMD :" + intent.getAction());
					dismissSpinUI();
					
					break;
				case 3:
					if (DEBUG) Log.e(TAG, "onReceived : NOTIFY_REMOTE_NETWORK_CHANGED_CMD :" + intent.getAction());
					boolean bConnected = intent.getBooleanExtra("network_changed", false);
					break;
					
				case 4:
					if (DEBUG) Log.e(TAG, "onReceived : SHOW_UPDATEAPP_DLG_CMD :" + intent.getAction());
					break;
				case 5:
					if (DEBUG) Log.e(TAG, "onReceived : APPLY_PREFERENCES_CMD :" + intent.getAction());
					break;
				case 6:
					if (DEBUG) Log.e(TAG, "onReceived : NOTIFY_SERVICE_CONNECT_CMD :" + intent.getAction());
					boolean isConnected = intent.getBooleanExtra("is_connected", true);
					// The service link itself is down, so the user is asked to set it up; once it
					// is back, the alert closes and the remote app connection is relaunched.
					if(!isConnected){
						showConnectionServiceAlertDlg();
					}
					else{
						hideConnectionServiceAlertDlg();
						connectRemoteBrowser();
					}
					break;
					
				case 7:
					if (DEBUG) Log.e(TAG, "onReceived : NOTIFY_BROWSER_CONNECT_CMD :" + intent.getAction());
					boolean isAppConnected = intent.getBooleanExtra("is_connected", true);
					// Once the remote app is connected, the panel announces itself as open so the
					// remote can send page data; otherwise it retries and waits behind a spinner.
					if(isAppConnected){
						sendRemoteControlCmd(REMOTECONTROL_OPENED);
						dismissSpinUI();
					}
					else{
						connectRemoteBrowser();
						showSpinUI(R.string.browser_wait_for_browsers_connected);
					}
					break;
					
				case 8:
					if (DEBUG) Log.e(TAG, "onReceived : DISMISS_SPIN_UI_EX_CMD :" + intent.getAction());
					dismissSpinUI();
					break;
				case 9:
					if (DEBUG) Log.e(TAG, "onReceived : NOTIFY_LOCAL_NETWORK_STATUS_CMD :" + intent.getAction());
					break;
					
				case 10:
					dismissSpinUI();
					byte[] infoData = intent.getByteArrayExtra("remote_info");
					// Keys are read in order, so if one is missing, the fields before it keep
					// their new values, the rest keep their old ones, and no refresh is posted.
					// Example:
					// {"title":"T","url":"u","scroll_x":0,"scroll_y":120,"scale":1.5,"width":980,"height":3000,"is_loading":false}
					// sets the page size to 980x3000 and shows the open icon.
					if(infoData != null){
						try {
							JSONObject js = new JSONObject(new String(infoData));
							mRemoteTitle = js.getString(PAGE_TITLE);
							mRemoteUrl = js.getString(PAGE_URL);
							mScrollX = js.getInt(PAGE_SCROLL_X);
							mScrollY = js.getInt(PAGE_SCROLL_Y);
							mScale = (float)js.getDouble(PAGE_SCALE);
							mImageWidth = js.getInt(PAGE_VIEW_WIDTH);
							mImageHeight = js.getInt(PAGE_VIEW_HEIGHT);
							mRemoteWebpageIsLoading = js.getBoolean(PAGE_IS_LOADING);
							Log.d(TAG, "SHOW_REMOTE_WEBVIEW_INFO : page = " + mRemoteTitle);
							
							// The views are updated in handleMessage rather than here; this only
							// stores the values.
							mHandler.obtainMessage(REFRESH_PAGE_INFO, 0, 0).sendToTarget(); 
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					
					break;
					
				case 12:
					String pageImageName = intent.getStringExtra("r_image_name");
					String imginfo = intent.getStringExtra("r_image_info");
					int state = intent.getIntExtra("r_image_state", 99999);
					
					// decodeFile returns null for a missing or undecodable file; that frame is
					// then skipped and the previous image stays on screen.
					Bitmap bitmap =  BitmapFactory.decodeFile(pageImageName);
					if(bitmap != null){
						Log.d(TAG, "SHOW_REMOTE_WEBVIEW_IMAGE : " + pageImageName + ", info = " + imginfo + ", state = " + state); 
						mWebViewImage = bitmap;
						// The image is sent with the page size known so far; before any page info
						// arrives this is the 320x320 default, which REFRESH_PAGE_INFO later
						// replaces.
						mHandler.obtainMessage(REFRESH_PAGE_IMAGE, mImageWidth, mImageHeight).sendToTarget(); 
					}
					break;

				case 13:
					{
						if(DEBUG) Log.e(TAG, "OPEN_REMOTE_CONTROL_CMD");
						String arg = intent.getStringExtra("remote_pannel");
						try {
							JSONObject js = new JSONObject(arg);
							// Unknown states keep the panel open; known ones close it.
							boolean isControledByRemote = true;
							int mControledByremoteState = js.getInt(REMOTE_CONTROL_ACTION);

							if(DEBUG) Log.e(TAG, "Controled By remote State = " + mControledByremoteState);
							switch(mControledByremoteState){
							// When the other side reports its panel open, this one sends CLOSE and
							// then finishes.
							case REMOTECONTROL_OPENED:
								isControledByRemote = false;
								sendRemoteControlCmd(REMOTECONTROL_CLOSE);
								break;
							case REMOTECONTROL_CLOSE:
								isControledByRemote = false;
								break;
							case REMOTECONTROL_EMPTY:
								isControledByRemote = false;
								break;
								
							}
							if(!isControledByRemote)
								finish();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				}
            }
        }
     };
    
     /**
      * Builds a launcher intent for the peer app's main activity and asks the service to enable
      * the app connection with it. The package depends on mRunAsMaster, and the non-master side
      * passes the _tablet download URL resource. A result other than 1 is only logged.
      */
     public void connectRemoteBrowser()
 	{
 		Intent activityIntent = new Intent("android.intent.action.MAIN");
 		activityIntent.addCategory("android.intent.category.LAUNCHER");
 		if(BrowserApplication.mRunAsMaster){
 			activityIntent.setClassName(ExConstants.SPRINGNET_CLIENT_PACKAGENAME, MainActivity.class.getName());
 		}
 		else{
 			activityIntent.setClassName(ExConstants.SPRINGNET_SERVER_PACKAGENAME, MainActivity.class.getName());
 		}
 		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
 		activityIntent.putExtra("remote_sync", 2);
 		activityIntent.putExtra("version_code", MainActivity.getVersionCode(this));
 		activityIntent.putExtra("wifi_state", -1);

		if(1 != mScreenShareService.enableAppConnection(activityIntent, 
				getString(R.string.browser_download_new_browser_version_msg), 
    			getString(BrowserApplication.mRunAsMaster ? R.string.browser_remote_browser_download_url : 
    				R.string.browser_remote_browser_download_url_tablet))){
			if(DEBUG) Log.e(TAG, "----enableAppConnection------------");
		}
		if(DEBUG) Log.e(TAG, "----connectRemoteBrowser------------");
 	} 
	
	
	/**
	 * Keeps a single progress dialog: the first call creates it, and later calls only swap its
	 * message. Cancelling it with back finishes the whole activity.
	 */
	public void showSpinUI(int msgId)
    {
		if(mProgressDlg == null){
			mProgressDlg = ProgressDialog.show(this, 
					getResources().getString(R.string.browser_Commons_PleaseWait),
				    getResources().getString(msgId));
			mProgressDlg.setCancelable(true);
			mProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() 
	        {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if(DEBUG) Log.e(TAG, "Cancelled spin dialog.");
					finish();
				}
	        });
		}
		else{
			mProgressDlg.setMessage(getString(msgId));
		}
    }
	
	/**
	 * Static, so other code can ask whether a panel is in control without holding an instance.
	 */
	public static boolean isControlledRemote(){
		return mIsControlling;
	}
	
	public static void setControlledRemote(boolean state){
		mIsControlling = state;
	}
	
	/**
	 * Marks the controller state CLOSE and clears the controlling flag before finishing; onDestroy
	 * later overwrites the state with EMPTY.
	 */
	@Override
	public void finish() {
		setControllerState(REMOTECONTROL_CLOSE);
		mIsControlling = false;
		super.finish();
	}

	/**
	 * Nulls the field so the next showSpinUI builds a new dialog instead of reusing a dismissed
	 * one.
	 */
	public void dismissSpinUI()
    {
		if(mProgressDlg != null){
			mProgressDlg.dismiss();
			mProgressDlg = null;
		}
    }
	
	/**
	 * Returns true only when both the service and the remote app connection are up. With bControl
	 * set it also acts: if the app link is down it relaunches the connection and shows a spinner,
	 * and if it is up it brings the remote browser to the foreground. A missing service shows the
	 * alert whatever bControl is.
	 */
	public boolean checkConnectionState(boolean bControl)
	{
		boolean isReady = false;
		if(!hasServiceConnected()){
			showConnectionServiceAlertDlg();
			return false;
		}
		
		if(!mScreenShareService.checkAppConnection()){
			if(bControl){
				connectRemoteBrowser();
				showSpinUI(R.string.browser_wait_for_browsers_connected);
			}
			isReady = false;
		}
		else{
			if(bControl){
				MainActivity.forceRemoteBrowserToForeground(this, 0);
			}
			isReady = true;
		}

		return isReady;
	}
	
	/**
	 * Sends a command as JSON; for example, page down from a 720x1000 image view gives
	 * {"rc_action":6,"v_width":720,"v_height":1000}. CLOSE is checked with bControl false, so
	 * closing never relaunches or foregrounds the remote. If the connection check fails, nothing
	 * is sent.
	 */
	public void sendRemoteControlCmd(int state)
	{
		 if(!checkConnectionState((state != REMOTECONTROL_CLOSE))){
			return;
		 }

		// Until the view is laid out its size is 0, so the command is dropped with only a log; the
		// remote receives the frame size with every command that does go out.
		if(mWebImageView != null && mWebImageView.getWidth() > 0 && mWebImageView.getHeight() > 0){
			JSONObject js = new JSONObject();
			try {
				js.put(REMOTE_CONTROL_ACTION, state);
				js.put(REMOTE_CONTROL_FRAMEWIDTH, mWebImageView.getWidth());
				js.put(REMOTE_CONTROL_FRAMEHEIGHT, mWebImageView.getHeight());

				if(DEBUG) Log.e(TAG, "sendRemoteControlCmd : " + js.toString());
				mScreenShareService.sendCustomerData(-560, js.toString().getBytes());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else{
			if(DEBUG) Log.e(TAG, "UI has not been initialized!!");
		}
	}

	  /**
	   * Swaps the editor back to the display label; a null or empty URL keeps the label's current
	   * text.
	   */
	  public void showNormalUrlTitleBar(String newUrl) 
	  {
		  	mRealUrlEditText.clearListSelection();
	        mRealUrlEditText.setVisibility(View.GONE);
	        mUrlTextView.setVisibility(View.VISIBLE);
	        mUrlTextView.requestFocus();
	        if(newUrl != null && newUrl.length()>0){
	        	mUrlTextView.setText(newUrl);
	        }
	  }
	  
	  /**
	   * Shows the editable, autocompleting URL box in place of the label; focusing it triggers the
	   * select-all and keyboard logic set up in onCreate.
	   */
	  public void showFakeUrlTitleBar() 
	  {
		  mUrlTextView.setVisibility(View.GONE);
		  mRealUrlEditText.setVisibility(View.VISIBLE);
		  mRealUrlEditText.requestFocus();
	  }
	  
	  /**
	   * The right-hand icon shows stop while the remote page loads and open otherwise; the left
	   * find icon never changes.
	   */
	  public void updateInsideGoButton()
	  {
		  if(mRemoteWebpageIsLoading){
			  mUrlTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.browser_ic_btn_find, 0,R.drawable.browser_remote_control_stop_sel, 0);
	          if(Constants.DEBUG_ALL) Log.e(TAG, "set stop icon.");
		  }
		  else{
			  mUrlTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.browser_ic_btn_find, 0,R.drawable.browser_remote_control_open_sel, 0);
	          if(Constants.DEBUG_ALL) Log.e(TAG, "set refresh icon.");
		  }
	  }
	  
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity_control_pannel);
        
        mRemotePageTitleView = (TextView) findViewById(R.id.remotePageTitle);
        
        mWebImageView = (RemoteImageView)findViewById(R.id.remoteWebImageView); 
        // The view has not been laid out yet, so the size logged here is expected to be 0.
        if(DEBUG) Log.e(TAG, "onCreate : image view w = " + mWebImageView.getWidth() + " , h = " + mWebImageView.getHeight());
        
        mImagePageUp = (ImageButton) findViewById(R.id.btnPageUp);
        mImagePageUp.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
				sendRemoteControlCmd(REMOTECONTROL_PAGE_UP);
			}
		});

        mImagePageDown = (ImageButton) findViewById(R.id.btnPageDown);
        mImagePageDown.setOnClickListener(new View.OnClickListener(){

		@Override
		public void onClick(View v) {
				sendRemoteControlCmd(REMOTECONTROL_PAGE_DOWN);
			}
		});  
        
        mOpenInRemoteCheckBox = (CheckBox)findViewById(R.id.openInRemoteCheckbox);
        mOpenInRemoteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mOpenInRemote = isChecked;
			}
		});
        
        mUrlTextView = (TextView)findViewById(R.id.urlText);
        // Tapping the label copies its URL into the editor and swaps the editor in.
        mUrlTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mRealUrlEditText.setText(mUrlTextView.getText());
				showFakeUrlTitleBar();
			}
		});
        
        // A touch on the right-hand drawable opens the URL or stops loading.
        mUrlTextView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean handled = false;
				// getCompoundDrawables returns left, top, right and bottom, so index 2 is the
				// right-hand icon set by updateInsideGoButton.
				Drawable[] drawables = mUrlTextView.getCompoundDrawables();
			    if (drawables != null && drawables.length == 4)
			    {
					Drawable top = drawables[2];
		            if(event.getAction() == MotionEvent.ACTION_DOWN)
		            {
		                if(top != null)
		                {
		                	int xx = (int)event.getX();
		                    int yy = (int)event.getY();
		                    Rect bounds = top.getBounds();			                   
		                    // The hit box spans the icon's width left of the right padding and the
		                    // padded height, widened by 6 px on every side. Example: width 400,
		                    // right padding 10 and a 32-wide icon give x from 352 to 396; height
		                    // 48 with 8 padding top and bottom gives y from 2 to 46.
		                    if(xx >= v.getWidth() - v.getPaddingRight() - bounds.width() - 6 && xx <= v.getWidth() - v.getPaddingRight() + 6 &&
		                    		yy >= v.getPaddingTop() - 6 && yy <= v.getHeight() - v.getPaddingBottom() + 6){
		                        doOpenOrStop();
		                        // Returning true consumes the touch, so the label's click
		                        // handling, which opens the editor, does not run for this touch.
		                        handled = true;
		                    }
		                }
		            }
			     }
			    else
			     {
					int curX;
		            if(event.getAction() == MotionEvent.ACTION_UP)
		            {
		            	curX = (int)event.getX();
		                // Fallback when four drawables are not returned: a release in the last 40
		                // pixels counts, so a 400-wide label reacts to x above 360.
		                if(curX > v.getWidth() - 40 ){                        
		                    doOpenOrStop();
		                    handled = true;
		                }
		            }
		      }
		      return handled;
			  }
		});
        
        
        mRealUrlEditText = (AutoCompleteTextView)findViewById(R.id.urlInputBox);
        
        mRealUrlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus selects the whole URL so that typing replaces it; losing focus
				// hides the keyboard and restores the label with its old text.
				if(mRealUrlEditText == v){
					InputMethodManager imm = (InputMethodManager) getSystemService(
		 	                Activity.INPUT_METHOD_SERVICE);
					if (hasFocus) {
						 mRealUrlEditText.setSelection(0,mRealUrlEditText.getText().length());
						imm.showSoftInput(mRealUrlEditText, 
			                   InputMethodManager.SHOW_IMPLICIT);
					}
					else{
						imm.hideSoftInputFromWindow(mRealUrlEditText.getWindowToken(), 0);
						showNormalUrlTitleBar(null);
					}
				}
			}
		});
        
        
        mRealUrlEditText.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                // Enter gives the label the typed text before opening it, so a later tap on the
                // icon reopens the same URL. Back leaves the editor without opening anything.
                // Other keys fall through to normal editing.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String url = mRealUrlEditText.getText().toString();
                    showNormalUrlTitleBar(url);
                    openUrl(url);
                    InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mRealUrlEditText.getWindowToken(), 0);
                    ret = true;
                }else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    showNormalUrlTitleBar(null);
                    ret = true;
                }                

                return ret;
			}
		});
        
        // set up autocomplete
        String[] from = new String[] {
                "URL_SUGGESTION_TITLE", "URL_SUGGESTION_URL"};
        int[] to = new int[] { 
            R.id.AutocompleteTitle, R.id.AutocompleteUrl };
        UrlSuggestionCursorAdapter adapter = new UrlSuggestionCursorAdapter(this, 
                R.layout.browser_url_autocomplete_line, null, from, to);
        // Choosing a suggestion inserts its URL column, not its title, into the box.
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            @Override
            public CharSequence convertToString(Cursor cursor) {                
                String aColumnString = cursor.getString(cursor.getColumnIndex(
                        "URL_SUGGESTION_URL"));
                return aColumnString;
            }
        });
        adapter.setFilterQueryProvider(new FilterQueryProvider()
        {
            @Override
            public Cursor runQuery(CharSequence constraint)
            {
                Cursor suggestionsCursor;
                // An empty constraint queries with null rather than an empty string.
                if (constraint != null && constraint.length() > 0) {
                    suggestionsCursor = BookmarksProviderWrapper.getUrlSuggestions(
                            getContentResolver(), constraint.toString(), false);
                } else {
                    suggestionsCursor = BookmarksProviderWrapper.getUrlSuggestions(
                            getContentResolver(), null, false);
                }
                    
                return suggestionsCursor;
            }
        });
        
        // Suggestions are requested from the first typed character.
        mRealUrlEditText.setThreshold(1);
        mRealUrlEditText.setAdapter(adapter);
        
        mUrlTextView.setCompoundDrawablePadding(5);
        mRealUrlEditText.setCompoundDrawablePadding(5);
        
        // Created on the main thread, so the receiver's posted messages are handled there.
        mHandler = new Handler(this);
        
        // Taken from the application object; every method that talks to the remote assumes it is
        // set.
        mScreenShareService = BrowserApplication.instance.mScreenShareService;
        mIsControlling = true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
    	super.onNewIntent(intent);
    	// Reusing this instance through a new intent takes back the controlling flag that finish
    	// or setControlledRemote may have cleared.
    	mIsControlling = true;
    }
    
    @Override
    protected void onDestroy()
    {
    	// Destruction leaves the state EMPTY and the flag cleared, closes both dialogs and calls
    	// destroyRcImage on the image view.
    	setControllerState(REMOTECONTROL_EMPTY);
    	mIsControlling = false;
        dismissSpinUI();
        hideConnectionServiceAlertDlg();
        
        mWebImageView.destroyRcImage();
        super.onDestroy();
    }
    
    /**
     * The same tap stops the page while it loads and otherwise opens again the URL shown in the
     * label.
     */
    public void doOpenOrStop()
    {
    	String url = mUrlTextView.getText().toString();
    	if(mRemoteWebpageIsLoading){
    		Log.e(TAG, "current WebView stop Loading 0...");
    		stopLoading();
    	}
    	else{
    		openUrl(url);
    	}
    }
    
    /**
     * Null or empty URLs are ignored. With the checkbox on, the URL goes to the remote browser;
     * with it off, MainActivity opens it locally with the URL as intent data.
     */
    public void openUrl(String url)
    {
    	Log.e(TAG, "openUrl : " + url);
        if (url == null || url.length() == 0) {
            return;
        }
        
        if (mOpenInRemote){
            openUrlInRemote(url);
        }else {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(this, MainActivity.class);
            intent.setData(uri);
            startActivity(intent);
        }   
    }
    
    public void stopLoading()
    {
    	sendRemoteControlCmd(REMOTECONTROL_STOP_LOADING);
    }
    
    @Override
    protected void onPause()
    {
    	// The receiver is unregistered before CLOSE is sent, so replies that arrive while paused
    	// are not handled; onResume registers it again.
    	if (mBrowserSyncReceiver != null) {
    		unregisterReceiver(mBrowserSyncReceiver);
        }
		sendRemoteControlCmd(REMOTECONTROL_CLOSE);
		if(DEBUG) 
			Log.e(TAG, "send message : CUSTOMDATA_SET_REMOTECONTROL");
        
        super.onPause();
    }
    
	public boolean hasServiceConnected()
    {
    	// A remote device type of -1 means no service connection; any other value counts as
    	// connected.
    	boolean bsvc = (mScreenShareService.getRemoteDeviceType() != -1);
    	return bsvc;
    }
   
    @Override
    protected void onResume()
    {
    	super.onResume();
    	if (mBrowserSyncReceiver != null) {
    		IntentFilter f = new IntentFilter("com.galvalia.screenshare.browser.ACTION");
            registerReceiver(mBrowserSyncReceiver, f);
        }
    
    	// Runs only when both links are ready. The spinner closes when page info or a dismiss
    	// command arrives. The OPENED announcement waits 1200 ms and is skipped if control has
    	// ended by then.
    	if(checkConnectionState(true) ){
	    	showSpinUI(R.string.browser_wait_for_get_remote_data);
	    	
	        mHandler.postDelayed(new Runnable()
	        {
				
				@Override
				public void run() {
					if(DEBUG) Log.e(TAG, "send message : CUSTOMDATA_SET_REMOTECONTROL");
					if(isControlledRemote()){
						sendRemoteControlCmd(REMOTECONTROL_OPENED);
					}
				}
	        }, 1200);
    	}
    	
    }
    
    
    /**
     * Static and shared by all instances; finish writes CLOSE and onDestroy writes EMPTY.
     */
    public static void setControllerState(int by)
    {
    	mControledByremoteState = by;
    }
    
    
    public static int getControllerState()
    {
    	return mControledByremoteState;
    }
    
    public void hideConnectionServiceAlertDlg()
    {
    	if(mSingleAlertDlgEx != null){
    		mSingleAlertDlgEx.dismiss();
    		mSingleAlertDlgEx = null;
    	}
    }
    
    /**
     * Keeps one alert at a time: an existing dialog is only shown again. Back and outside touches
     * do not close it, and the search key is swallowed. Every button ends in cancel, whose
     * listener clears the field and finishes the activity; two buttons first launch device
     * selection or the setup wizard.
     */
    public void showConnectionServiceAlertDlg()
    {
    	if(mSingleAlertDlgEx == null){
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setCancelable(false);
    	    builder.setIcon(android.R.drawable.ic_dialog_alert);
    	    builder.setTitle(R.string.browser_syncSuspendedTitle);
    	    builder.setMessage(R.string.browser_connect_service_message);
    	    builder.setOnKeyListener(new DialogInterface.OnKeyListener() 
      		{
      			@Override
      			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
      				if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)
      					return true;
      				else
      					return false;
      			}
      		});
    	    builder.setNegativeButton(R.string.browser_manual_setup_connection, new DialogInterface.OnClickListener() 
      		{
      			public void onClick(DialogInterface dialog, int which) 
      			{
      				MainActivity.selectSyncDevice(RemoteControlPannel.this);
      				dialog.cancel();
      			}
      		});
    	    builder.setPositiveButton(R.string.browser_Commons_Cancel, 
      		new DialogInterface.OnClickListener() 
      		{
      			public void onClick(DialogInterface dialog, int which){
      				dialog.cancel();
      			}
      		});
      		builder.setNeutralButton(R.string.browser_wizard_setup_connection, new DialogInterface.OnClickListener() 
      		{
      			public void onClick(DialogInterface dialog, int which) 
      			{
      				MainActivity.runSetupWizard(RemoteControlPannel.this);
      				dialog.cancel();
      			}
      		});
      		
      		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					mSingleAlertDlgEx = null;
					finish();
				}
    			
    		});
      		mSingleAlertDlgEx = builder.create();
      		mSingleAlertDlgEx.show();
      	}
      	else if(!mSingleAlertDlgEx.isShowing()){
      		mSingleAlertDlgEx.show();
      	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.browser_menu_remote, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The refresh item announces OPENED again and waits behind a spinner for fresh data; any
		// other item sends a back key event to the remote.
		if(id == R.id.menu_refresh_image){
			sendRemoteControlCmd(REMOTECONTROL_OPENED);
			showSpinUI(R.string.browser_wait_for_get_remote_data);
		}
		else{
			mScreenShareService.sendCustomerData(-569, 
	                ApplicationUtils.parseKeyEvent(0, KeyEvent.KEYCODE_BACK).getBytes());
		}
		return super.onOptionsItemSelected(item);
	}
	
 /**
  * Sends {"remote_sync":2,"url":...} as custom data. On success it brings the remote browser
  * forward without checking that result; on failure it shows a toast.
  */
 protected void openUrlInRemote(String url)
    {
    	if(Constants.DEBUG_ALL) Log.e(TAG, "send open extend mode data begin: cookies, useragent and url data");
    	JSONObject data = new JSONObject();
        try {
			data.put("remote_sync", 2);
			data.put("url", url);
        } catch (JSONException e) {
			e.printStackTrace();
        } catch (Exception e) {
			e.printStackTrace();
		}
        
    	boolean isSent = mScreenShareService.sendCustomerData(-678, data.toString().getBytes());
    	if(isSent){
    		if(Constants.DEBUG_ALL) Log.e(TAG, "send open extend mode data end");
	        forceRemoteBrowserToForeground();
    	}
    	else{
    		if(Constants.DEBUG_ALL) Log.e(TAG, "send open extend mode data failed");
    		Toast.makeText(this, R.string.browser_sync_url_to_remote_device_failed, Toast.LENGTH_SHORT).show();
    	}
    }

 /**
  * Targets the same launcher activity as connectRemoteBrowser but without the connection extras;
  * returns true only when sendRemoteActivity reports 1.
  */
 public boolean forceRemoteBrowserToForeground()
	{
		Intent activityIntent = new Intent("android.intent.action.MAIN");
		activityIntent.addCategory("android.intent.category.LAUNCHER");
		if(BrowserApplication.mRunAsMaster){
			activityIntent.setClassName(ExConstants.SPRINGNET_CLIENT_PACKAGENAME, MainActivity.class.getName());
		}
		else{
			activityIntent.setClassName(ExConstants.SPRINGNET_SERVER_PACKAGENAME, MainActivity.class.getName());
		}
			
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activityIntent.putExtra("version_code", MainActivity.getVersionCode(this));
		
		int ret = mScreenShareService.sendRemoteActivity(activityIntent);
		if(1 != ret){
			return false;
		}
	 return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
			case REFRESH_PAGE_IMAGE:{
				Log.e(TAG, "update image");
				if(msg.arg1 > 0 && msg.arg2 > 0){
					mWebImageView.setRemoteImageBitmap(mWebViewImage, msg.arg1, msg.arg2);
					mWebImageView.invalidate();
				}
				else{
					Log.d(TAG, "can not set image size " + msg.arg1 + "x" + msg.arg2);
				}
				
				break;
			}
			
			case REFRESH_PAGE_INFO:{
				Log.e(TAG, "update page info.");
				// the page's size came after its image: touches on the image map to it from now on
				if (mWebViewImage != null) {
					mWebImageView.setRemoteImageBitmap(mWebViewImage, mImageWidth, mImageHeight);
				}
				mRemotePageTitleView.setText(mRemoteTitle);
				mUrlTextView.setText(mRemoteUrl);
				setTitle(mRemoteTitle);
				updateInsideGoButton();
				break;
			}
		}
		return true;
	}
}
