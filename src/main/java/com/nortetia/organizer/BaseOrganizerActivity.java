/*
 * Serves as the shared base for the organizer screens. It picks the local or phone-cache database
 * from the sync mode, builds the option and selection menus for each role and mode, and turns
 * SyncManager messages into dialogs, notifications, data reloads and activity starts. The
 * SyncManager messages arrive through a Handler that is registered in onCreate and onResume and
 * removed in onDestroy. On the server role each screen pushes a name onto the shared UIHierarchy
 * when created and removes it when destroyed. On the client, buildRemoteUI pops those names one at
 * a time, and each activity started with ACTION_SYNC pops the next one. Background work for
 * refresh, export and thumbnail generation reports back through the same handler, lock objects and
 * the many dialog fields that the dismiss-all helpers clear together.
 */
package com.nortetia.organizer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.nortetia.organizer.database.DatabaseFactory;
import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.io.FileExtraInfo;
import com.nortetia.organizer.music.MusicTabActivity;
import com.nortetia.organizer.util.FileUtil;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.organizer.util.SimpleThreadTask;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;
import com.nortetia.screensharesuite.SuiteActivity;
import com.galvalia.screenshare.service.activity.MainActivity;
import com.galvalia.screenshare.service.activity.SetupWizardActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements Handler.Callback so that the handler field created below delivers every SyncManager
 * and thumbnail message to handleMessage on the thread that built the activity.
 */
public abstract class BaseOrganizerActivity extends SherlockFragmentActivity implements Handler.Callback
{
	private static final String TAG = BaseOrganizerActivity.class.getSimpleName();
	
	/**
	 * Bundle key that holds uiMode as an ordinal; onSaveInstanceState writes it and the client
	 * branch of onCreate reads it back through MODE.fromOrdinal.
	 */
	public static final String KEY_UI_MODE = "UI_MODE";
	/**
	 * Extra for the music tab, filled from the popped UIHierarchy entry when buildRemoteUI starts
	 * MusicTabActivity; EXTRA_MUSIC_SUB_ITEM below travels with it.
	 */
	public static final String EXTRA_MUSIC_TAB = "EXTRA_MUSIC_TAB";
	public static final String EXTRA_MUSIC_SUB_ITEM = "EXTRA_MUSIC_SUB_ITEM";
	
	/**
	 * Marks intents that belong to the remote-UI chain; a client whose onCreate or onNewIntent
	 * sees this action calls buildRemoteUI again to open the next screen.
	 */
	public static final String ACTION_SYNC = "ActionSync";
	/**
	 * Set by goToModifiedDocument and answered in onNewIntent with buildRemoteModifiedUI; the
	 * string value is used as it stands.
	 */
	public static final String ACTION_GOTO_MODIFIED_DOCUMENT = "ActioinGoModifiedFiles";
	
	public static final String EXTRA_BUCKET_NAME = "bucket_name";
	public static final String EXTRA_CATEGORY_NAME = "FLAG_CATEGORY_NAME";
	
	/**
	 * Preference flag written true after a refresh succeeds; on the server, onSyncingFinished
	 * starts a refresh while it is still false.
	 */
	public static final String IS_REFRESHED = "IS_REFRESHED";
	/**
	 * Preference holding the date of the last finished sync as "MM/dd/yyyy"; onSyncingFinished
	 * writes it and triggerSyncOrCacheDialog shows it.
	 */
	public static final String LAST_SYNC_TIME = "LAST_SYNC_TIME";
	
	public static final String FLAG_REMOTE_CALLING = "FLAG_REMOTE_CALLING";
	public static final String FLAG_REMOTE_CALLING_ID = "FLAG_REMOTE_CALLING_ID";
	
    protected boolean overrideOrientaionRequest = false;
    /**
     * Set first thing in onDestroy so that loadData, startGenerationThumbnail and
     * ExportTask.onPostExecute stop touching the UI once teardown has begun.
     */
    public boolean isDestroyed = false;
    /**
     * Any context dialog a subclass keeps here is dismissed and cleared by loadData before fresh
     * data is shown.
     */
    protected AlertDialog contextDialog = null;

	/**
	 * Holds a remote open or send that was requested while not in synced mode. The remote actions
	 * fill it and ask for a sync, onSyncingFinished on the server replays it once, and it is
	 * dropped on sync error, on the no-connection path and on the "no" answer of the require-sync
	 * dialog.
	 */
	public static class PendingOperation{
		public int operation;
		public List<String> list;
		
		static public final int OPERATION_OPEN_FILE_REMOTE = 1;
		static public final int OPERATION_SEND_FILE_REMOTE = 2;
		static public final int OPERATION_OPEN_BOOKMARK_REMOTE = 3;
	}
	
	/**
	 * Submenu of the organizer_option_menu item, captured each time a menu is built; loadData
	 * closes it and prepareRCMPMenu searches it, so it must be set before either runs.
	 */
	protected Menu optionsMenu = null;
	
	/**
	 * Base title without the mode suffix; every place that sets the action bar title appends
	 * GeneralUtil.getModeString to it.
	 */
	protected String activityTitle;
	
	//Category name for document activity
	protected String userCategoryName;
	//Used for search
	protected String contentType;
	
	/**
	 * INIT runs the base reload housekeeping; REFRESH_UI makes the base loadData return at once.
	 */
	public static enum LoadDataReason{INIT, REFRESH_UI};
	
	/**
	 * Mode captured when the activity is created; it chooses which database onCreate opens and is
	 * saved across recreation.
	 */
	protected SyncManager.MODE uiMode = SyncManager.MODE.LOCAL_MODE;
	
	public MultiChoice getMultiChoiceInstance()
	{
		return multiChoiceInstance;
	}

	protected MultiChoice multiChoiceInstance;
	/**
	 * Does only the UI housekeeping that must precede a reload. It returns at once when destroyed
	 * or for REFRESH_UI; otherwise it checks the selection against the current database, then
	 * closes the context menu, the context dialog and the options submenu so none of them show
	 * stale rows.
	 */
	protected void loadData(LoadDataReason reason)
	{
		if (isDestroyed)
		{
			return;
		}
		
		if (reason == LoadDataReason.REFRESH_UI)
		{
			return;
		}
		
		// The selection is checked only while multi-choice is active, using the dbHelper opened in
		// onCreate.
		if(multiChoiceInstance.isMultiChoice())
		{
			multiChoiceInstance.validSelection(dbHelper);
		}
		
		closeContextMenu();

		if (contextDialog != null && contextDialog.isShowing()){
    		contextDialog.dismiss();
    		contextDialog = null;
    	}
		
		if (this.optionsMenu != null)
		{
			this.optionsMenu.close();
		}
	}
	
	/**
	 * Order matters here: the handler is registered, the mode is settled, the database is opened
	 * and the multi-choice helper is created before any server hierarchy bookkeeping or client
	 * remote-UI step that may depend on them.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
    	Log.i(TAG, "onCreate : " + toString());
    	
        // Captured before any menu code appends the mode suffix, so later titles do not repeat the
        // suffix.
        activityTitle = getTitle().toString();
        
    	// Routes SyncManager messages to this activity; onResume registers it again and onDestroy
    	// removes it.
    	SyncManager.i().setUIHandler(this.handler);
    	
    	// On a client being recreated, the saved mode is restored first. finish() only schedules
    	// the close, so the rest of onCreate still runs and still opens the database below.
    	if (GeneralUtil.isClient(this) && savedInstanceState != null)
    	{
			int ord = savedInstanceState.getInt(BaseOrganizerActivity.KEY_UI_MODE);
			this.uiMode = SyncManager.MODE.fromOrdinal(ord);
			
			if (this.uiMode == SyncManager.MODE.SYNCED_MODE)
			{
				//If it is synced mode now, finish the activity.
				this.finish();
			}
    	}
        
        // The live SyncManager mode then replaces any saved value on a client; on the server
        // uiMode keeps its LOCAL_MODE default, so the server always opens the local database.
        if (GeneralUtil.isClient(this))
        {
        	this.uiMode = SyncManager.i().getMode();
        }
        
        Log.d(TAG, "uiMode = " + this.uiMode);
        
        // LOCAL_MODE reads the local database; every other mode, synced or cache, reads the
        // phone-cache database.
        if (this.uiMode == SyncManager.MODE.LOCAL_MODE)
        {
        	dbHelper = DatabaseHelper.getLocalDatabase(this);
        } else{
        	dbHelper = DatabaseHelper.getPhoneCacheDatabase(this);
        }
        
        // This single writable handle is shared by subclass queries, getFileListInBucket and the
        // delete transaction.
        db = dbHelper.getWritableDatabase();
        // Created here because loadData, the menus and onBackPressed all call into it, and
        // onResume runs loadData right after onCreate.
        multiChoiceInstance = new MultiChoice();
        
        //add remote api callstack. Just for server.
        if (GeneralUtil.isServer(this))
        {
        	// The server keeps a stack of screen names that the client later replays through
        	// buildRemoteUI.
        	UIHierarchy uiHierarchy = SyncManager.server().getUiHierarchy();
        	UIHierarchy.UIEntry entry = new UIHierarchy.UIEntry();
        	
        	if (this instanceof OrganizerHomeActivity)
        	{
        		// The organizer home empties the stack first, so home is always the root entry
        		// when it is recreated.
        		uiHierarchy.clear();
        		
        		entry.setActivity("organizer_home");
        	} else if (this instanceof PhotoCollectionActivity)
        	{
        		entry.setActivity("photo");
        	} else if (this instanceof PhotoGridActivity)
        	{
        		entry.setActivity("photo_grid");
        	} else if (this instanceof PhotoViewerActivity)
        	{
        		entry.setActivity("photo_viewer");
        	} else if (this instanceof PhotoRemoteCtlActivity)
        	{
        		//photo_remote is only pushed when the top entry is not photo_viewer
        		if (!"photo_viewer".equals(uiHierarchy.top().getActivity()))
        		{
        			// When the viewer is already on top, the remote-control screen leaves the
        			// entry's activity null, so nothing is pushed and onDestroy likewise removes
        			// "photo_remote" only when it is on top.
        			entry.setActivity("photo_remote");
        		}
        	} else if (this instanceof VideoListActivity)
        	{
        		entry.setActivity("video");
        	}else if (this instanceof DocumentActivity)
        	{
        		entry.setActivity("document");
        		
        		// Records userCategoryName as it stands at this point; the field starts null and
        		// changes only through setUserCategoryName.
        		entry.setUserCategory(this.userCategoryName);
        	}else if (this instanceof MusicTabActivity)
        	{
        		entry.setActivity("music");
        	}else if (this instanceof BookmarksActivity)
        	{
        		entry.setActivity("bookmark");
        	}
        	
        	// Entries whose activity stayed null, such as an unmatched class or the skipped
        	// remote-control case, are never pushed.
        	if (entry.getActivity() != null)
        	{
        		uiHierarchy.push(entry);
        	}
        	
        	Log.d(TAG, "UI Hierarchy:\n" + uiHierarchy.toString());
        }
        
        // A client created by the remote-UI chain continues it right away by popping the next
        // entry.
        if ( GeneralUtil.isClient(this) && BaseOrganizerActivity.ACTION_SYNC.equals(this.getIntent().getAction()))
        {
        	this.buildRemoteUI();
        }
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		// The ordinal is read back with MODE.fromOrdinal in onCreate.
		outState.putInt(BaseOrganizerActivity.KEY_UI_MODE, this.uiMode.ordinal());
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart ()
	{
		super.onStart();
	}

	@Override
	protected void onStop ()
	{
		super.onStop();
	}

	@Override
    protected void onResume()
	{
		super.onResume();
		Log.i(TAG, "onResume : " + toString());
		
		
		// Registered on every resume as well as in onCreate; onDestroy is the only place here that
		// removes it.
		SyncManager.i().setUIHandler(this.handler);
		
		// Paired with the unregister in onPause, so the receiver is live only while the activity
		// is in front.
		registerMediaScannerReceiver();
		
		// Rebuilds the menu because the mode or the phone information may have changed while the
		// activity was away.
		supportInvalidateOptionsMenu();
		
		// Without mounted external storage the activity hands control back to the suite with the
		// unmount action and skips loading data.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			goBackToSuite("action_show_storage_unmount");
		} else
		{
			//Don't reload data,if this activity has been stopped when refreshing is running 
			if (!isRefresh())
			{
				// isRefresh reports true only while a RefreshTask is RUNNING; that task's
				// onPostExecute reloads on its own.
				loadData(LoadDataReason.INIT);
			}
			
			// Below API 11 each stored failure dialog is hidden and shown again. Their dismiss
			// listeners null these fields, so only dialogs the user has not closed come back.
			if (Build.VERSION.SDK_INT < 11)
			{
				if (this.sendingFileFailedDialog != null)
				{
					Log.w(TAG,"Try to show sending fail dialog again!");
					this.sendingFileFailedDialog.hide();
					this.sendingFileFailedDialog.show();
				}
				
				if (this.downloadFileFailedDialog != null)
				{
					Log.w(TAG,"Try to show  download failed dialog again!");
					this.downloadFileFailedDialog.hide();
					downloadFileFailedDialog.show();
				}
				
				if (this.syncErrorDialog != null)
				{
					Log.w(TAG,"Try to show  syncing failed dialog again!");
					this.syncErrorDialog.hide();
					syncErrorDialog.show();
				}
				
				if (this.refreshErrorDialog != null)
				{
					Log.w(TAG,"Try to show refresh failed dialog again!");
					this.refreshErrorDialog.hide();
					refreshErrorDialog.show();
				}
			}
		}
	}
	
	@Override
	protected void onPause() { 
		Log.d(TAG, "onPaused");
		
		unregisterMediaScannerReceiver();
		
		if (this.genThumbnailTask != null)
		{
			this.genThumbnailTask.cancel();
			// Cleared so that onDestroy and fallbackToCacheMode do not cancel a task that is
			// already gone.
			this.genThumbnailTask = null;
		}
		
		if (GeneralUtil.isClient(this))
		{
			SyncManager.client().cancelDownloadThumbnails();
		}
		
		super.onPause();
	}
	
	/**
	 * Reached when an intent with CLEAR_TOP and SINGLE_TOP reuses an instance already on top, as
	 * startBuildRemoteUI and goToModifiedDocument do; only clients act on the two actions.
	 */
	@Override
	protected void onNewIntent(Intent intent) 
	{
		super.onNewIntent(intent);

		Log.d(TAG, "onNewIntent, action = " + intent.getAction());
        if ( GeneralUtil.isClient(this) )
        {
        	if (BaseOrganizerActivity.ACTION_SYNC.equals(intent.getAction()))
        	{
        		this.buildRemoteUI();
        	} else if (BaseOrganizerActivity.ACTION_GOTO_MODIFIED_DOCUMENT.equals(intent.getAction()))
        	{
        		String category = intent.getStringExtra(BaseOrganizerActivity.EXTRA_CATEGORY_NAME);
        		buildRemoteModifiedUI(category);
        	}
        }
	}
	
	@Override
    protected void onDestroy()
	{
		// Set before anything else so asynchronous callbacks that arrive during teardown see the
		// flag.
		this.isDestroyed = true;
		
		Log.i(TAG, "onDestroy : " + toString());
		// Unregistered so later SyncManager messages do not reach a destroyed activity.
		SyncManager.i().removeUIHandler(this.handler);
		
		unregisterMediaScannerReceiver();
		
		// Removes only this screen's own name from the server stack, mirroring the push in
		// onCreate.
		if (GeneralUtil.isServer(this))
		{
			UIHierarchy uiHierarchy = SyncManager.server().getUiHierarchy();

			if (this instanceof OrganizerHomeActivity)
        	{
        		uiHierarchy.remove("organizer_home");
        	} else if (this instanceof PhotoCollectionActivity)
        	{
        		uiHierarchy.remove("photo");
        	} else if (this instanceof PhotoGridActivity)
        	{
        		uiHierarchy.remove("photo_grid");
        	} else if (this instanceof PhotoViewerActivity)
        	{
        		uiHierarchy.remove("photo_viewer");
        	} else if (this instanceof PhotoRemoteCtlActivity)
        	{
        		// Removed only when it is the top entry, matching onCreate, which pushes it only
        		// when the viewer is not on top.
        		if ("photo_remote".equals(uiHierarchy.top().getActivity()))
        		{
        			uiHierarchy.remove("photo_remote");
        		}
        	}   else if (this instanceof VideoListActivity)
        	{
        		uiHierarchy.remove("video");
        	}else if (this instanceof DocumentActivity)
        	{
        		uiHierarchy.remove("document");
        	}else if (this instanceof MusicTabActivity)
        	{
        		uiHierarchy.remove("music");
        	}else if (this instanceof BookmarksActivity)
        	{
        		uiHierarchy.remove("bookmark");
        	}
			
			Log.d(TAG, "UI Hierarchy:\n" + uiHierarchy.toString());
		}
		
		if (this.genThumbnailTask != null)
		{
			this.genThumbnailTask.cancel();
		}
		
		dismissProgressDialog(this.refreshProgressDialog);
		refreshProgressDialog = null;
		
		// cancelRefresh is called under the same lock the task's onPostExecute uses to clear the
		// field, so the two cannot race on refreshTask.
		synchronized (this.refreshTaskLock)
		{
			if (refreshTask != null)
			{
				Log.d(TAG, "stop refreshing task.");
				refreshTask.cancelRefresh();
			}
		}
		
		if (exportTask != null)
		{
			Log.d(TAG, "stop exporting");
			// cancel(true) may interrupt the export thread while it waits on one of its signal
			// objects.
			exportTask.cancel(true);
		}
		
		// Every tracked dialog is closed before super.onDestroy so none outlives the window.
		dismissAllAlertDialog();
		dismissAllProgressDialog();
		
		super.onDestroy();
	}
	
	/**
	 * Opened in onCreate for the current mode; local or phone cache.
	 */
	public DatabaseHelper dbHelper;
	public SQLiteDatabase db;
	
	/**
	 * Advances the client's replay of the server's screen stack by one step. Each started activity
	 * carries ACTION_SYNC, and its onCreate or onNewIntent calls back here. For example, with
	 * [organizer_home, photo, photo_grid] the remote home starts first, then the photo collection,
	 * then the grid with its bucket, and the next call finds the stack empty.
	 */
	public void buildRemoteUI()
	{
		if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE)
		{
			//If the mode becomes non synced mode, building the remote UI has to be stopped.
			Log.w(TAG, "build RemoteUI is stopped, the mode is not synced mode anymore");
			return;
		}
		
		UIHierarchy uiHierarchy = SyncManager.client().getReceivedUIHierarchy();
		
		UIHierarchy.UIEntry entry = uiHierarchy.popFirst();
		// An empty stack ends the chain: message 1002 runs onSyncingFinished on this activity, and
		// the remote side is told that syncing has finished.
		if (entry == null)
		{
			handler.sendEmptyMessage(1002);
			SyncManager.client().sendSyncingFinishedSignal();
		}
		else
		{
			Log.i(TAG, "Create activity: " + entry.getActivity());
			
			Intent intent = null;
			String activity = entry.getActivity();
			if (activity.equals("organizer_home"))
			{
				intent = new Intent();
				intent.setClass(this, OrganizerRemoteHomeActivity.class);
			} else if (activity.equals("photo"))
			{
				intent = new Intent();
				intent.setClass(this, PhotoCollectionActivity.class);
			} else if (activity.equals("photo_grid"))
			{
				intent = new Intent();
				intent.setClass(this, PhotoGridActivity.class);
				intent.putExtra("bucket", entry.getBucket());
			} else if (activity.equals("photo_viewer") || activity.equals("photo_remote"))
			{
				intent = new Intent();
				intent.setClass(this, PhotoViewerActivity.class);
				
				intent.putExtra("file_path", entry.getFilePath());
			}else if (activity.equals("document"))
			{
				intent = new Intent();
				intent.setClass(this, DocumentActivity.class);
				intent.putExtra(BaseOrganizerActivity.EXTRA_CATEGORY_NAME, entry.getUserCategory());
				intent.putExtra(BaseOrganizerActivity.EXTRA_BUCKET_NAME, entry.getBucket());
			}else if (activity.equals("video"))
			{
				intent = new Intent();
				intent.setClass(this, VideoListActivity.class);
			}else if (activity.equals("bookmark"))
			{
				intent = new Intent();
				intent.setClass(this, BookmarksActivity.class);
			}else if (activity.equals("music"))
			{
				intent = new Intent();
				intent.setClass(this, MusicTabActivity.class);
				// Tab and sub-item are copied from the server's entry so the music screen opens at
				// the same place.
				intent.putExtra(BaseOrganizerActivity.EXTRA_MUSIC_TAB, entry.getTab());
				intent.putExtra(BaseOrganizerActivity.EXTRA_MUSIC_SUB_ITEM, entry.getMusicSubItem());
			}
			// A name that matches no branch starts nothing, so the chain stops there without the
			// finishing message.
			if (intent != null)
			{
				intent.setAction(BaseOrganizerActivity.ACTION_SYNC);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Restarts the replay from the home screen. Outside home, CLEAR_TOP plus SINGLE_TOP brings an
	 * existing OrganizerHomeActivity to the front through onNewIntent, or creates one; either path
	 * then sees ACTION_SYNC and calls buildRemoteUI on a client.
	 */
	public void startBuildRemoteUI()
	{
		Log.i(TAG, "Start to Build Remote UI");
		
		if (this instanceof OrganizerHomeActivity)
		{
			buildRemoteUI();
		} else
		{
			Intent intent = new Intent();
			intent.setClass(BaseOrganizerActivity.this, OrganizerHomeActivity.class);
			intent.setAction(BaseOrganizerActivity.ACTION_SYNC);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			BaseOrganizerActivity.this.startActivity(intent);
		}
	}
	
	/**
	 * Leaves any sync or cache mode, signalling the other side, before returning to the suite so
	 * the suite never starts while still attached. The optional action is passed through, e.g.
	 * "action_show_storage_unmount" from onResume.
	 */
	protected void goBackToSuite(String action)
	{
		if (SyncManager.i().getMode() != SyncManager.MODE.LOCAL_MODE)
		{
			SyncManager.i().gotoLocalMode(true);
		}
		
		Intent intent = new Intent();
		intent.setClass(this, SuiteActivity.class);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (action != null)
		{
			intent.setAction(action);
		}
		this.startActivity(intent);
	}
	
	/**
	 * The detach notification is posted only when leaving synced mode. sendSignal is false from
	 * onAppConnectionLost, onRemoteDetached and onSyncingError, and true from the user's own
	 * detach actions.
	 */
	protected void goBackToLocalOrgainzer(boolean sendSignal)
	{
		//If it's in sync mode, show the detached notification.
		if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE)
		{
			this.notifyDeviceDetached();
		}
		
		SyncManager.i().gotoLocalMode(sendSignal);
		
		// A client returns to its home screen, clearing everything above it; the server stays on
		// the current screen and only rebuilds its menu.
		if (GeneralUtil.isClient(this))
		{
			Intent intent = new Intent();
			intent.setClass(this, OrganizerHomeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			this.startActivity(intent);
		} else{
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Leaving needs confirmation only in synced mode; otherwise it returns to the suite at once.
	 */
	public void onBack(MenuItem item)
	{
		if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE)
		{
			goBackToSuite(null);
		} else
		{
			triggerBackToSuiteDialog();
		}
	}
		
	protected AlertDialog backToSuiteDialog;
	public void triggerBackToSuiteDialog() {
		// Any earlier copy is dismissed first so only one back-to-suite dialog exists at a time;
		// the other trigger methods follow the same pattern.
		dismissAlertDialog(backToSuiteDialog);
		backToSuiteDialog = null;
		
		AlertDialog.Builder builder = new AlertDialogBuilder(this);
		builder.setTitle(R.string.back_to_screenshare_home);
		builder.setMessage(R.string.back_to_screenshare_home_info);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {	
				goBackToSuite(null);
			}
		});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		
		backToSuiteDialog = builder.create();
		backToSuiteDialog.show();
	}
	
	protected AlertDialog gotoLocalDialog;
	/**
	 * On confirmation, returns to the local organizer and signals the remote side.
	 */
	public void triggerGotoLocalDialog() {
		dismissAlertDialog(gotoLocalDialog);
		gotoLocalDialog = null;
		
		AlertDialog.Builder builder = new AlertDialogBuilder(this);
		builder.setTitle(R.string.goto_local_home);
		builder.setMessage(R.string.goto_local_home_info);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				goBackToLocalOrgainzer(true);
			}});
		builder.setNegativeButton(R.string.no, null);	
		gotoLocalDialog = builder.show();
	}
	
	protected AlertDialog exitDialog;
	/**
	 * On confirmation, exits through the suite and cancels notification 100, the only id
	 * makeNotification uses.
	 */
	public void onExit(MenuItem item)
	{
		AlertDialog.Builder builder = new AlertDialogBuilder(this);
		builder.setTitle(R.string.exit);
		builder.setMessage(R.string.exit_message);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				exitApp();
		        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(100);
			}
		});
		builder.setNegativeButton(R.string.no, null);	
		exitDialog = builder.show();
	}
	
	/**
	 * Switches to local mode before exiting, then sends SuiteActivity the "Exit" action with
	 * CLEAR_TOP and SINGLE_TOP.
	 */
	protected void exitApp()
	{
		if (SyncManager.i().getMode() != SyncManager.MODE.LOCAL_MODE)
		{
			SyncManager.i().gotoLocalMode(true);
		}
		
		Intent intent = new Intent("Exit");
		intent.setClass(this, SuiteActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);	
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
	}

	public void onSelectAll(MenuItem item)
	{
		multiChoiceInstance.selectAll();
	}
	
	public void onDeselectAll(MenuItem item)
	{
		multiChoiceInstance.deselectAll();
	}
	
	/**
	 * Used when no phone is connected and none was synced before; also drops any pending remote
	 * operation.
	 */
	private MenuItem.OnMenuItemClickListener onNoConnectionListener = new MenuItem.OnMenuItemClickListener()
	{
		public boolean onMenuItemClick(MenuItem item)
		{
			Log.w(TAG, "No Connection Available");
			triggerNoConnectionDialog(true);
			pendingOperation = null;
			return true;
		}
	};
	
	/**
	 * On the server in local mode, asks the phone side to start a sync.
	 */
	private MenuItem.OnMenuItemClickListener onSyncToTabletListener = new MenuItem.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			SyncManager.server().startSyncInPhone();
			return true;
		}
	};
	
	
	/**
	 * On a client with no previously synced phone, starts the first sync with the connected one.
	 */
	private MenuItem.OnMenuItemClickListener onFirstSyncWithPhoneListener = new MenuItem.OnMenuItemClickListener()
	{

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Log.i(TAG, "Sync with new phone");
			SyncManager.client().startSyncFromClient();
			return true;
		}
	};
	
	/**
	 * Attached only when a previously synced phone exists, so phoneInfo is not null here. If the
	 * connected phone is that same device, the user may resync or use the cache; otherwise only
	 * the cache view is offered.
	 */
	private MenuItem.OnMenuItemClickListener onAttachToPhoneListener = new MenuItem.OnMenuItemClickListener()
	{

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			
			SyncManager.PhoneInfo phoneInfo = SyncManager.client().getPreviousSyncPhoneInfo();
			SyncManager.PhoneInfo connectedPhoneInfo = SyncManager.i().getCurrentPhoneInfo();
			
			if (connectedPhoneInfo != null && connectedPhoneInfo.deviceID.equals(phoneInfo.deviceID))
			{
				triggerSyncOrCacheDialog(true);
			} else{
				triggerOnlyCacheModeDialog(true);
			}
			
			return true;
		}
	};
	
	/**
	 * In synced mode the user is asked first; in any other mode the client returns to local at
	 * once.
	 */
	private MenuItem.OnMenuItemClickListener onDetachFromTabletListener = new MenuItem.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick(MenuItem item) 
		{
			Log.i(TAG, "Detach from tablet");
			if(SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE)
				triggerGotoLocalDialog();
			else
				goBackToLocalOrgainzer(true);
			return true;
		}
	};
	
	private MenuItem.OnMenuItemClickListener onDetachFromPhoneListener = new MenuItem.OnMenuItemClickListener()
	{
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Log.i(TAG, "Detach from phone");
				goBackToLocalOrgainzer(true);
				return true;
			}
	};
	
	/**
	 * Asks before removing the cached phone data and then rebuilds the menu so the phone entries
	 * disappear.
	 */
	private MenuItem.OnMenuItemClickListener onRemovePhoneListener = new MenuItem.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(BaseOrganizerActivity.this);
			builder.setTitle(R.string.organizer_remove_phone);
			builder.setMessage(R.string.organizer_remove_phone_msg);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					SyncManager.client().removePhoneCache();
					BaseOrganizerActivity.this.supportInvalidateOptionsMenu();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
				}
			});
			
			removePhoneDialog = builder.show();
			return false;
		}
	};
	
	private MenuItem.OnMenuItemClickListener onSwitchPhoneListener = new MenuItem.OnMenuItemClickListener()
	{
		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			triggerSwitchPhoneDialog(true);
			return true;
		}
	};
	
	/**
	 * Builds the home menu for each role and mode. On a client in local mode, a known phone gives
	 * View and Remove entries plus "Switch to" when a different phone is connected. No known phone
	 * gives either a connect entry or the no-connection dialog. A client outside local mode gets a
	 * detach button. The server gets sync or detach.
	 */
	public void createOptionisMenuForHome(Menu menu)
	{
		SubMenu subMenu;
		MenuItem item;
		
		getSupportMenuInflater().inflate(R.menu.organizer_home_option_menu, menu);
		
		MenuItem connectPhoneMenuItem = menu.findItem(R.id.organizer_attach_detach_button);
		
		MenuItem mainMenuItem = menu.findItem(R.id.organizer_option_menu);
		optionsMenu = mainMenuItem.getSubMenu();
		
		// The title is rebuilt from activityTitle each time so the mode suffix matches the current
		// mode.
		getSupportActionBar().setTitle(this.activityTitle + GeneralUtil.getModeString(this));
		
		if (GeneralUtil.isClient(this))
		{
			SyncManager.PhoneInfo phoneInfo = SyncManager.client().getPreviousSyncPhoneInfo();
			SyncManager.PhoneInfo connectedPhoneInfo = SyncManager.i().getCurrentPhoneInfo();
			
			if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE)
			{
				if (phoneInfo != null)
				{
					//Previous sync phone exist, navigate menu as "Connect phone" is replaced by existing phone name
					connectPhoneMenuItem.setTitle(phoneInfo.name);
					subMenu = connectPhoneMenuItem.getSubMenu();
					
					// For a phone named "Tab" these read "View Tab" and "Remove phone Tab".
					String viewPhoneContentMenuName = "View " + phoneInfo.name;
					String removePhoneMenuName = "Remove phone " + phoneInfo.name;
					
					item = subMenu.add(viewPhoneContentMenuName);
					item.setOnMenuItemClickListener(onAttachToPhoneListener);
					
					item = subMenu.add(removePhoneMenuName);
					item.setOnMenuItemClickListener(onRemovePhoneListener);
					
					// "Switch to" is added only when a phone is connected and its device id
					// differs from the saved one.
					if (connectedPhoneInfo != null && !connectedPhoneInfo.deviceID.equals(phoneInfo.deviceID))
					{
						String switchPhoneMenuName = "Switch to " + connectedPhoneInfo.name;
						subMenu.add(switchPhoneMenuName).setOnMenuItemClickListener(onSwitchPhoneListener);
					}
				}
				else
				{
					//Previous sync phone does not exits
					connectPhoneMenuItem.setTitle(R.string.organizer_menu_connect_phone);
					if (connectedPhoneInfo != null)
					{
						subMenu = connectPhoneMenuItem.getSubMenu();
						String menuName = String.format(getString(R.string.organizer_menu_connect_phone_name), connectedPhoneInfo.name);
						subMenu.add(menuName).setOnMenuItemClickListener(onFirstSyncWithPhoneListener);
					}
					else
					{
						// With no phone connected, the button itself opens the no-connection
						// dialog instead of a submenu.
						connectPhoneMenuItem.setOnMenuItemClickListener(onNoConnectionListener);
					}
				}
			}
			else
			{
				connectPhoneMenuItem.setTitle(getString(R.string.organizer_menu_view_tablet_content));
				connectPhoneMenuItem.setOnMenuItemClickListener(onDetachFromTabletListener);
				connectPhoneMenuItem.setIcon(R.drawable.organizer_view_tablet);
				
				subMenu = mainMenuItem.getSubMenu();
				// Settings and add-category are hidden while viewing a phone's content.
				subMenu.findItem(R.id.organizer_menu_settings).setVisible(false);
				subMenu.findItem(R.id.organizer_menu_add_category).setVisible(false);
			}
		}
		else
		{
			if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE)
			{
				connectPhoneMenuItem.setOnMenuItemClickListener(onSyncToTabletListener);
				connectPhoneMenuItem.setIcon(R.drawable.organizer_sync);
			} else{
				connectPhoneMenuItem.setOnMenuItemClickListener(onDetachFromPhoneListener);
				connectPhoneMenuItem.setIcon(R.drawable.organizer_detach);
			}
		}
	}

	/**
	 * With at least one item selected, the action bar switches to the selection menu and the
	 * remote play entries are prepared; otherwise the normal title, icon, background and content
	 * menu are restored.
	 */
	public void createOptionsMenuForContent(Menu menu)
	{
		int selectedItems = multiChoiceInstance.getSelectedItemList().size();
		if (selectedItems > 0)
		{
			createOptionMenuForSelection(menu);
			prepareRCMPMenu();
		} else
		{
			getSupportActionBar().setTitle(this.activityTitle + GeneralUtil.getModeString(this));
			getSupportActionBar().setIcon(R.drawable.ic_launcher);
			
			getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.ab_bg_normal));
        	
            getSupportMenuInflater().inflate(R.menu.organizer_content_option_menu, menu);
            
            MenuItem mainMenuItem = menu.findItem(R.id.organizer_option_menu);
            this.optionsMenu = mainMenuItem.getSubMenu();
            
            MenuItem connectPhoneMenuItem = menu.findItem(R.id.organizer_attach_detach_button);
            
            if (GeneralUtil.isClient(this))
                {
            	if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE){
            				// A client in local mode has nothing to detach, so the button is
            				// removed.
            				menu.removeItem(R.id.organizer_attach_detach_button);
            			}else
            			{
            				connectPhoneMenuItem.setTitle(getString(R.string.organizer_menu_view_tablet_content));
            						connectPhoneMenuItem.setOnMenuItemClickListener(onDetachFromTabletListener);
            			}
            	} else{
            		if (this instanceof PhotoViewerActivity)
            		{
            			// The same item id is looked up again and shown in the bar when there is
            			// room, only on the server's photo viewer.
            			MenuItem remoteCtlMenuItem = menu.findItem(R.id.organizer_attach_detach_button);
            			if (remoteCtlMenuItem != null)
            			{
            				remoteCtlMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            			}
            		}
            		
                    if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE){
                    	connectPhoneMenuItem.setOnMenuItemClickListener(onSyncToTabletListener);
                    	connectPhoneMenuItem.setIcon(R.drawable.organizer_sync);
                    } else{
                    	connectPhoneMenuItem.setOnMenuItemClickListener(onDetachFromPhoneListener);
                    	connectPhoneMenuItem.setIcon(R.drawable.organizer_detach);
                    }
            	}
        }
	}
	/**
	 * The setup button opens MainActivity; cancel only closes.
	 */
	public void triggerStreamOverWiFiDialog(boolean show)
	{
		dismissAlertDialog(streamOverWiFiDialog);
		streamOverWiFiDialog = null;
		
		if( show )
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setMessage(R.string.stream_over_wifi_dialog_text);
			builder.setTitle(R.string.stream_over_wifi_dialog_title);
			builder.setPositiveButton(R.string.organizer_no_connection_setup, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent intent = new Intent(BaseOrganizerActivity.this, MainActivity.class);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			streamOverWiFiDialog = builder.show();
		}
	}
	protected AlertDialog streamOverWiFiDialog;
	
    /**
     * Must run after createOptionMenuForSelection has set optionsMenu. The server shows the
     * play-to-remote entry for video and music lists; a client shows play-from-remote only for
     * video or music when the mode is neither local nor cache.
     */
    private void prepareRCMPMenu()
	{
	
		boolean isVideoOrMusic = ( this instanceof VideoListActivity || this instanceof MusicTabActivity );
		boolean isLocalMode = ( SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE );
		boolean isCacheMode = ( SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE );
		if (GeneralUtil.isServer(this))
		{
			MenuItem rcmpItem = optionsMenu.findItem(R.id.selection_menu_rcmp);
			if (rcmpItem != null)
			{
				if (isVideoOrMusic)
					rcmpItem.setVisible(true);
			}
		}
		else
		{
			optionsMenu.findItem(R.id.selection_menu_rcmp);
			MenuItem rcmpFromItem = optionsMenu.findItem(R.id.selection_menu_rcmp_from);
			if (rcmpFromItem != null)
			{
				if (isVideoOrMusic && !isLocalMode && !isCacheMode)
					rcmpFromItem.setVisible(true);
			}
		}
	}
	
    public void onPlayWithRemoteControl( MenuItem item )
    {
        int selectedMediaNo = multiChoiceInstance.getSelectedItemList().size();
        if( selectedMediaNo > 0)
        {
			Toast.makeText(this, "stub function, need to implement", Toast.LENGTH_LONG).show();
		}    
	}
    
    /**
     * Checks in order: no current phone or remote not on Wi-Fi gives the stream dialog, cache mode
     * gives the cache dialog, and otherwise the selected list goes to a free or pro player action.
     */
    public void onPlayFromRemoteControl( MenuItem item )
	{
		boolean isWiFi = SyncManager.i().isRemoteDeviceWiFi();
		SyncManager.PhoneInfo info = SyncManager.i().getCurrentPhoneInfo();
		
		if (info == null)
		{
		    triggerStreamOverWiFiDialog(true);
		    return;
		}
		
		if (!isWiFi)
		{
		    triggerStreamOverWiFiDialog(true);
		    return;
		}
		
		boolean isCacheMode = ( SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE );
		if (isCacheMode)
		{
			triggerCacheModeDialog(true);
		}
		else
		{
			int selectedMediaNo = multiChoiceInstance.getSelectedItemList().size();
			boolean isFree = GeneralUtil.isFree(this);
			if( selectedMediaNo > 0)
			{
				List<String> mediaDataList = multiChoiceInstance.getSelectedItemList();
				if ( mediaDataList.size() > 0)
				{
					String action= null;
					if (isFree)
						action = "com.galvalia.remotecontrol.mediaplayer.dummy.free.VIEW";
					else
						action = "com.galvalia.remotecontrol.mediaplayer.dummy.pro.VIEW";
					if (action != null)
					{
						Intent intent = new Intent(action);
						intent.putExtra("MEDIA_TYPE", this instanceof VideoListActivity ? "VIDEO_LIST" : "AUDIO_LIST");
						// The cast needs getSelectedItemList to return an ArrayList at run time.
						intent.putStringArrayListExtra("MEDIADATA_LIST_REMOTE", (ArrayList<String>)mediaDataList);
						startActivity(intent);
					}
				}
			}
		}
	}
    
    /**
     * Uses the same phone and Wi-Fi checks, then picks a video or audio controller action by
     * screen type and free or pro build. Other screens leave the action null and start nothing.
     */
    public void onStreamToRemoteDevice( MenuItem item )
	{
		boolean isWiFi = SyncManager.i().isRemoteDeviceWiFi();
		SyncManager.PhoneInfo info = SyncManager.i().getCurrentPhoneInfo();
		
		if (info == null)
		{
		    triggerStreamOverWiFiDialog(true);
		    return;
		}
		
		if (!isWiFi)
		{
		    triggerStreamOverWiFiDialog(true);
		    return;
		}
		
		int selectedMediaNo = multiChoiceInstance.getSelectedItemList().size();
		boolean isFree = GeneralUtil.isFree(this);
		if( selectedMediaNo > 0)
		{
			List<String> mediaDataList = multiChoiceInstance.getSelectedItemList();
			if ( mediaDataList.size() > 0)
			{
				String action= null;
				if (this instanceof VideoListActivity) {
					if (isFree)
						action = "com.galvalia.remotecontrol.mediaplayer.controller.video.free.VIEW";
					else
						action = "com.galvalia.remotecontrol.mediaplayer.controller.video.pro.VIEW";
				}
				else if (this instanceof MusicTabActivity) {
					if (isFree)
						action = "com.galvalia.remotecontrol.mediaplayer.controller.audio.free.VIEW";
					else
						action = "com.galvalia.remotecontrol.mediaplayer.controller.audio.pro.VIEW";
				}
				if (action != null)
				{
					Intent intent = new Intent(action);
					intent.putStringArrayListExtra("MEDIADATA_LIST", (ArrayList<String>)mediaDataList);
					startActivity(intent);
				}
			}
		}
	}

	/**
	 * Builds the selection action bar; for example, 3 selected items give the title "3 selected".
	 * Single-item entries are hidden unless exactly one item is selected. On a client, local mode
	 * also hides export and copy-from-remote, and cache mode renames delete to the cache-delete
	 * title.
	 */
	protected void createOptionMenuForSelection(Menu menu)
	{
		MenuItem item;
		
		int selectedItems = multiChoiceInstance.getSelectedItemList().size();
		
		getSupportActionBar().setIcon(getResources().getDrawable(R.color.dark));
		getSupportActionBar().setBackgroundDrawable(
					getResources().getDrawable(R.drawable.ab_bg_select));
		getSupportActionBar().setTitle(String.valueOf(selectedItems) + " selected");
		
		
        if (GeneralUtil.isServer(this))
        {
        	getSupportMenuInflater().inflate(R.menu.organizer_selection_menu_server, menu);
        	
        	if (selectedItems != 1)
            {
        		item = menu.findItem(R.id.selection_menu_open);
        		if (item != null)
        		{
        			item.setVisible(false);
        		}
        		
        		item = menu.findItem(R.id.selection_menu_open_to_remote_device);
        		if (item != null)
        		{
        			item.setVisible(false);
        		}
            }
        }
        else
        {
        	getSupportMenuInflater().inflate(R.menu.organizer_selection_menu_client, menu);
        	
        	if (selectedItems != 1)
            {
        		item = menu.findItem(R.id.selection_menu_open);
        		if (item != null)
        		{
        			item.setVisible(false);
        		}
            }
        	
        	if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE)
            {
            	item = menu.findItem(R.id.selection_menu_export);
            	if (item != null)
            	{
            		item.setVisible(false);
            	}
            	
            	item = menu.findItem(R.id.selection_menu_copy_from_remote_device);
            	if (item != null)
            	{
            		item.setVisible(false);
            	}
            }
        	else if (SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE)
        	{
        		item = menu.findItem(R.id.selection_menu_delete);
        		if (item != null)
        		{
        			item.setTitle(R.string.delete_cache);
        		}
        	}
        }
        

        // The selection menus also contain organizer_option_menu; its submenu replaces optionsMenu
        // so loadData and prepareRCMPMenu reach the current one.
        MenuItem mainMenuItem = menu.findItem(R.id.organizer_option_menu);
        this.optionsMenu = mainMenuItem.getSubMenu();
	}
	
	public void onSettings(MenuItem item)
	{
		Log.w(TAG, "Derivied activity don't implement the settings.");
	}
	
	protected AlertDialog noConnectionDialog;
	/**
	 * Setup opens MainActivity, the neutral button opens SetupWizardActivity, and cancel only
	 * closes.
	 */
	public void triggerNoConnectionDialog(boolean show)
	{
		dismissAlertDialog(noConnectionDialog);
		noConnectionDialog = null;
		
		if( show )
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setMessage(R.string.organizer_no_connection_dialog_text);
			builder.setTitle(R.string.organizer_no_connection_dialog_title);
			builder.setPositiveButton(R.string.organizer_no_connection_setup, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent intent = new Intent(BaseOrganizerActivity.this, MainActivity.class);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(R.string.cancel, null);
			builder.setNeutralButton(R.string.organizer_no_connection_wizard, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					Intent intent = new Intent(BaseOrganizerActivity.this, SetupWizardActivity.class);
					startActivity(intent);
				}
			});
			noConnectionDialog = builder.show();
		}
	}
	
	/**
	 * Closes every tracked progress and alert dialog even when show is false, so hiding the
	 * syncing dialog also clears anything else on screen. The syncing dialog cannot be cancelled
	 * by the user.
	 */
	public void triggerSyncingDialog(boolean show)
	{
		dismissAllProgressDialog();
		dismissAllAlertDialog();
		
		if( show )
		{
			MyProgressDialog progressDialog = new MyProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.organizer_syncing_dialog_text));
			progressDialog.setCancelable(false);
			progressDialog.show();
			syncingProgressDialog = progressDialog;
		} 
	}
	
	/**
	 * Title and text come from the result-code tables at the end of the class. The dismiss
	 * listener clears the field, which keeps onResume from showing a closed dialog again.
	 */
	public void triggerSyncErrorDialog(boolean show, int result)
	{
		dismissAlertDialog(syncErrorDialog);
		syncErrorDialog = null;
		
		if( show )
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			String title = getErrorTitleFromResultCode(result);
			String message = getErrorStringFromResultCode(result);
			
			builder.setMessage(message);
			builder.setTitle(title);
			builder.setNegativeButton(R.string.ok, null);
			syncErrorDialog = builder.show();	
			this.syncErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					BaseOrganizerActivity.this.syncErrorDialog = null;
				}
			});
		}
	}
	protected AlertDialog syncErrorDialog;
	protected MyProgressDialog syncingProgressDialog;
	protected MyProgressDialog waitCancelProgressDialog;
	
	protected AlertDialog fileNotExistDialog;
	public final void triggerFileNotExistDialog()
	{
		dismissAlertDialog(fileNotExistDialog);
		fileNotExistDialog = null;
		
		AlertDialog.Builder builder = new AlertDialogBuilder(this);
		builder.setMessage(R.string.organizer_file_problem);
		builder.setTitle(R.string.organizer_error);
		builder.setNegativeButton(R.string.ok, null);
		fileNotExistDialog = builder.show();	
	}

	public void notifySyncCompleted()
	{
		makeNotification(getString(R.string.screenshare_notification_title), getString(R.string.sync_completed_notification_text));
	}
	
	
	/**
	 * Skip enters cache mode and Sync starts a new sync from the client. The date shown defaults
	 * to today when no sync time was ever stored.
	 */
	public void triggerSyncOrCacheDialog(boolean show)
	{
		dismissAlertDialog(reSyncOrCacheDialog);
		reSyncOrCacheDialog = null;
		
		if( show )
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SimpleDateFormat dateFormater = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
			String defaultValue = dateFormater.format(new Date());
			String lastSyncTime = settings.getString(LAST_SYNC_TIME, defaultValue);
			
			// The stored "MM/dd/yyyy" date is placed into the localized message.
			String message = String.format(getString(R.string.organizer_resync_or_cache_dialog_text), lastSyncTime);
			
			builder.setMessage(message);
			builder.setTitle(R.string.sync);
			builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					runCacheMode();
				}
			});
			builder.setPositiveButton(R.string.sync, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SyncManager.client().startSyncFromClient();
				}
			});
			reSyncOrCacheDialog = builder.show();	
		}
	}
	
	protected AlertDialog reSyncOrCacheDialog;
	
	protected AlertDialog onlyCacheModeDialog;
	/**
	 * Needs a previously synced phone, since its name goes into the message; OK enters cache mode.
	 */
	public void triggerOnlyCacheModeDialog(boolean show)
	{
		dismissAlertDialog(onlyCacheModeDialog);
		onlyCacheModeDialog = null;
		
		if (show)
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.organizer_view_cache_dialog_title);
			
			String message = this.getString(R.string.organizer_view_cache_message);
			SyncManager.PhoneInfo phoneInfo = SyncManager.client().getPreviousSyncPhoneInfo();
			
			message = String.format(message, phoneInfo.name);
			builder.setMessage(message);
			
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					runCacheMode();
				}
			});
			onlyCacheModeDialog = builder.show();	
		}
	}
	
	/**
	 * The mode is set before the remote home starts, so that activity's onCreate reads CACHE_MODE
	 * and opens the phone-cache database.
	 */
	protected void runCacheMode()
	{
		SyncManager.i().setMode( SyncManager.MODE.CACHE_MODE );
		
		Intent intent = new Intent();
		intent.setClass(this, OrganizerRemoteHomeActivity.class);
		this.startActivity(intent);
	}
	
	/**
	 * Runs when a synced client loses the connection. It shows a non-cancelable notice, switches
	 * to cache mode, rebuilds the menu and winds down every remote-dependent task and dialog. The
	 * database stays as it is because synced and cache modes both use the phone cache.
	 */
	protected void fallbackToCacheMode()
	{
		Log.d(TAG, "fallback to cache mode");
		
		AlertDialog.Builder builder = new AlertDialogBuilder(this);
		builder.setTitle(R.string.organizer_connection_lost_dialog_title);
		
		String message = this.getString(R.string.organizer_connection_lost_dialog_message);
		SyncManager.PhoneInfo phoneInfo = SyncManager.client().getPreviousSyncPhoneInfo();
		
		message = String.format(message, phoneInfo.name);
		builder.setMessage(message);
		builder.setCancelable(false);
		
		builder.setPositiveButton(R.string.ok, null);
		this.fallbackDialog = builder.show();	
		
		SyncManager.i().setMode( SyncManager.MODE.CACHE_MODE );
		this.supportInvalidateOptionsMenu();
		
		if (this.genThumbnailTask != null)
		{
			this.genThumbnailTask.cancel();
		}
		
		if (this.refreshProgressDialog != null)
		{
			// On a client this only closes the refresh dialog, since the refresh was running on
			// the other side.
			onRemoteRefreshCancelled();
		}
		
		if (this.deleteProgressDialog != null)
		{
			// Closes the remote-delete progress dialog.
			triggerDeleteRemoteDialog(false);
		}
		
		if (this.deleteDialog != null)
		{
			this.deleteDialog.cancel();
		}
		
		if (this.bigFileWarningDialog != null)
		{
			this.bigFileWarningDialog.cancel();
		}
		
		if (this.copyFileCachedDialog != null)
		{
			this.copyFileCachedDialog.cancel();
		}
	}

	public void notifyDeviceDetached()
	{
		makeNotification(getString(R.string.screenshare_notification_title), getString(R.string.detach_notification_text));
	}
	
	protected AlertDialog switchPhoneDialog;
	/**
	 * OK runs switchPhone; cancel only closes.
	 */
	public void triggerSwitchPhoneDialog(boolean show)
	{
		dismissAlertDialog(switchPhoneDialog);
		switchPhoneDialog = null;
		
		if (show)
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setMessage(R.string.organizer_sync_new_dialog_text);
			builder.setTitle(R.string.organizer_sync_new_dialog_title);
			
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switchPhone();
				}
			});
			switchPhoneDialog = builder.show();	
		}
	}
	
	/**
	 * The old phone's cache is removed before the sync with the new phone begins.
	 */
	protected void switchPhone()
	{
		SyncManager.client().removePhoneCache();
		SyncManager.client().startSyncFromClient();
	}

	/**
	 * Back is ignored while a sync runs; during multi-choice it clears the selection instead of
	 * leaving.
	 */
	@Override
	public void onBackPressed() 
	{
		if (SyncManager.i().isSyncing())
		{
			return;
		}
		
		if(multiChoiceInstance.isMultiChoice())
		{
			onDeselectAll(null);
		} else
		{
			super.onBackPressed();
		}
	}
	
	public void onSearch(MenuItem item) 
	{
		onSearchRequested();
	}
	
	/**
	 * Passes contentType and userCategoryName to the search screen under "search_type" and
	 * "search_user_category"; either may be null.
	 */
	@Override
    public boolean onSearchRequested()
	{
        Bundle appSearchData = new Bundle();
        appSearchData.putString("search_type", this.contentType);
        appSearchData.putString("search_user_category", this.getUserCategoryName());
        startSearch(null, false, appSearchData, false);
        return true;
    }

	//refreshTaskLock is a mutex lock to key the refresh task; its value is useless
	private Object refreshTaskLock = new Object();
	/**
	 * Written only under refreshTaskLock; onPostExecute clears it, and onCancelled leaves it set.
	 */
	private RefreshTask refreshTask = null;
	
	/**
	 * Only a RUNNING task counts. A cancelled task that kept its field reports false once its
	 * status has become FINISHED.
	 */
	public boolean isRefresh()
	{
		synchronized(refreshTaskLock)
		{
			return (refreshTask != null && (refreshTask.getStatus() == AsyncTask.Status.RUNNING));
		}
	}
	
	/**
	 * Synced client: asks the remote side to refresh. Synced server: refreshes here and signals
	 * the client. Cache mode: only shows the cache dialog. Local mode: any current task is
	 * cancelled and a new one started.
	 */
	public void onRefresh(MenuItem item)
	{
		if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE)
		{
			if (GeneralUtil.isClient(this))
			{
				startRefreshInClientSyncMode();
			} else{
				//it's server in sync mode
				startRefreshInServerSyncMode(true);
			}
		} else if (SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE)
		{
			// Nothing can be refreshed from cache.
			this.triggerCacheModeDialog(true);
		} else{
			//It's local mode
			synchronized(this.refreshTaskLock)
			{
				// Cancelling the old task first keeps one refresh at a time.
				if (this.refreshTask != null) 
				{
					this.refreshTask.cancel(true);
					this.refreshTask = null;
				}

				if (this.refreshTask == null)
				{
					this.refreshTask = new RefreshTask();
					this.refreshTask.execute(null, null, null);	
				}
			}
		}
	}
	
	/**
	 * The progress dialog stays until message 1301 or 1302 reports that the remote refresh
	 * finished or was cancelled.
	 */
	protected void startRefreshInClientSyncMode()
	{
		this.triggerRefreshDialog(true);
		SyncManager.i().sendRefreshSignal();
	}
	
	/**
	 * sendSignal is false when the refresh was asked for by the other side through message 1300,
	 * so the request is not echoed back.
	 */
	protected void startRefreshInServerSyncMode(boolean sendSignal)
	{
		if (sendSignal)
		{
			SyncManager.i().sendRefreshSignal();
		}
		
		synchronized(this.refreshTaskLock)
		{
			if (this.refreshTask != null) 
			{
				this.refreshTask.cancel(true);
				this.refreshTask = null;
			}
			
			this.refreshTask = new RefreshTask();
			// Set before execute so that doInBackground sends the refreshed database to the client
			// afterwards.
			this.refreshTask.isRemoteRefresh = true;
			this.refreshTask.execute(null, null, null);	
		}
	}
	
	protected void onRemoteRefreshFinished()
	{
		this.triggerRefreshDialog(false);
		
		if (GeneralUtil.isClient(this))
		{
			// Only a client reloads here; the server reloads in RefreshTask.onPostExecute.
			loadData(LoadDataReason.INIT);
		}
	}
	
	protected void onRemoteRefreshCancelled()
	{
		if (GeneralUtil.isClient(this))
		{
			triggerRefreshDialog(false);
		} else{
			synchronized(this.refreshTaskLock)
			{
				if (this.refreshTask != null) 
				{
					this.refreshTask.cancelRefresh();
				}
			}
		}
	}
	
	/**
	 * The cancel button depends on role and mode. A client not in synced mode cancels its own
	 * task, a synced client asks the remote side to cancel, and the server cancels its own task.
	 * The dialog ignores back and outside touches.
	 */
	public void triggerRefreshDialog(boolean show)
	{
		dismissProgressDialog(refreshProgressDialog);
		refreshProgressDialog = null;
		
		if (show)
		{
			MyProgressDialog progressDialog = new MyProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.organizer_refresh_dialog_text));
			progressDialog.setCancelable(false);
			
			progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
					if (GeneralUtil.isClient(BaseOrganizerActivity.this))
					{
						if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE)
						{
							synchronized(refreshTaskLock)
							{
								if(refreshTask != null){
									refreshTask.cancelRefresh();
								}
							}
						} else{
							SyncManager.i().sendRefreshCancel();
						}
					} else{
						synchronized(refreshTaskLock)
						{
							if(refreshTask != null){
								refreshTask.cancelRefresh();
							}
						}
					}
				}
			});
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
			refreshProgressDialog = progressDialog;
		}
	}
	
	protected AlertDialog refreshErrorDialog;
	/**
	 * The dismiss listener clears the field so onResume's re-show logic skips a closed dialog.
	 */
	private void popupRefreshErrorDialog(int messageId){
		
		AlertDialog.Builder builder = new AlertDialogBuilder(this);
		builder.setTitle(R.string.error);
		builder.setMessage(messageId);
		builder.setPositiveButton(R.string.ok, null);
		refreshErrorDialog = builder.show();
		refreshErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				BaseOrganizerActivity.this.refreshErrorDialog = null;
			}
		});
	}
	protected MyProgressDialog refreshProgressDialog;
	
	private boolean isOrganizerHome()
	{
		return this instanceof OrganizerHomeActivity;
	}
	
	/**
	 * Set by the unmount broadcast; the next scanner-finished broadcast clears it and offers a
	 * refresh.
	 */
	private boolean sdcardUnmounted;
	MediaScannerBroadcastReceiver mediaScannerReceiver = null;
	
	/**
	 * Creates a fresh receiver on each call; onResume registers it and onPause unregisters it.
	 */
	protected void registerMediaScannerReceiver()
	{
		mediaScannerReceiver = new MediaScannerBroadcastReceiver();
		registerReceiver(mediaScannerReceiver,  GeneralUtil.getSDCardIntentFilter());
	}
	
	protected void unregisterMediaScannerReceiver()
	{
		// The null check makes the second unregister, in onDestroy after onPause, a no-op.
		if ( mediaScannerReceiver != null )
		{
			unregisterReceiver(mediaScannerReceiver);
			mediaScannerReceiver = null;
		}
	}
	
	/**
	 * Tracks storage changes. An unmount while external storage is not mounted returns to the
	 * suite, and any unmount marks the data as possibly stale. When the next media scan finishes
	 * after an unmount, the user is offered a refresh.
	 */
	class MediaScannerBroadcastReceiver extends BroadcastReceiver
	{
		@Override 
		public void onReceive ( Context context, Intent intent )
		{ 
			Log.d(TAG, "mediaScannerReceiver, onReceive:" + intent.getAction());  
			if ( intent.getAction().equals (Intent.ACTION_MEDIA_SCANNER_FINISHED) )
			{ 
				Log.d(TAG, "MediaScannerBroadcastReceiver, Media Scanner is finished");
				if (BaseOrganizerActivity.this.sdcardUnmounted)
				{
					BaseOrganizerActivity.this.sdcardUnmounted = false;
					
					AlertDialog.Builder builder = new AlertDialogBuilder(BaseOrganizerActivity.this);
					builder.setTitle(R.string.organizer_refresh_title);
					builder.setMessage(R.string.organizer_refresh_msg);
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							BaseOrganizerActivity.this.onRefresh(null);
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});
					BaseOrganizerActivity.this.dataChangedDialog = builder.show();
				}
			}
			else if ( intent.getAction().equals (Intent.ACTION_MEDIA_SCANNER_STARTED) )
			{  
				Log.d(TAG, "Media Scanner is started");
			} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED))
			{
				Log.e(TAG, "Media unmounted.");
				// The state is checked again, so the activity leaves only when storage is really
				// not mounted at this moment.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					BaseOrganizerActivity.this.goBackToSuite("action_show_storage_unmount");
				}
				BaseOrganizerActivity.this.sdcardUnmounted = true;
			} 
		} 
	}
	
	
	/**
	 * Runs the database refresh off the UI thread. It passes itself to DatabaseFactory as the
	 * cancel flag and, for a refresh asked for by the client, sends the new database back.
	 */
	class RefreshTask extends AsyncTask<Void, Void, Void>  implements FileUtil.CancelFlag
	{	
		boolean refreshResult = false;
		public boolean isRemoteRefresh = false;
		private Object mediaScannerSignal = new Object();
		
		@Override	
		protected void onPreExecute()
		{			
			// The refresh dialog is shown on the UI thread before the background work starts.
			triggerRefreshDialog(true);
			super.onPreExecute();
		}

		@Override					
		protected Void doInBackground(Void... params)
		{			
			Log.d(TAG, "start refreshing");
			Date date = new Date();
			long beforeRefresh = date.getTime();
			long prepareTime = beforeRefresh;
			
			DatabaseFactory dbFactory = new DatabaseFactory(BaseOrganizerActivity.this, getContentResolver(), dbHelper); 
			
			// The factory can poll hasCancelled during the work, so cancelRefresh stops it without
			// interrupting the thread.
			refreshResult = dbFactory.refresh(this);
			
			date = new Date();

			// prepareTime equals beforeRefresh, so this is the refresh time in milliseconds.
			long duration = date.getTime() - prepareTime; 
			
			Log.d(TAG, "Our Refreshing used: " + duration + " ms");
			
			// The mounted broadcast for the external storage root is wrapped so that a failure to
			// send it is only logged and cannot fail the refresh.
			try
			{
				//Here notify system that the SD card is mounted, in order to make its application be able to see the SD card.
				sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			} catch (Exception e)
			{
				e.printStackTrace(System.err);
			}
			
			//Send the refreshed database to the remote device.
			if (!this.isCancelled() && isRemoteRefresh)
			{
				// Runs only when not cancelled and the refresh is remote; a failed send is logged
				// and the refresh still counts as done.
				if (!SyncManager.server().sendSyncDB(FileExtraInfo.SEND_FILE_REFRESH))
				{
					Log.e(TAG, "Send SyncDB to remote device failed.");
				}
			}

			return null;
		}
		/**
		 * AsyncTask calls this only for a task that was not cancelled. Success reloads, marks
		 * IS_REFRESHED and notifies; failure shows the error dialog. The field is cleared under
		 * the lock in both cases.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			Log.d(TAG, "refresh completed");
			dismissProgressDialog(refreshProgressDialog);
			refreshProgressDialog = null;
			
			if (this.refreshResult)
			{
				loadData(LoadDataReason.INIT);
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BaseOrganizerActivity.this);
				settings.edit().putBoolean(BaseOrganizerActivity.IS_REFRESHED, true).commit();
				notifyRefreshFinished();
			} else
			{
				popupRefreshErrorDialog(R.string.organizer_unknown_problem);
			}
			
			synchronized(refreshTaskLock)
			{
				refreshTask = null;
			}
			super.onPostExecute(result);
		}
		
		/**
		 * On a remote refresh the client is told it was cancelled, so its progress dialog closes.
		 */
		@Override
		protected void onCancelled() {
			Log.d(TAG, "refresh cancelled");
			dismissProgressDialog(refreshProgressDialog);
			refreshProgressDialog = null;
			
			if (this.isRemoteRefresh)
			{
				SyncManager.server().sendRefreshCancel();
			}
			
			super.onCancelled();
		}
		
		/**
		 * cancel(false) sets the flag without interrupting; the refresh stops at its next
		 * hasCancelled check.
		 */
		public void cancelRefresh() {
			Log.i(TAG, "cancel refresh");
			cancel(false);
			synchronized (this.mediaScannerSignal)
			{
				this.mediaScannerSignal.notify();
			}
		}

		/**
		 * Lets FileUtil and DatabaseFactory poll cancellation through the CancelFlag interface.
		 */
		@Override
		public boolean hasCancelled() {
			return isCancelled();
		}
	}

	//Export to SD card section: Begin
	class ExportTask extends AsyncTask<Void, Void, Void> implements FileUtil.CancelFlag
	{
		/**
		 * Runs a handshake with the UI thread on three monitor objects. The task opens the folder
		 * picker and waits, may ask whether to skip missing files and waits, then may download
		 * them and waits. After that it copies cached files into the chosen folder.
		 */
		private List<String> exportFileList;
		/**
		 * Parallel to exportFileList: index i holds the cache path of file i, and the copy loop
		 * reads both by the same index.
		 */
		private List<String> exportFileCacheList = new ArrayList<String>();
		private String targetFolder;
		/**
		 * Target paths copied so far, handed to FileUtil.scanFiles on every exit from the copy
		 * loop.
		 */
		private List<String> scannerList = new ArrayList<String>();
		
		/**
		 * Files with no cache copy yet, gathered before any download.
		 */
		private List<String> downloadFileList;
		
		public void setFileList(List<String> exportFileList)
		{
			this.exportFileList = exportFileList;
		}
		
		/**
		 * onActivityResult calls this with null on cancel, which makes the task cancel itself
		 * after waking.
		 */
		public void setTargetFolder(String targetFolder)
		{
			this.targetFolder = targetFolder;
			synchronized(this.targetFolderSelected)
			{
				this.targetFolderSelected.notify();
			}
		}
		
		/**
		 * Called by the skip dialog: true from OK and false from cancel.
		 */
		public void acceptSkipDownload(boolean acceptSkip)
		{
			this.isSkipDownload = acceptSkip;
			synchronized(this.skipDownloadSignal)
    		{
    			this.skipDownloadSignal.notify();
    		}
		}
		
		/**
		 * Called by the download result handlers and by the big-file and cached-file dialogs when
		 * the user declines.
		 */
		public void downloadFinished(boolean downloadingSuccess)
		{
			this.downloadingSuccess = downloadingSuccess;
			synchronized (this.downloadingFinished) {
				this.downloadingFinished.notify();
			}
		}
		
		private Object targetFolderSelected = new Object();
		private Object downloadingFinished = new Object();
		
		private boolean downloadingSuccess = false;
		
		private Object skipDownloadSignal = new Object();
		private boolean isSkipDownload = false;
		
		//it is return value.
		private boolean exportSuccess = false;
		
		@Override
		protected Void doInBackground(Void... params)
		{
    		//Start to find the folder for export
    		BaseOrganizerActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// Started on the UI thread with request code 0, which is the only case
					// onActivityResult handles.
					Intent intent = new Intent();
					intent.setClass(BaseOrganizerActivity.this, ExportActivity.class);
					BaseOrganizerActivity.this.startActivityForResult(intent, 0);
				}
    		});
    		
    		synchronized(this.targetFolderSelected)
    		{
    			try
				{
					this.targetFolderSelected.wait();
					if (isCancelled())
					{
						return null;
					}
				} catch (InterruptedException e1)
				{
				}
    		}
    		
    		//Here is to check whether the files has been cached in Phone
    		//May download files.
    		if (this.targetFolder != null)
    		{
    			Log.d(TAG, "Downloading the un-cached files...");
    			
    			downloadFileList = new ArrayList<String>();
    			
    			// The export always reads from cache copies, so every source path is mapped
    			// through getCacheFilePath.
    			for (String filePath : exportFileList)
	        	{
	        		String cacheFilePath = SyncManager.client().getCacheFilePath(filePath);
	        		exportFileCacheList.add(cacheFilePath);
	        		
    				File fileObj = new File(cacheFilePath);
    				if (!fileObj.exists())
    				{
    					downloadFileList.add(filePath);
    				}
	        	}
        		
        		if (downloadFileList.size() > 0) 
        		{
        			// In cache mode missing files cannot be fetched, so the user must agree to
        			// skip them; a refusal cancels the export.
        			if (SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE)
        			{
        				//Ask user whether to continue even some cannot be downloaded
	    				BaseOrganizerActivity.this.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								triggerSkipDownloadingToExport(true);
							}});
    				
	    				synchronized(this.skipDownloadSignal)
	    	    		{
	    	    			try
	    					{
	    	    				this.skipDownloadSignal.wait();
	    						if (isCancelled())
	    						{
	    							return null;
	    						}
	    					} catch (InterruptedException e1)
	    					{
	    					}
	    	    		}
	    				
	    				if (!this.isSkipDownload)
	    				{
	    					Log.i(TAG, "User don't allow to skip downloading, cancel export");
	    					cancel(false);
	    					return null;
	    				}
  
        			}
        			
        			//Start to download files
        			if (!this.isSkipDownload)
    				{
        				// In synced mode isSkipDownload is still false, so the missing files are
        				// fetched without opening them. The big-file check may show a dialog whose
        				// decline reports failure back here.
        				BaseOrganizerActivity.this.runOnUiThread(new Runnable(){
        					@Override
        					public void run()
        					{
        						copyFileFromServer(downloadFileList, false, true);
        					}
        				});
        				
	    				synchronized (this.downloadingFinished)
	    				{
	    					try
	    					{
	    						this.downloadingFinished.wait();
	    						if (isCancelled())
	    						{
	    							return null;
	    						}
	    					} catch (InterruptedException e1)
	    					{
	    					}
	    				}
	    				
	    				// A failed or declined download cancels the export before anything is
	    				// copied.
	    				if (!this.downloadingSuccess)
	    				{
	    					Log.i(TAG, "Downloading failed, cancel export");
	    					cancel(false);
	    					return null;
	    				}
    				}
        		}
    		} else
    		{
    			//No target folder is selected.
    			cancel(false);
    			return null;
    		}
    		
    		Log.d(TAG, "start exporting files...");
    		
    		//Start to show progress dialog
    		BaseOrganizerActivity.this.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// The progress dialog is shown only once every file is local or skipped.
					triggerExportProgressDialog(true);
				} 
    		});
        		
            int finishedCount = 0;

            for (int i = 0; i < exportFileList.size(); i++) 
            {
	        	String sourceFilePath = this.exportFileCacheList.get(i);
                File source = new File(sourceFilePath);
                
                // Skipped files have no cache copy and are passed over without counting.
                if (!source.exists())
                {
                	continue;
                }
                
                // The target name comes from the original path, not from the cache path.
                String targetFilePath = getTargetFilePath(exportFileList.get(i));	                
                File target = new File(targetFilePath);

                Log.d(TAG, String.format("Export %s to %s", source.getAbsolutePath(), target.getAbsolutePath()));
                try
                {
                	// Passing this lets the copy stop at its next cancel check.
                	FileUtil.copyFile(source, target, this);
                } catch (Exception e)
                {
                	e.printStackTrace();
                	
                	// The failure dialog is shown only when the error was not caused by
                	// cancelling.
                	if (!this.isCancelled())
                	{
                		BaseOrganizerActivity.this.runOnUiThread(new Runnable() {
    	                    @Override
    	                    public void run() 
    	                    {
    	                    	triggerExportFailDialog(e, true);
    	                    }
    	    			});
                	}
                	
                	//Scan the files exported so far.
                	FileUtil.scanFiles(BaseOrganizerActivity.this, scannerList);
                	// Returns with exportSuccess false, so no finish notification follows.
                	return null;
                }
                scannerList.add(targetFilePath);
                
                // Checked after each file, so a cancel keeps the files already copied and scans
                // them.
                if (isCancelled())
                {
                	FileUtil.scanFiles(BaseOrganizerActivity.this, scannerList);
                	return null;
                }
                
                finishedCount++;
            }

            //update state
            FileUtil.scanFiles(BaseOrganizerActivity.this, this.scannerList);
            
            // For example, three files with one skipped give a count of 2 and a successful export.
            if (finishedCount > 0)
            {
            	this.exportSuccess = true;
            } 

            return null;
        }

        /**
         * AsyncTask skips this for a cancelled task, and it also returns early once the activity
         * is destroyed.
         */
        @Override
        protected void onPostExecute(Void result) 
        {
        	Log.d(TAG, "exporting is finished, success = " + this.exportSuccess);
        	if (BaseOrganizerActivity.this.isDestroyed)
        	{
                return;
        	}
        	
        	dismissProgressDialog(exportProgressDialog);
        	exportProgressDialog = null;
            
            if (this.exportSuccess)
            {
            	notifyExportFinished();
            }
            super.onPostExecute(result);
        }
        
        @Override
        protected void onCancelled()
        {
        	Log.d(TAG, "exporting is cancelled");
        	dismissProgressDialog(exportProgressDialog);
        	exportProgressDialog = null;
        	
        	super.onCancelled();
        }
        
        /**
         * Finds a free name in targetFolder by adding "(n)" before the extension. If "report.pdf"
         * exists it tries "report(1).pdf", then "report(2).pdf". "notes" becomes "notes(1)", and
         * ".profile" (dot at index 0) becomes "(1).profile".
         */
        String getTargetFilePath(String sourceFilePath)
        {
        	File file = new File(sourceFilePath);
        	String name = file.getName();
        	String targetFilePath = null;
        	int pos = name.lastIndexOf(".");
            //Files without an extension keep their whole name as base name
            String base = pos != -1 ? name.substring(0, pos) : name;
            String extension = pos != -1 ? name.substring(pos) : "";
            targetFilePath = targetFolder + "/" + name;
            File targetFile = new File(targetFilePath);
            int start = 1;   
            while (targetFile.exists()) {
            	targetFilePath = String.format(
            			"%s/%s(%d)", targetFolder, base, start++);
                targetFilePath += extension;
                targetFile = new File(targetFilePath);                          
            }  
            
            return targetFilePath;
        }

		@Override
		public boolean hasCancelled() {
			return isCancelled();
		}
	}

	public void onSendFileBack(MenuItem item) {
	}
	
	/**
	 * Builds missing thumbnails on a low-priority thread and sends them to the handler in batches
	 * of five as message 10000. Each batch carries parallel "file_list" and "thumbnail_list"
	 * arrays.
	 */
	class GenerateThumbnailTask extends SimpleThreadTask
	{
		public List<String> fileList;
		
		/**
		 * For example, 12 files produce batches of 5, 5 and 2. A cancel is seen after each file,
		 * and any unsent partial batch is then dropped.
		 */
		public void run() 
		{
			setPriority(Thread.MIN_PRIORITY);
			Log.d(TAG, "generate thumbnail started");
			
			int count = 0;
			List<String> workingList = new ArrayList<String>();
			List<String> resultList = new ArrayList<String>();

			for (String filePath : this.fileList)
			{
				// The returned path is queued even when no generation was needed, keeping both
				// lists aligned index by index.
				String thumbnailFilePath = dbHelper.getThumbnailOfFile(filePath, true);
				
				//Add the generated or no-need-generation file to queue
				resultList.add(thumbnailFilePath);
				workingList.add(filePath);
				
				if (isCancelled())
				{
					Log.d(TAG,"generate thumbanil cancelled");
					return;
				}
				
				count++;
				if (count >= 5)
				{
					Message mesg = new Message();
					mesg.what = 10000;
					
					Bundle data = new Bundle();
					data.putStringArrayList("file_list", (ArrayList<String>) workingList);
					data.putStringArrayList("thumbnail_list", (ArrayList<String>) resultList);
					mesg.setData(data);
					handler.sendMessage(mesg);
					
					count = 0;
					// Fresh lists are made after each send so the Bundle already handed to the
					// handler is never changed afterwards.
					workingList = new ArrayList<String>();
					resultList = new ArrayList<String>();
				}
			}
			
			if (count > 0)
			{
				Message mesg = new Message();
				mesg.what = 10000;
				
				Bundle data = new Bundle();
				data.putStringArrayList("file_list", (ArrayList<String>) workingList);
				data.putStringArrayList("thumbnail_list", (ArrayList<String>) resultList);
				mesg.setData(data);
				handler.sendMessage(mesg);
				
				workingList = new ArrayList<String>();
				resultList = new ArrayList<String>();
			}
			
			Log.d(TAG,"generate thumbnail completed");
		}
	}
	
	GenerateThumbnailTask genThumbnailTask = null;
	/**
	 * Any running generation is cancelled first so only one task feeds the handler; nothing starts
	 * after destruction.
	 */
	public void startGenerationThumbnail(List<String> filePathList)
	{
		if (isDestroyed)
		{
			return;
		}
		
		if (genThumbnailTask != null)
		{
			genThumbnailTask.cancel();
		}
		
		genThumbnailTask = new GenerateThumbnailTask();
		genThumbnailTask.fileList = filePathList;
		genThumbnailTask.start();
	}
	
	/**
	 * A synced client downloads thumbnails from the remote side, while local mode or the server
	 * generates them here. A client in cache mode does neither.
	 */
	public void loadThumbnails(List<String> noThumbnailFilePaths)
	{
		if (noThumbnailFilePaths != null && noThumbnailFilePaths.size() > 0)
		{
			if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE && GeneralUtil.isClient(this))
			{
				SyncManager.client().downloadThumbnails(noThumbnailFilePaths);
			} else 
			if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE || GeneralUtil.isServer(this)) {
				startGenerationThumbnail(noThumbnailFilePaths);
			}
		}
	}
	
	/**
	 * Base handler for thumbnail batches; it only logs.
	 */
	protected void onRefreshThumbnail(Message msg)
	{
		Log.d(TAG, "onRefreshThumbnail");
	}
	
	public void onExport(MenuItem item)
	{
		exportFiles(multiChoiceInstance.getSelectedItemList());
	}

	
	protected ExportTask exportTask;
	/**
	 * The new task replaces the field, so onActivityResult and the dialogs talk only to the most
	 * recent export.
	 */
	public void exportFiles(List<String> exportFileList)
	{
		Log.i(TAG, "Start export files");
		
		exportTask = new ExportTask();
		exportTask.setFileList(exportFileList);
		exportTask.execute();	
	}
	
    //Choose the target folder
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Request code 0 belongs to ExportTask's folder picker; the chosen folder arrives in the
        // "folder" extra.
        switch(requestCode) 
        {
        case 0:
        	if (resultCode == RESULT_CANCELED)
        	{
        		if (exportTask != null)
        		{
        			exportTask.setTargetFolder(null);
        		}
        	} else
        	{
	        	String targetFolder = data.getStringExtra("folder");
				if (exportTask != null)
				{
					exportTask.setTargetFolder(targetFolder);
				}
        	}
            break; 
        } 
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    protected AlertDialog skipDownloadToExport;
    /**
     * OK lets the export skip the missing files; cancelling the dialog, such as by back, refuses
     * and so cancels the export.
     */
    protected void triggerSkipDownloadingToExport(boolean show)
    {
    	dismissAlertDialog(skipDownloadToExport);
    	skipDownloadToExport = null;
    	
		AlertDialog.Builder builder = new AlertDialogBuilder(this);
		builder.setTitle(R.string.export_dialog_title);
		builder.setMessage(R.string.export_dialog_info);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				if (exportTask != null)
				{
					exportTask.acceptSkipDownload(true);
				}
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				if (exportTask != null)
				{
					exportTask.acceptSkipDownload(false);
				}
			}
		});
		
		skipDownloadToExport = builder.create();
		skipDownloadToExport.show();
    }

    protected MyProgressDialog exportProgressDialog;
    protected void triggerExportProgressDialog(boolean show) {
    	dismissProgressDialog(this.exportProgressDialog);
		exportProgressDialog = null;
		
		if( show )
		{
			MyProgressDialog progressDialog = new MyProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.export_progress_text));
			progressDialog.setCancelable(false);
			progressDialog.show();
			exportProgressDialog = progressDialog;
		}
	}
    
    protected AlertDialog exportFailDialog;
    /**
     * An exception message containing "ENOSPC" selects the storage-full text, and anything else
     * gets the generic export failure.
     */
    protected void triggerExportFailDialog(Exception e, boolean show)
    {
    	dismissAlertDialog(this.exportFailDialog);
		exportFailDialog = null;
		
		if (show)
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.error);
			if (e.getMessage() != null && e.getMessage().contains("ENOSPC"))
			{
				builder.setMessage(R.string.export_enospc_fail_info);
			} else
			{
				builder.setMessage(R.string.export_fail_info);
			}
			
			builder.setPositiveButton(R.string.ok, null);
			exportFailDialog = builder.create();
			exportFailDialog.show();
		}
    }
    
	/**
	 * Null-safe dismiss used by both bulk dismiss methods.
	 */
	public void safeDismissDialog(Dialog dialog)
	{
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}
	
	public void dismissProgressDialog(ProgressDialog dialog)
	{
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}
	
	/**
	 * Each dialog is dismissed and then its field is cleared, so later null checks see it as gone.
	 */
	public void dismissAllProgressDialog()
	{
		safeDismissDialog(this.syncingProgressDialog);
		safeDismissDialog(this.sendProgressDialog);
		safeDismissDialog(this.downloadProgressDialog);
		safeDismissDialog(this.refreshProgressDialog);
		safeDismissDialog(this.deleteProgressDialog);
    	safeDismissDialog(this.exportProgressDialog);
		
    	this.syncingProgressDialog = null;
    	this.sendProgressDialog = null;
    	this.downloadProgressDialog = null;
    	this.refreshProgressDialog = null;
    	this.deleteProgressDialog = null;
    	this.exportProgressDialog = null;
    	
	}
	
	public void dismissAlertDialog(AlertDialog dialog)
	{
		if (dialog != null)
		{
			dialog.dismiss();
		}
	}
	
	/**
	 * Dismisses and then clears each alert dialog field listed here.
	 */
	public void dismissAllAlertDialog()
	{
    	safeDismissDialog(backToSuiteDialog );
    	safeDismissDialog(gotoLocalDialog	 );
    	safeDismissDialog(exitDialog		 );
    	safeDismissDialog(noConnectionDialog );
    	safeDismissDialog(syncErrorDialog	 );
    	safeDismissDialog(reSyncOrCacheDialog);
		safeDismissDialog(onlyCacheModeDialog);
		safeDismissDialog(switchPhoneDialog	 );
		safeDismissDialog(refreshErrorDialog );
		safeDismissDialog(thereIsModifiedFileDialog);
		
		safeDismissDialog(cacheFileNotExistDialog);
		safeDismissDialog(bigFileWarningDialog);
		safeDismissDialog(copyFileCachedDialog);
		safeDismissDialog(sendingFileCachedDialog);
		safeDismissDialog(cacheModeDialog);
		safeDismissDialog(requireSyncDialog);
		safeDismissDialog(sendingFileFailedDialog);
		safeDismissDialog(downloadFileFailedDialog);
		safeDismissDialog(skipDownloadToExport);
		safeDismissDialog(fallbackDialog);
		safeDismissDialog(removePhoneDialog);
		safeDismissDialog(dataChangedDialog);
		safeDismissDialog(deleteDialog);
		safeDismissDialog(noCachedFilesDialog);
		
		safeDismissDialog(exportFailDialog);
		safeDismissDialog(fileNotExistDialog);
        
        backToSuiteDialog = null;
        gotoLocalDialog = null;
        exitDialog = null;
        noConnectionDialog = null;
        syncErrorDialog = null;
        reSyncOrCacheDialog = null;
        onlyCacheModeDialog = null;
        switchPhoneDialog = null;
        refreshErrorDialog = null;
        thereIsModifiedFileDialog = null;
        
        cacheFileNotExistDialog = null;
        bigFileWarningDialog = null;
        copyFileCachedDialog = null;
        sendingFileCachedDialog = null;
        cacheModeDialog = null;
        requireSyncDialog = null;
        sendingFileFailedDialog = null;
        downloadFileFailedDialog = null;
        skipDownloadToExport = null;
        fallbackDialog = null;
        removePhoneDialog = null;
        dataChangedDialog = null;
        deleteDialog = null;
        noCachedFilesDialog = null;
        
        exportFailDialog = null;
        fileNotExistDialog = null;
	}
	
	/**
	 * Created while the activity is being constructed on the UI thread, so every message and the
	 * delayed notification runnable run on that thread.
	 */
	private Handler handler = new Handler(this);
	/**
	 * Dispatches numeric codes to the matching callbacks and always reports the message as
	 * handled, including unknown codes.
	 */
	@Override
	public boolean handleMessage(Message msg) 
	{
		switch (msg.what)
		{
		case 900:
			this.onServiceConnected();
			break;

		case 1000:
			onSyncingStarted();
			break;
			
		case 1001:
			// All dialogs are closed before the client starts replaying the remote screens.
			dismissAllAlertDialog();
			dismissAllProgressDialog();
			startBuildRemoteUI();
			break;
			
		case 1002:
			onSyncingFinished();
			break;
		case 1003:
			SyncManager.server().startSyncInPhone();
			break;
		case 1100:
			triggerDownloadingProgressDialog(true);
			break;
			
		case 1101:
			onReceivedFile(msg);
			break;
			
		case 1102:
			onReceiveFileFinish();
			break;
			
		case 1103:
			updateReceivingFileProgress(msg);
			break;
			
		case 1104:
			onReceiveFileFailed(msg);
			break;
			
		case 1105:
			onReceiveFileCancelled();
			break;

		case 1150:
			onReceivedOpenBookmark(msg);
			break;
			
		case 1151:
			onReceivedOpenFile(msg);
			break;
			
		case 1200:
			triggerSendingFileProgressDialog(true);
			break;
			
		case 1201:
			onSendingFileFinished(msg);
			break;
			
		case 1202:
			updateSendingFileProgress(msg);
			break;
			
		case 1203:
			triggerSendingFileCachedDialog(true);
			break;
			
		case 1204:
			onSendingFileFailed(msg);
			break;
			
		case 1205:
			onSendingFileCancelled();
			break;
		
		case 1300:
			// The client only shows the refresh dialog, and the server refreshes without
			// signalling back.
			if (GeneralUtil.isClient(this))
			{
				triggerRefreshDialog(true);
			} else{
				startRefreshInServerSyncMode(false);
			}
			break;
			
		case 1301:
			onRemoteRefreshFinished();
			break;
			
		case 1302:
			onRemoteRefreshCancelled();
			break;
			
		case 1303:
			if (GeneralUtil.isClient(this))
			{
				loadData(LoadDataReason.INIT);
			}
			break;
			
		case 1400:
			onRemoteFileDeleted();
			break;
			
		case 10000:
			onRefreshThumbnail(msg);
			break;
			
		case 1501:
		{
			String filePathInDB = (String) msg.obj;
			// A photo opens only when msg.obj is a non-empty path.
			if( !TextUtils.isEmpty(filePathInDB) )
			{
				openPhotoFile(filePathInDB);
			}
			break;
		}
			
		case 2002:
			triggerNoConnectionDialog(true);
			break;
			
		case 2001:
			onSyncingError(msg);
			break;

		case 2003:
			onRemoteDetached();
			break;
		case 2004:
			onAppConnectionLost();
			break;
		case 3000:
			// The request id is read from the message data and echoed back by onStartOrganizer.
			onStartOrganizer(msg.getData().getLong("request_id"));
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Replies that the organizer is ready for the given request id, then brings this screen to the
	 * front.
	 */
	protected void onStartOrganizer(long id) {
		SyncManager.i().sendOrganizerReady(id, true);
		GeneralUtil.bringToFront(this);
	}

	/**
	 * In synced mode the server returns to local without signalling and a client falls back to its
	 * cache; in any other mode only the menu is rebuilt.
	 */
	protected void onAppConnectionLost()
	{
		Log.d(TAG, "onAppConnectionLost");
		if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE)
		{
			if (GeneralUtil.isServer(this))
			{
				goBackToLocalOrgainzer(false);
			}
			else{
				fallbackToCacheMode();
			}
		} else{
			this.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Acts only in synced mode. It closes every dialog, passes option 3 to SyncManager, rebuilds
	 * the menu and returns to local without signalling.
	 */
	protected void onRemoteDetached()
	{
		Log.d(TAG, "Received detached action");
		if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE)
		{
			dismissAllAlertDialog();
			dismissAllProgressDialog();
			
			SyncManager.i().userFileOption(3);
			
			this.supportInvalidateOptionsMenu();
			goBackToLocalOrgainzer(false);
		}
	}
	
	/**
	 * Only the home screen rebuilds its menu when the service connects.
	 */
	protected void onServiceConnected()
	{
		if (this instanceof OrganizerHomeActivity)
		{
			this.supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * A running refresh is stopped under the lock before the syncing dialog appears, so a refresh
	 * and a sync never share the database.
	 */
	protected void onSyncingStarted()
	{
		synchronized(this.refreshTaskLock)
		{
			if (this.refreshTask != null)
        	{
        		this.refreshTask.cancelRefresh();
        		this.refreshTask = null;
        	}
		}
		
		triggerSyncingDialog(true);
	}
	
	protected AlertDialog dataChangedDialog;
	/**
	 * Closes the syncing dialog and notifies. A client then looks for modified files, first with a
	 * null category and then in each user category, and shows one prompt for the first match. The
	 * server refreshes if it never has and then replays any pending operation. Both roles store
	 * today's date as the last sync time.
	 */
	protected void onSyncingFinished()
	{
		triggerSyncingDialog(false);
		notifySyncCompleted();
		supportInvalidateOptionsMenu();
		
		if (GeneralUtil.isClient(this))
		{
			List<String> modifiedFiles = dbHelper.getModifiedFiles(null);
			if (modifiedFiles.size() > 0)
			{
				triggerThereIsModifiedFileDialog(true, null);
			} else{
				List<String> categoryList = dbHelper.getUserCategoryList();
				for (String categoryName : categoryList)
				{
					modifiedFiles = dbHelper.getModifiedFiles(categoryName);
					if (modifiedFiles.size() > 0)
					{
						triggerThereIsModifiedFileDialog(true, categoryName);
						break;
					}
				}
			}
		} else
		{
			//Refresh if the database has never been refreshed, then run the pending operation
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			// Reading false starts onRefresh, which in synced mode also tells the client to
			// refresh.
			boolean isRefreshed = settings.getBoolean(IS_REFRESHED, false);
			if (!isRefreshed)
			{
				onRefresh(null);
			}

			if (pendingOperation != null)
			{
				switch( pendingOperation.operation )
				{
				case PendingOperation.OPERATION_OPEN_FILE_REMOTE:
					sendFileToClient( pendingOperation.list, true, true, FileExtraInfo.FILE_TYPE_UNSET );
					break;
				case PendingOperation.OPERATION_SEND_FILE_REMOTE:
					sendFileToClient( pendingOperation.list, false, true, FileExtraInfo.FILE_TYPE_UNSET );
					break;
				case PendingOperation.OPERATION_OPEN_BOOKMARK_REMOTE:
					SyncManager.server().openBookmarkToRemote(pendingOperation.list);
					break;
				}
				// Cleared after one replay so a later sync does not repeat it.
				pendingOperation = null;
			}
		}
		
		SimpleDateFormat dateFormater = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
		String currentTime = dateFormater.format(new Date());
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		settings.edit().putString(LAST_SYNC_TIME, currentTime).commit();
	}
	
	public PendingOperation pendingOperation;
	
	/**
	 * Drops any pending operation, replaces the syncing dialog with the error dialog for
	 * "result_code" and returns to local without signalling.
	 */
	protected void onSyncingError(Message msg)
	{
		pendingOperation = null;
		Bundle bundle = msg.getData();
		int result_code = bundle.getInt("result_code");
		
		this.triggerSyncingDialog(false);
		this.triggerSyncErrorDialog(true, result_code);
		
		this.goBackToLocalOrgainzer(false);
	}

	protected AlertDialog thereIsModifiedFileDialog;
	/**
	 * category is captured for the yes button, and null means the search with no category.
	 */
	protected void triggerThereIsModifiedFileDialog(boolean show, final String category)
	{
		dismissAlertDialog(thereIsModifiedFileDialog);
		thereIsModifiedFileDialog = null;
		
		if( show )
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setMessage(R.string.organizer_mdofied_file_text);
			builder.setTitle(R.string.organizer_modified_file_title);
			builder.setNegativeButton(R.string.no, null);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					goToModifiedDocument(category);
				}
			});
			thereIsModifiedFileDialog = builder.show();
		}
	}
	
	/**
	 * Returns to OrganizerRemoteHomeActivity with CLEAR_TOP and SINGLE_TOP. This class's
	 * onNewIntent answers the action with buildRemoteModifiedUI; onCreate does not look at this
	 * action.
	 */
	protected void goToModifiedDocument(String category)
	{
		Log.i(TAG, "Go to modified document list");
		
		Intent intent = new Intent();
		intent.setClass(this, OrganizerRemoteHomeActivity.class);
		intent.setAction(BaseOrganizerActivity.ACTION_GOTO_MODIFIED_DOCUMENT);
		intent.putExtra(BaseOrganizerActivity.EXTRA_CATEGORY_NAME, category);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
	}
	
	/**
	 * Opens DocumentActivity on the fixed "Modified Files" bucket of the given category.
	 */
	protected void buildRemoteModifiedUI(String category)
	{
		Intent intent = new Intent();
		intent.setClass(this, DocumentActivity.class);
		intent.putExtra(BaseOrganizerActivity.EXTRA_CATEGORY_NAME, category);
		intent.putExtra(BaseOrganizerActivity.EXTRA_BUCKET_NAME, "Modified Files");
		startActivity(intent);
	}
	
	/**
	 * Only files sent for opening are opened, with downloads disabled, so a missing cache copy
	 * shows the error dialog instead of asking for the file again.
	 */
	protected void onReceivedFile(Message msg)
	{
		String originalFilePath = msg.getData().getString("original_file");
		
		int sendReason = msg.getData().getInt("send_reason");
		boolean isOpenFile = sendReason == FileExtraInfo.SEND_FILE_OPEN;
		
		if(  isOpenFile )
		{	
			Log.i(TAG, "open the sent file: originalFilePath " + originalFilePath);
			openSingleFile( originalFilePath, false );
		}
	}

	/**
	 * Wakes a waiting ExportTask with success before reloading and notifying; the cancel and
	 * failure handlers below report false instead.
	 */
	protected void onReceiveFileFinish() {
		Log.d(TAG, "Recieve all the files");
		triggerDownloadingProgressDialog(false);
		if (exportTask != null)
		{
			exportTask.downloadFinished(true);
		}
		this.loadData(LoadDataReason.INIT);
		notifyFileDownloadFinished();
	}

	protected void onReceiveFileCancelled() {
		Log.d(TAG, "Recieve file cancelled");
		triggerDownloadingProgressDialog(false);
		if (exportTask != null)
		{
			exportTask.downloadFinished(false);
		}
		this.loadData(LoadDataReason.INIT);
		notifyFileDownloadCancelled();
	}

	protected void onReceiveFileFailed(Message msg) {
		Log.d(TAG, "Recieve file failed");
		triggerDownloadingProgressDialog(false);
		if (exportTask != null)
		{
			exportTask.downloadFinished(false);
		}
		this.loadData(LoadDataReason.INIT);
		notifyFileDownloadFailed();
		Bundle bundle = msg.getData();
		int reason = bundle.getInt("result_code");
		// The "result_code" from the message picks the failure text.
		triggerDownloadFailedDialog(true, reason);
	}

	protected void onReceivedOpenBookmark(Message msg) {
		// Only the first URL of the array is opened.
		String[] url = msg.getData().getStringArray("url");
		//Use the general open action.
		openSingleFile(url[0], false);
	}

	protected void onReceivedOpenFile(Message msg) {
        String fileName = msg.getData().getString("file_name");
        openSingleFile(fileName, false);
	}

	//Map a database thumbnail path to its cached path on the client
	public String getFinalThumbnailPath(String originalThumbnailPath)
	{
		// Null stays null, and the server or local mode uses the path unchanged.
		String finalThumbnailPath;
		if( originalThumbnailPath == null )
			finalThumbnailPath = null;
		else if( GeneralUtil.isClient(this) && SyncManager.i().getMode() != SyncManager.MODE.LOCAL_MODE)
		{
			finalThumbnailPath = SyncManager.client().getCacheFilePath(originalThumbnailPath);
		} else
		{
			finalThumbnailPath = originalThumbnailPath;
		}

		return finalThumbnailPath;
	}
	
	
	
	/**
	 * Stores the plain title and shows it with the mode suffix, keeping activityTitle free of the
	 * suffix.
	 */
	public void setActivityTitleName(String title)
	{
		this.activityTitle = title;
		setTitle( title + GeneralUtil.getModeString(this));
	}
	
	public void setUserCategoryName(String title)
	{
		this.userCategoryName = title;
	}
	
	public String getUserCategoryName()
	{
		return this.userCategoryName;
	}
	
	long lastNotificationTime = 0;
	/**
	 * Posts notification 100, replacing any earlier one, that opens SuiteActivity as a launcher
	 * start. Each call schedules a check after 10 s that cancels only if more than 9 s passed
	 * since the latest post. Posts at 0 s and 5 s: the first check at 10 s sees 5 s and keeps it,
	 * and the second at 15 s sees 10 s and cancels.
	 */
	protected void makeNotification(String title, String message)
	{
		NotificationManager mNM = null;
		NotificationCompat.Builder builder= null;
		mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		builder = new NotificationCompat.Builder(this);
		builder.setAutoCancel(true);
		builder.setContentTitle(title);
		builder.setContentText(message);
		if( GeneralUtil.isFree(this) )
			builder.setSmallIcon(R.drawable.suite_free_notify_icon);
		else 
			builder.setSmallIcon(R.drawable.suite_pro_notify_icon);
		
		builder.setTicker(message);
		ComponentName cn = new ComponentName(this.getPackageName(), SuiteActivity.class.getName());
		Intent intent = new Intent();
		intent.setComponent(cn);
		intent.setAction(Intent.ACTION_MAIN);
		
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		builder.setContentIntent(pendingIntent);
		
		// HELPER_TIME must exceed SNOOZE_TIME so each post's own check can cancel it when nothing
		// newer came.
		final int SNOOZE_TIME=9000;		//9 secs
		final int HELPER_TIME=10000;	//10 secs; HELPER_TIME > SNOOZE_TIME
		
		//Add 10 seconds of notification auto-dismiss time
		this.handler.postDelayed(new Runnable( ){
			@Override
			public void run() {
				 Date currentTime = new Date();
					if (currentTime.getTime() - lastNotificationTime > SNOOZE_TIME) {
						((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(100);
					}
			}
		}, HELPER_TIME);
		
		mNM.notify(100, builder.getNotification());
		
		Date currentTime = new Date();
		// Stored after posting; the delayed check compares against the newest value.
		lastNotificationTime = currentTime.getTime();
	}

	/**
	 * Returns image paths in the bucket, newest first; on any error it logs and returns what was
	 * read so far, possibly empty.
	 */
	public final List<String> getFileListInBucket(String bucket){
		List<String> fileList = new ArrayList<String>();
		try{
			String tabName = "file_table";
			String whereClause = "type=? AND bucket=?";
			String[] whereArgs = new String[]{"image", bucket};

			String orderBy = "last_modified_time DESC";
			Cursor cursor = db.query(tabName, null, whereClause, whereArgs, null, null, orderBy);
			
			int colIndex = 0;
			while(cursor.moveToNext()){
				colIndex = cursor.getColumnIndexOrThrow("path");
				String filePath = cursor.getString(colIndex);
				fileList.add(filePath);
			}
			
			cursor.close();

		}catch (Exception e) {
			e.printStackTrace(System.err);
		}
		return fileList;
	}
	
	/**
	 * Returns the class name of the top activity of the most recent task, or an empty string when
	 * none is known or the lookup throws.
	 */
	@SuppressWarnings("deprecation")
	private String getTopActivity()
	{
	        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
	        String result  = "";
	        try {
	                List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
	                if (tasksInfo.size() > 0) 
	                {
	                		result = tasksInfo.get(0).topActivity.getClassName();
	                }
	        	
	        }catch (Exception e) {
	        		e.printStackTrace(System.err);;
	        }
	        
	        return result;
	}

	/**
	 * check the class name is or not live in foreground.
	 */
	protected final boolean isRunningInForeground(String activityName){
        // An empty name, or an empty result from getTopActivity, gives false; otherwise the class
        // names must match exactly.
        boolean ret = false;
		if (!TextUtils.isEmpty(activityName)) {
			String name = getTopActivity();
			if (!TextUtils.isEmpty(name)){
				ret = (activityName.equals(name));
			}
		}

		return ret;
	}


	@SuppressLint("NewApi")
	protected final void moveTaskToFront(){
		Log.i(TAG, "moveTaskToFront, SDK_INT = " + Build.VERSION.SDK_INT );
		//Only for api level greater than 10.
		if (Build.VERSION.SDK_INT >= 11) {
			// Moves this activity's task to the front; below API 11 it only logs.
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			am.moveTaskToFront(this.getTaskId(), 0);
		} else {
			Log.e(TAG, "moveTaskToFront, SDK_INT is too low");
		}
	}

	protected AlertDialog cacheFileNotExistDialog;
	protected AlertDialog bigFileWarningDialog;
	protected AlertDialog copyFileCachedDialog;
	protected MyProgressDialog downloadProgressDialog;
	protected MyProgressDialog sendProgressDialog;
	protected MyProgressDialog deleteProgressDialog;
	protected AlertDialog sendingFileCachedDialog;
	protected AlertDialog cacheModeDialog;
	protected AlertDialog requireSyncDialog;
	protected AlertDialog sendingFileFailedDialog;
	protected AlertDialog downloadFileFailedDialog;
	protected AlertDialog fallbackDialog;
	protected AlertDialog removePhoneDialog;
	protected AlertDialog noCachedFilesDialog;
	
	/**
	 * Opens only when exactly one item is selected, allowing a download; any other count is
	 * logged.
	 */
	public void onOpen(MenuItem item)
	{
		java.util.List<String> list = multiChoiceInstance.getSelectedItemList();
		if( list.size() == 1 )
		{
			String filePathInDB = list.get(0);
			openSingleFile(filePathInDB, true);
		}
		else
		{
			Log.e(TAG, "open error!  list.size() = " + list.size());
		}
	}
	
    /**
     * Outside synced mode the request is saved as a pending operation and the user is asked to
     * sync. Once synced, bookmarks are opened on the remote side and files are sent for opening,
     * when the list is not empty.
     */
    public void onOpenInRemoteDevice(MenuItem item)
    {
    	java.util.List<String> list = multiChoiceInstance.getSelectedItemList();
        if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE)
        {
			pendingOperation = new PendingOperation();
			if (this instanceof BookmarksActivity)
			{
				pendingOperation.operation = PendingOperation.OPERATION_OPEN_BOOKMARK_REMOTE;
			} else
			{
				pendingOperation.operation = PendingOperation.OPERATION_OPEN_FILE_REMOTE;
			}
			pendingOperation.list = list;
			
	        triggerRequireSyncDialog(true);
        } else
        {
			 if ( list.size() > 0)
	        {
				 if (this instanceof BookmarksActivity)
				 {
					 SyncManager.server().openBookmarkToRemote(list);
				 } else{
					 sendFileToClient( list, true, true, FileExtraInfo.FILE_TYPE_UNSET );
				 }
	        }
        }
    }
	
	/**
	 * Opens one catalogued file. Bookmarks open as URLs, the server or local mode opens the path
	 * directly, and a client uses its cache. A missing cache copy then shows an error in cache
	 * mode, is downloaded and opened when allowed, and otherwise shows an error. The path needs a
	 * "type" row, since equals is called on it.
	 */
	public void openSingleFile (String filePathInDB, boolean allowDownload)
	{		
		GeneralUtil.bringToFront(this);
		
		String fileType = dbHelper.getFileStringInfo(filePathInDB, "type");

		if (fileType.equals("bookmark")) // Open URL
		{
			FileUtil.openBookmarkURL(this, filePathInDB);
		}
		else if (GeneralUtil.isServer(this) || SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE ) // Server just use local logic
		{
			onDeselectAll(null);
			if (fileType.equals("image"))
			{
				openPhotoFile( filePathInDB );
			}
			else
			{
				String fileMime	= dbHelper.getFileStringInfo(filePathInDB, "mime_type");
				FileUtil.openFile(this, filePathInDB, fileMime);
			}
		}
		else // Client logic
		{
			String cachedBase = SyncManager.client().getCacheBaseFolder();
			// The cache path is the cache base folder with the database path appended, e.g.
			// "/cache" and "/sdcard/a.pdf" give "/cache/sdcard/a.pdf".
			String cacheFilePath = cachedBase + filePathInDB;
			
			//In synced mode images are opened in the photo viewer without checking the cache.
			if(GeneralUtil.isClient(this) && SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE
					&& fileType.equals("image"))
			{
				// In synced mode the viewer gets the database path, not the cache path.
				openPhotoFile(filePathInDB);
				return;
			}
			
			if (FileUtil.filePathExist(cacheFilePath) )
			{
				onDeselectAll(null);
				if ( fileType.equals("image") )
				{
					openPhotoFile( filePathInDB );
				}
				else
				{
					String fileMime 	= dbHelper.getFileStringInfo(filePathInDB, "mime_type");
					// Non-image files open from the cache path with the MIME type stored for the
					// original path.
					FileUtil.openFile(this, cacheFilePath, fileMime);
				}
			}
			else if (SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE)
			{
				triggerCacheFileNotExistDialog(true);
			}
			else if ( allowDownload )
			{// request file from remote
				List<String> list = new ArrayList<String>();
		        list.add(filePathInDB);
		        // Requested for opening, with the big-file check enabled.
		        copyFileFromServer(list, true, true);
			}
			else
			{
				triggerCacheFileNotExistDialog(true);
			}
		}
	}
	
	public void triggerCacheFileNotExistDialog(boolean show)
	{
		dismissAlertDialog(cacheFileNotExistDialog);
		cacheFileNotExistDialog = null;
		
		if (show)
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setMessage(R.string.organizer_cache_not_exist);
			builder.setTitle(R.string.organizer_error);
			builder.setNegativeButton(R.string.ok, null);
			cacheFileNotExistDialog = builder.show();	
		}
	}
	
	/**
	 * Opens the photo viewer on the database path.
	 */
	public void openPhotoFile( String filePathInDB )
	{
		Log.i(TAG, "openPhotoFile, filePathInDB = " + filePathInDB);
		
		// try to open file if it is photo
		boolean fileExist = (!GeneralUtil.isServer(this) && 
				SyncManager.i().getMode() != SyncManager.MODE.LOCAL_MODE) ||
				new File(filePathInDB).exists();
		
		// A client outside local mode skips the disk check, since the photo is on the other
		// device; otherwise the file must exist locally.
		if (fileExist)
		{
			Intent intent = new Intent();
			intent.putExtra( "file_path", filePathInDB );
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, PhotoViewerActivity.class );
			try
			{
				// Any exception while bringing the task forward or starting the viewer is printed
				// and not passed on.
				moveTaskToFront();
				startActivity(intent);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else 
		{
			Toast.makeText(this, R.string.file_no_exist, Toast.LENGTH_LONG).show();
			Log.i(TAG, "openPhotoFile, file no exist");
		}
	}
	
    /**
     * Outside synced mode nothing can be copied and the cache dialog is shown; otherwise the
     * selection is fetched without opening.
     */
    public void onCopyFromRemoteDevice(MenuItem item) 
    {
    	if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE)
        {
    		triggerCacheModeDialog(true);
        } else
        {
            List<String> list = multiChoiceInstance.getSelectedItemList();

            if (list.size() > 0) {
                copyFileFromServer(list, false, true); // just copy, not open
            }
        }
    }
    
    /**
     * Like onOpenInRemoteDevice, but the files are only sent, so a non-synced request is kept as a
     * send operation.
     */
    public void onSendToRemoteDevice(MenuItem item)
    {
    	java.util.List<String> list = multiChoiceInstance.getSelectedItemList();
    	Log.i(TAG, "Senf file to remote device");
    	
        if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE)
        {
			pendingOperation = new PendingOperation();
			pendingOperation.operation = PendingOperation.OPERATION_SEND_FILE_REMOTE;
			pendingOperation.list = list;
			
	        triggerRequireSyncDialog(true);
        } else
        {
			 if ( list.size() > 0)
	        {
	        	 sendFileToClient( list, false, true, FileExtraInfo.FILE_TYPE_UNSET );
	        }
        }
        
    }
    
    //Send UI methods
    public void sendFileToClient( List<String> list, boolean isOpenFile, boolean checkBigFile, int defaultFileType )
    {
    	// The size check runs only when asked and the remote device is not on Wi-Fi. Lengths of
    	// local files are summed, and a total over 20*1024*1024 = 20971520 bytes, such as three 8
    	// MB files, shows the warning instead of sending.
    	if (checkBigFile)
    	{
    		boolean isRemoteWiFi = SyncManager.i().isRemoteDeviceWiFi();
        	
        	if (!isRemoteWiFi)
        	{
        		long totalSize = 0;
        		for(String filePath : list)
            	{
            		File file = new File(filePath);
            		long len = file.length();
            		
            		totalSize += len;
            	}
            	
            	if (totalSize > 20 * 1024 * 1024)//20M
            	{
            		triggerBigFileWarningDialog(true, false, list, isOpenFile);
            		return;
            	}
        	}
    	}
    	SyncManager.server().sendFileToRemote(list, isOpenFile, defaultFileType);
    }
    
    /**
     * Sizes come from the database "size" column and the check stops at the first running total
     * over 20 MB. Files already cached are then split off: with 3 files and 1 cached, 2 remain
     * uncached, fewer than 3, so the user chooses. With none cached, all are requested at once.
     */
    public void copyFileFromServer( List<String> originalFileList, boolean isOpenFile, boolean checkBigFile )
    {
    	if (checkBigFile)
    	{
	    	boolean isRemoteWiFi = SyncManager.i().isRemoteDeviceWiFi();
	    	if (!isRemoteWiFi)
	        {
	    		long totalSize = 0;
	    		for(String originalFile : originalFileList)
	        	{
	    			long len = dbHelper.getFileLongInfo(originalFile, "size");
	        		totalSize += len;
	        		
	        		if (totalSize > 20 * 1024 * 1024)//20M
	        		{

	        			triggerBigFileWarningDialog(true, true, originalFileList, isOpenFile);
	                	return;
	        		}
	        	}
	        }
    	}
    	
    	List<String> withoutCachedList = new ArrayList<String>();
    	for (String filePath : originalFileList)
    	{
    		String cachePath = SyncManager.client().getCacheFilePath(filePath);
    		File file = new File(cachePath);
    		if (!file.exists())
    		{
    			withoutCachedList.add(filePath);
    		}
    	}
    	
    	if (withoutCachedList.size() < originalFileList.size())
    	{
    		triggerCopyFileCachedDialog(true, withoutCachedList, originalFileList, isOpenFile);
    	} else
    	{
    		SyncManager.client().copyFileFromServer(originalFileList, isOpenFile, false);
    	}
    }
    
    /**
     * isDownloading picks the message and which method Yes calls again with the check turned off.
     * No, or cancelling, tells a waiting ExportTask the download failed.
     */
    protected void triggerBigFileWarningDialog(boolean show, boolean isDownloading, 
    		final List<String> fileList, final boolean isOpenFile)
    {
    	dismissAlertDialog(bigFileWarningDialog);
    	bigFileWarningDialog = null;
    	
    	if (show)
    	{
    		AlertDialog.Builder builder = new AlertDialogBuilder(this);
    		if (!isDownloading)
    		{
    			builder.setTitle(R.string.organizer_big_warning_title);
    			builder.setMessage(R.string.organizer_send_big_warning_text);
    		} else
    		{
    			builder.setTitle(R.string.organizer_big_warning_title);
    			builder.setMessage(R.string.organizer_download_big_warning_text);
    		}
    		
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (isDownloading)
					{
						copyFileFromServer( fileList, isOpenFile, false );
					} else
					{
						sendFileToClient( fileList, isOpenFile, false, FileExtraInfo.FILE_TYPE_UNSET );
					}
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (exportTask != null)
					{
						exportTask.downloadFinished(false);
					}
				}
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (exportTask != null)
					{
						exportTask.downloadFinished(false);
					}
				}
			});
			
			bigFileWarningDialog = builder.show();
    	}
    }
    
	/**
	 * Skip fetches only the uncached files and Copy all fetches every one. Cancel closes the
	 * download progress; cancel and dismissal both report failure to a waiting ExportTask.
	 */
	protected void triggerCopyFileCachedDialog(boolean show, 
			final List<String> withoutCacheFileList, final List<String> fileList, final boolean isOpenFile)
	{
		dismissAlertDialog(copyFileCachedDialog);
		copyFileCachedDialog = null;
		
		if (show)
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.organizer_file_cached_title);
			builder.setMessage(R.string.organizer_copying_file_cached_text);
			builder.setNegativeButton(R.string.organizer_file_cached_skip, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SyncManager.client().copyFileFromServer(withoutCacheFileList, isOpenFile, false);
						}
			});
			builder.setPositiveButton(R.string.organizer_file_cached_copyall, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SyncManager.client().copyFileFromServer(fileList, isOpenFile, false);
							
						}
			});
			builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissProgressDialog(downloadProgressDialog);
					downloadProgressDialog = null;
					
					if (exportTask != null)
					{
						exportTask.downloadFinished(false);
					}
				}
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (exportTask != null)
					{
						exportTask.downloadFinished(false);
					}
				}
			});

			copyFileCachedDialog = builder.show();
		}
	}
    
    /**
     * Horizontal bar from 0 to 100; its cancel button stops the download through SyncManager, and
     * back or outside touches do nothing.
     */
    public void triggerDownloadingProgressDialog(boolean show)
	{
		dismissProgressDialog(downloadProgressDialog);
		downloadProgressDialog = null;
		
		if( show )
		{
			MyProgressDialog progressDialog = new MyProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.organizer_downloading_dialog_text));
			progressDialog.setCancelable(false);
			
			progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
					SyncManager.i().cancelFileDownloading();
				}
			});
			
			progressDialog.setIndeterminate(false);
			progressDialog.setCanceledOnTouchOutside(false);//Don't cancel the dialog if user touches it accidentally.

			//Set the progress bar to be horizontal bar.
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(100);
			progressDialog.show();
			downloadProgressDialog = progressDialog;
		}
	}
    
    /**
     * show builds a cancellable horizontal progress from 0 to 100; false dismisses and clears it.
     */
    public void triggerSendingFileProgressDialog( boolean show )
    {
    	if( show )
    	{
	        MyProgressDialog progressDialog = new MyProgressDialog(this);
	        progressDialog.setMessage(getResources().getString(R.string.organizer_sending_dialog_text));
	        progressDialog.setCancelable(false);
	
			progressDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
					SyncManager.i().cancelFileSending();
				}
			});
	
	        progressDialog.setCanceledOnTouchOutside(false);//Don't cancel the dialog if user touches it accidentally.
	        
	        progressDialog.setIndeterminate(false);
	        //Set the progress bar to be horizontal bar.
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        progressDialog.setMax(100);
	        progressDialog.show();
	        sendProgressDialog = progressDialog;
    	}
    	else
    	{
    		dismissProgressDialog(sendProgressDialog);
        	sendProgressDialog = null;
    	}
    }
    
    public void triggerCacheModeDialog(boolean show)
	{
		dismissAlertDialog(cacheModeDialog);
		cacheModeDialog = null;
		
		if( show )
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setMessage(R.string.organizer_cache_not_exist);
			builder.setTitle(R.string.organizer_error);
			builder.setNegativeButton(R.string.ok, null);
			cacheModeDialog = builder.show();	
		}
	}
    
    /**
     * Yes starts the sync from the server and keeps pendingOperation for onSyncingFinished; No
     * drops it.
     */
    public void triggerRequireSyncDialog(boolean show)
	{
		dismissAlertDialog(requireSyncDialog);
		requireSyncDialog = null;
		
		if( show )
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setMessage(R.string.organizer_require_sync_text);
			builder.setTitle(R.string.organizer_not_sync_title);
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							pendingOperation = null;
						}
			});
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SyncManager.server().startSyncInPhone();
						}
			});
			requireSyncDialog = builder.show();	
		}
	}
    
    
    /**
     * Skip sends option 2 and Send all sends option 1. The Cancel button cancels the dialog, so
     * both it and back reach the cancel listener, which sends option 3.
     */
    public void triggerSendingFileCachedDialog(boolean show)
	{
		dismissAlertDialog(sendingFileCachedDialog);
		sendingFileCachedDialog = null;
		
		if( show )
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setMessage(R.string.organizer_sending_file_cached_text);
			builder.setTitle(R.string.organizer_file_cached_title);
			builder.setNegativeButton(R.string.organizer_file_cached_skip, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SyncManager.server().userFileOption(2);
						}
			});
			builder.setPositiveButton(R.string.organizer_file_cached_sendall, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SyncManager.server().userFileOption(1);
						}
			});
			builder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface arg0) {
					SyncManager.server().userFileOption(3);
				}
			});
			sendingFileCachedDialog = builder.show();	
		}
	}
    
	/**
	 * A progress of 0 is shown as 1. The size comes from the local file, and the message reads the
	 * formatted title, a line break and "Size: " with that size.
	 */
	public void updateSendingFileProgress(Message msg )
	{
		if( sendProgressDialog != null )
		{
			int progress = msg.getData().getInt("progress");
			if( progress == 0 ) progress = 1;
			
			String filePath = msg.getData().getString("file_name");
			
			String fileSizeString = FileUtil.getReadableFileSize((new File(filePath)).length());
			String fileNameString = (new File(filePath)).getName();
			String title = String.format(getString(R.string.send_progress_title), fileNameString);
			String message = String.format("%s\nSize: %s", title, fileSizeString);
			
			sendProgressDialog.setMessage(message);
			sendProgressDialog.setProgress(progress);
		}
	}
	
	/**
	 * The size comes from the database, since the file is not local yet; nothing changes unless
	 * both the cache and original names are present.
	 */
	public void updateReceivingFileProgress(Message msg )
	{
		if( downloadProgressDialog != null )
		{
			int progress = msg.getData().getInt("progress");
			if( progress == 0 ) progress = 1;
			
			String cacheFilePath		= msg.getData().getString("file_name");
			String originalFilePath		= msg.getData().getString("original_file");
			
			if( cacheFilePath != null && originalFilePath != null )
			{
				String fileSizeString = FileUtil.getReadableFileSize(dbHelper.getFileLongInfo(originalFilePath, "size"));
				String fileNameString = (new File(originalFilePath)).getName();
				String title = String.format(getString(R.string.download_progress_title), fileNameString);
				String message = String.format("%s\nSize: %s", title, fileSizeString);
				
				downloadProgressDialog.setMessage(message);
				downloadProgressDialog.setProgress(progress);
			}
		}
	}
	
	/**
	 * Any exception is printed and not passed on. Only the server opens the remote control, for an
	 * image it sent for opening that the remote side did not request. Non-silent sends also close
	 * the progress dialog, notify, and reload on a client.
	 */
	protected void onSendingFileFinished(Message msg)
	{
        try {
            int sendReason = FileExtraInfo.FILE_TYPE_UNSET;
            boolean silentSend = msg.getData().getBoolean("silent");
            boolean sentRequestByRemote = msg.getData().getBoolean("send_file_requested_by_remote");
            // The send purpose is read from the "result_code" extra.
            sendReason = msg.getData().getInt("result_code");
            int fileType = msg.getData().getInt("sent_file_type");
            String filePath = msg.getData().getString("sent_file_path");
            
            Log.i(TAG, "onSendingFileFinished, purpose = " + sendReason + ", silent = " + silentSend + ", fileType = " + fileType + ", filePath = " + filePath);
            
            boolean openRemoteCtl = false;
            
            // when OPEN happen
            if(  !sentRequestByRemote
            		&& sendReason == FileExtraInfo.SEND_FILE_OPEN )
            {
            	if( GeneralUtil.isServer(this) )    // On Server Side
            		openRemoteCtl = true;
            }
            
            if( !silentSend )
            {
            	// just dismiss progress dialog when not silent Send
            	triggerSendingFileProgressDialog(false);
            	
            	if( GeneralUtil.isClient(this)  )
            		this.loadData(LoadDataReason.INIT);
            	
            	notifyFileSendingFinished();
            }
            
            if( openRemoteCtl && !TextUtils.isEmpty(filePath)  )
            {
                String fileType2 = dbHelper.getFileStringInfo(filePath, "type");
                if( "image".equals(fileType2) )
                	PhotoRemoteCtlActivity.open(this, filePath);
            }
        }
        catch ( Exception e ) {
        	e.printStackTrace(System.err);
        }
	}
	
	/**
	 * Closes the progress dialog, notifies, then shows the reason from "result_code".
	 */
	protected void onSendingFileFailed(Message msg)
	{
		triggerSendingFileProgressDialog(false);
		notifyFileSendingFailed();
		Bundle bundle = msg.getData();
		int statusCode = bundle.getInt("result_code");
		triggerSendingFileFailedDialog(true, statusCode);
	}
	
	protected void onSendingFileCancelled()
	{
		triggerSendingFileProgressDialog(false);
		
    	if( GeneralUtil.isClient(this) )
    		this.loadData(LoadDataReason.INIT);
		
		notifyFileSendingCancelled();
	}
	
	/**
	 * Code -7 shows no dialog while the app connection is up; when it is down, -7 is turned into
	 * -1, so the connection-problem text appears. Other codes replace the earlier dialog when show
	 * is true.
	 */
	public void triggerSendingFileFailedDialog(boolean show, int reason)
	{
		if (reason == -7 && !SyncManager.i().isAppConnected())
		{
			reason = -1;
			Log.i(TAG, "triggerSendingFileFailedDialog, reason = " + reason);
		}

		if (reason == -7)
		{
			Log.i(TAG, "triggerSendingFileFailedDialog, reason = -7, donot show dialog");
		} else
		{
			dismissAlertDialog(sendingFileFailedDialog);
			sendingFileFailedDialog = null;
			
			if( show )
			{
				AlertDialog.Builder builder = new AlertDialogBuilder(this);
				String message = getString(R.string.organizer_sending_file_failed_text);
				message += " " + "\n" + getTransferFailReasonString(reason);
				
				builder.setTitle(R.string.organizer_error);
				builder.setMessage(message);
				builder.setTitle(R.string.organizer_error);
				builder.setNeutralButton(R.string.ok, null);
				sendingFileFailedDialog = builder.show();
				this.sendingFileFailedDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						BaseOrganizerActivity.this.sendingFileFailedDialog = null;
					}
				});
			}
		}
	}

	/**
	 * Same -7 handling as the sending dialog, for downloads.
	 */
	public void triggerDownloadFailedDialog(boolean show, int reason)
	{
		if (reason == -7 && !SyncManager.i().isAppConnected())
		{
			reason = -1;
			Log.i(TAG, "triggerDownloadFailedDialog, reason = " + reason);
		}

		if (reason == -7)
		{
			Log.i(TAG, "triggerDownloadFailedDialog, reason = -7, donot show dialog");
		} else
		{
			dismissAlertDialog(downloadFileFailedDialog);
			downloadFileFailedDialog = null;
			
			if( show )
			{
				AlertDialog.Builder builder = new AlertDialogBuilder(this);
				String message = getString(R.string.organizer_download_file_failed_text);
				message += " " + "\n" + getTransferFailReasonString(reason);
				
				builder.setTitle(R.string.organizer_error);
				builder.setMessage(message);
				builder.setTitle(R.string.organizer_error);
				builder.setNeutralButton(R.string.ok, null);
				downloadFileFailedDialog = builder.show();
				this.downloadFileFailedDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						BaseOrganizerActivity.this.downloadFileFailedDialog = null;
					}
				});
			}
		}
	}
    
	/**
	 * Maps transfer codes to text: -6 timeout, -9 full disk (local on a client, remote on the
	 * server), -1, -2 and -8 connection, -3 to -5 file problem. Any other code gets the unknown
	 * text followed by the number, e.g. "…-10".
	 */
	private String getTransferFailReasonString(int reasonCode)
	{
		Log.i(TAG, "getTransferFailReasonString, reason = " + reasonCode);;
		String failedReasonString = null;
		switch(reasonCode)
		{
			case -6:
			{
				failedReasonString = getString(R.string.organizer_trans_timeout);
				break;
			}
			case -9:
			{
				if (GeneralUtil.isClient(this))
				{
					failedReasonString = getString(R.string.organizer_local_disk_full);
				} else
				{
					failedReasonString = getString(R.string.organizer_remote_disk_full);
				}
				break;
			}
			case -8:
			case -2:
			case -1:
			{
				failedReasonString = getString(R.string.organizer_connection_problem);
				break;
			}
			case -5:
			case -4:
			case -3:
			{
				failedReasonString = getString(R.string.organizer_file_problem);
				break;
			}
			default:
			{
				failedReasonString = getString(R.string.organizer_unknown_problem) + String.valueOf(reasonCode);
				break;
			}
		}
		return failedReasonString;
	}
    
	/**
	 * Each notify helper posts through makeNotification with the shared title and its own text, so
	 * each replaces the previous one.
	 */
	public void notifyFileDownloadFinished()
	{
		makeNotification(getString(R.string.screenshare_notification_title), getString(R.string.downloading_finished_notification_text));
	}
	
	public void notifyFileDownloadCancelled()
	{
		makeNotification(getString(R.string.screenshare_notification_title), getString(R.string.downloading_cancelled_notification_text));
	}
	
	public void notifyFileDownloadFailed()
	{
		makeNotification(getString(R.string.screenshare_notification_title), getString(R.string.downloading_failed_notification_text));
	}
	
	public void notifyFileSendingFinished()
	{
		makeNotification(getString(R.string.screenshare_notification_title), getString(R.string.sending_finished_notification_text));
	}
	
	public void notifyFileSendingFailed()
	{
		makeNotification(getString(R.string.screenshare_notification_title), getString(R.string.sending_failed_notification_text));
	}
	
	public void notifyFileSendingCancelled()
	{
		makeNotification(getString(R.string.screenshare_notification_title), getString(R.string.sending_cancelled_notification_text));
	}
	
	public void notifyRefreshFinished()
	{
		makeNotification(getString(R.string.screenshare_notification_title), getString(R.string.refresh_completed_msg));
	}
	
	protected void notifyExportFinished()
	{
		makeNotification(getString(R.string.screenshare_notification_title), getString(R.string.export_finished_text));
	}
	
	//"Delete" operation
    public void onDelete( MenuItem item)
    {
    	// Nothing happens when no item is selected.
    	List<String> list = multiChoiceInstance.getSelectedItemList();
    	if (!list.isEmpty())
    	{
    		delete(list);
    	}
    }
    
    protected AlertDialog deleteDialog;
    /**
     * Asks with a mode-specific message. On Yes the selection is cleared first. Local mode or the
     * server removes the rows here, a synced client deletes remotely behind a progress dialog, a
     * client in cache mode deletes cached copies, and the server then tells the client what was
     * removed.
     */
    protected void delete(final List<String> list)
    {
    	Log.i(TAG, "delete file");

    	AlertDialog.Builder builder = new AlertDialogBuilder(this);

    	builder.setTitle(R.string.delete);          	
    	if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE)
    		builder.setMessage(R.string.delete_msg_local);
        else if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE)
        	builder.setMessage(R.string.delete_msg_sync);
    	else
    		builder.setMessage(R.string.delete_msg_cache);
    	
    	builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
            public void onClick(DialogInterface arg0, int arg1)
            {
            	onDeselectAll(null);
            	
            	if( SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE
            			|| GeneralUtil.isServer(BaseOrganizerActivity.this))
            	{
            		// Every removed row gets the same next data version; with version 41 all of
            		// them are written as 42.
            		long newDataVeriont = dbHelper.getDataVersion() + 1;
					db.beginTransaction();
            		for (String filePath : list)
                    {
                    	// remove info from database
                    	dbHelper.removeFileByPath(filePath, true, newDataVeriont);
                    }
					db.setTransactionSuccessful();
					db.endTransaction();
            		
            		// Load data after update db
            		loadData(LoadDataReason.INIT);
            	}
            	
            	if( GeneralUtil.isClient(BaseOrganizerActivity.this) )
            	{
            		if( SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE )
            		{
            			triggerDeleteRemoteDialog(true);
            			// The progress dialog closes when message 1400 reaches
            			// onRemoteFileDeleted.
            			SyncManager.client().deleteRemoteItems( list );
            		} else if (SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE)
            		{
            			//To verify whether the files in the list exist in cache folder.
            			
            			boolean isExit = false;
            			// Cached copies are deleted for the whole list only if at least one
            			// exists; otherwise the no-cached-files dialog is shown.
            			for (String filePath : list)
            			{
            				filePath = SyncManager.client().getCacheFilePath(filePath);
            				File file = new File(filePath);
            				if (file.exists())
            				{
            					isExit = true;
            					break;
            				}
            			}
            			
            			if (isExit)
            			{
            				for (String filePath : list)
                			{
            					FileUtil.deleteCacheFile(filePath);
                			}
                    		// Load data after update db
                    		loadData(LoadDataReason.INIT);
            			} else
            			{
            				showNoCachedFilesDialog(BaseOrganizerActivity.this);
            			}
            		}
            	} else if( GeneralUtil.isServer(BaseOrganizerActivity.this) )
            	{
                    SyncManager.server().sendDeletedSignal( list );
            	}
            }
		});
    	
    	builder.setNegativeButton(R.string.no, null);
        deleteDialog = builder.show();
    }
    
    public void showNoCachedFilesDialog(Context context)
    {
    	AlertDialog.Builder builder = new AlertDialogBuilder(context);
    	builder.setTitle(R.string.no_cached_file);

    	builder.setMessage(R.string.no_cached_file_msg);
    	builder.setPositiveButton(R.string.ok, null);
    	noCachedFilesDialog = builder.show();
    }
    
    /**
     * Closes the delete progress and reloads the list after the remote side confirms.
     */
    protected void onRemoteFileDeleted()
    {
    	triggerDeleteRemoteDialog(false);
		this.loadData(LoadDataReason.INIT);
    }
    
    public void triggerDeleteRemoteDialog(boolean show)
   	{
   		dismissProgressDialog(deleteProgressDialog);
   		deleteProgressDialog = null;
   		
   		if( show )
   		{
   			MyProgressDialog progressDialog = new MyProgressDialog(this);
   			progressDialog.setMessage(getResources().getString(R.string.organizer_delete_remote_text));
   			progressDialog.setCancelable(false);
   			progressDialog.show();
   			deleteProgressDialog = progressDialog;
   		}
   	}   

	/**
	 * Maps sync result codes to text; codes with no case, such as -2 or -4, get the unknown-error
	 * text.
	 */
	public String getErrorStringFromResultCode(int result)
	{
		String errorString;
		switch (result)
		{
			case -13:
				errorString = getString(R.string.organizer_sync_error_deny_storage_error);
				break;
			case -12:
			case -11:
			case -10:
				errorString = getString(R.string.organizer_sync_error_deny);
				break;
			case -6:
				errorString = getString(R.string.organizer_sync_error_open_organizer_failed);
				break;
			case -5:
				errorString = getString(R.string.organizer_sync_error_timeout);
				break;
			case -3:
				errorString = getString(R.string.organizer_sync_error_sendfile_failed);
				break;
			case -1:
				errorString = getString(R.string.organizer_sync_error_connect_failed);
				break;
			default:
				errorString = getString(R.string.organizer_sync_error_unknown);
				break;
		}
		return errorString;
	}

	/**
	 * -10 to -12 are shown under the info title and every other code under the error title.
	 */
	public String getErrorTitleFromResultCode(int result)
	{
		String errorTitle;
		switch (result)
		{
			case -12:
			case -11:
			case -10:
				errorTitle = getString(R.string.info);
				break;
			default:
				errorTitle = getString(R.string.error);
				break;
		}
		return errorTitle;
	}

	/**
	 * Progress dialog that returns false from onSearchRequested, so the search key starts no
	 * search while it is showing.
	 */
	class MyProgressDialog extends ProgressDialog
	{

		public MyProgressDialog(Context context)
		{
			super(context);
		}

		@Override
		public boolean onSearchRequested()
		{
			return false;
		}
	}
}
