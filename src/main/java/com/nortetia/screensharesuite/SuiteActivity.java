/*
 * Serves as the suite's launcher screen: a five-item icon grid opens the suite's browser,
 * organizer, service screen, setup wizard or help page, and asks for the storage permission first
 * where a target needs it. onCreate builds the grid, then accepts only a MAIN/LAUNCHER intent that
 * names no package; any other intent makes it finish and relaunch itself with that canonical
 * intent. On a valid launch it fixes the orientation, shows a one-time install hint and registers
 * its Handler with SyncManager. It then starts a once-a-day background version check, whose
 * response content is parked in shared preferences and turned into an update dialog by onResume,
 * and it prompts to uninstall conflicting packages. Menu handlers and the matching View click
 * methods share the rate, about, feedback, upgrade and exit actions, and onDestroy unregisters the
 * handler and stops the check.
 */
package com.nortetia.screensharesuite;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nortetia.organizer.AlertDialogBuilder;
import com.nortetia.organizer.OrganizerHomeActivity;
import com.nortetia.organizer.SyncManager;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.adapter.BasicGridAdapter;
import com.galvalia.screenshare.browser.CommandResp;
import com.galvalia.screenshare.browser.DeviceInfoHelper;
import com.galvalia.screenshare.gcm.GCMConsoleActivity;
import com.galvalia.screenshare.premium.activity.MainActivity;
import com.galvalia.screenshare.service.ServiceConfig;
import com.galvalia.screenshare.service.activity.SetupWizardActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Lets newer-API calls compile without lint errors; the grid click handler checks SDK_INT before
 * calling the runtime-permission APIs, and Handler.Callback routes messages sent to handler into
 * handleMessage.
 */
@SuppressLint("NewApi")
public class SuiteActivity extends SherlockActivity implements Handler.Callback
{
	private final static String TAG = "SuiteActivity";
	//Used to check suite version
	public final static String UPDATE_CHECK_DATE = "update_check_date";
	/**
	 * Intent action handled by onNewIntent to show the storage-unmounted dialog on an already
	 * running instance.
	 */
	public final static String ACTION_SHOW_UNMOUNT="action_show_storage_unmount";
    /**
     * Preference key for the update content saved by the version thread; a non-empty value makes
     * onResume show the update dialog, and that dialog removes it.
     */
    public final static String UPDATE_CONTENT = "update_content";	

    /**
     * Grid data: entry i of imageList and nameList describes grid position i, which must agree
     * with the case numbers in installGridItemClickListener.
     */
    private ArrayList<Integer> imageList;
    private ArrayList<String> nameList;
    /**
     * Whether the install hint should still be shown, taken from preferences on a fresh launch or
     * from the saved state on recreation.
     */
    private boolean isHint;
    /**
     * Created with this activity as callback, so messages SyncManager posts here are dispatched to
     * handleMessage on this thread.
     */
    private Handler handler = new Handler(this);
	/**
	 * Set only by the "Exit" intent in onNewIntent; onDestroy then ends the whole process with
	 * System.exit.
	 */
	boolean exit;
	/**
	 * Set at the end of onDestroy and read by the version thread, which then skips saving the
	 * update content.
	 */
	boolean isActivityQuit;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d(TAG, "onCreate");

		setContentView(R.layout.suite);
		Log.isDebug = GeneralUtil.isDebug();
		
		//The incorporated label is just for Client version.
		if(GeneralUtil.isClient(this))
		{
			((TextView)findViewById(R.id.suite_activity_incorporated)).setVisibility(TextView.VISIBLE);
		}
		//Align the buttons and the incorporated label to the bottom.
		if (GeneralUtil.isFree(this))
		{
			// The second argument -1 equals RelativeLayout.TRUE, which switches the
			// ALIGN_PARENT_BOTTOM rule on for the button row and the label.
			RelativeLayout.LayoutParams params = null;
			
			LinearLayout btnLayout = (LinearLayout)findViewById(R.id.btn_layout);
			params = (RelativeLayout.LayoutParams)btnLayout.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
			
			TextView textView = (TextView)findViewById(R.id.suite_activity_incorporated);
			params = (RelativeLayout.LayoutParams)textView.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
		}
		else
		{
			RelativeLayout.LayoutParams params = null;
			
			LinearLayout btnLayout = (LinearLayout)findViewById(R.id.btn_layout);
			params = (RelativeLayout.LayoutParams)btnLayout.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
			
			TextView textView = (TextView)findViewById(R.id.suite_activity_incorporated);
			params = (RelativeLayout.LayoutParams)textView.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,-1);
		}
		
		// Both lists must exist before the adapter is created, because the adapter is built from
		// them.
		setImageList();
		setNameList();
		GridView gridview = (GridView) findViewById(R.id.suite_activity_gridview);
		gridview.setAdapter(new BasicGridAdapter(this, imageList, nameList));
        installGridItemClickListener(this, gridview);
        
        Intent intent = getIntent();
        // The three checks below only log which part of the intent is wrong; the combined test
        // further down decides whether to relaunch.
        if(intent.getAction() == null || !intent.getAction().equals("android.intent.action.MAIN"))
        {
        	Log.e(TAG, "Action is not correct: " + intent.getAction());
        }
        
        if(intent.getCategories() == null || !intent.getCategories().contains("android.intent.category.LAUNCHER"))
        {
        	Log.e(TAG, "Category is not correct: " + intent.getCategories());        	
        }
        
        if(intent.getPackage() != null)
        {
        	Log.e(TAG, "Package name is not correct: " + intent.getPackage());        	
        }
        
        // True only when the action equals MAIN, the categories include LAUNCHER and no package is
        // set; for example an intent with action MAIN but null categories fails and triggers the
        // relaunch branch.
        if(!(intent.getAction() == null || !intent.getAction().equals("android.intent.action.MAIN"))
        	&& (intent.getCategories() != null && intent.getCategories().contains("android.intent.category.LAUNCHER"))
        	&& (intent.getPackage() == null))
        {
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        	
			// A null bundle means a fresh launch; on recreation the bundle value is used, and
			// onSaveInstanceState stores false there, so a rotation never shows the hint again.
			if(savedInstanceState == null)
			{
	        	//This is called from main thread, no thread safe.
				isHint = prefs.getBoolean("suite_pair_hint", true);				
			}
			else
			{
				isHint = savedInstanceState.getBoolean("suite_pair_hint", true);
			}
			
			if(GeneralUtil.isClient(this))
			{
				// Client builds are locked to landscape and use the tablet hint texts; the others
				// are locked to portrait and use the phone texts, each split again into free and
				// pro wording.
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				
				if(isHint)
				{
					// The flag is committed as false before the dialog is shown, so the hint
					// appears on the first valid launch only, however the dialog is dismissed.
					prefs.edit().putBoolean("suite_pair_hint", false).commit();
					
					if (GeneralUtil.isFree(this))
					{
						popupHintInstallDialog(R.string.install_message_free_tablet);
					}
					else
					{
						popupHintInstallDialog(R.string.install_message_pro_tablet);						
					}
				}
			}
			else
			{
				this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
				if(isHint)
				{
					prefs.edit().putBoolean("suite_pair_hint", false).commit();
					
					if (GeneralUtil.isFree(this))
					{
						popupHintInstallDialog(R.string.install_message_free_phone);
					}
					else
					{
						popupHintInstallDialog(R.string.install_message_pro_phone);						
					}
				}
			}
        			
			// Lets SyncManager deliver requests such as the remote organizer start (what 3000) to
			// this activity.
			SyncManager.i().setUIHandler(handler);
			
            //Check the ScreenShare Suite version
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
	        String curDate = sdf.format(new java.util.Date());
	        String preDate = prefs.getString(UPDATE_CHECK_DATE, "");
	        // Plain string comparison works because the zero-padded yyyy/MM/dd form sorts in date
	        // order; when nothing is stored yet, preDate is the empty default and any formatted
	        // date compares greater, so the first launch always checks.
	        if (curDate.compareTo(preDate) > 0)
	        {
	        	checkSuitVersionThread.start();
	        	Log.d(TAG, "Start check suit version thread...");
	        }
	        else
	        {
	        	Log.d(TAG, "Disable check suit version thread.");
	        }
	        
	        //Uninstall ScreenShare Service.
	        checkService();
	        
	        // Only professional builds also ask the user to remove the free browser package.
	        if(GeneralUtil.isProfessional(this))
	        {
	        	checkFreeVersion();
	        }
        }
        else
        {
        	Log.e(TAG, "The intent for start Suite Activity is not correct, restart it!!!!!");
        	
        	if(Log.isDebug)
        	{
        		Toast toast = Toast.makeText(this,
        				"The intent for start Suite Activity is not correct, restart it!!!!!",
						Toast.LENGTH_LONG);
        		toast.show();
        	}
        	
			// The activity is finished first, and a fresh activity is started in a new task with
			// the MAIN/LAUNCHER intent that the check above accepts.
			finish();
			
			ComponentName cn = new ComponentName(this.getPackageName(), SuiteActivity.class.getName());		             
	        intent = new Intent();
	        intent.setComponent(cn);
	        intent.setAction("android.intent.action.MAIN");
	        intent.addCategory("android.intent.category.LAUNCHER");
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(intent);
        }	
	}
	
	/**
	 * Picks the client or server service package, and if GeneralUtil reports it installed, offers
	 * to uninstall it. OK opens the system uninstall screen through ACTION_DELETE with a
	 * "package:" URI, cancelling the dialog finishes this activity, and if the package is absent
	 * nothing happens.
	 */
	public void checkService()
	{
		Log.d(TAG, "Check Service");
		
		String packageName;
		if(GeneralUtil.isClient(this))
			packageName = "com.galvalia.ss.client";
		else
			packageName = "com.galvalia.ss.server";
		
		boolean isInstalled = GeneralUtil.checkPackage(this, packageName);
		if(isInstalled)
		{
			Builder builder = new AlertDialogBuilder(this);
	        builder.setTitle(R.string.note);
	        builder.setMessage(R.string.uninstall_service_msg);
	        builder.setPositiveButton(R.string.ok,
	        		new DialogInterface.OnClickListener()
	          		{
	            		public void onClick(DialogInterface arg0, int arg1)
	            		{
			            Uri uri = Uri.parse("package:" + packageName);
		         		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
	             		startActivity(intent);
	          		}
          		}
	      	);	        
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	        	public void onCancel(DialogInterface dialog)
	        	{
	        		SuiteActivity.this.finish();
	        	}
	        });
	        builder.show();
		}
		
		Log.d(TAG, "Check Service Finished");
	}
	
	/**
	 * Same flow as checkService, but for the client or server free browser package and with the
	 * uninstall-free message; cancelling the dialog also finishes the activity.
	 */
	public void checkFreeVersion()
	{
		String packageName;
		if(GeneralUtil.isClient(this))
			packageName = "com.galvalia.screenshare.browser.client";
		else
			packageName = "com.galvalia.screenshare.browser.server";
		
		boolean isInstalled = GeneralUtil.checkPackage(this, packageName);
		if(isInstalled)
		{
			Builder builder = new AlertDialogBuilder(this);
	        builder.setTitle(R.string.note);
	        builder.setMessage(R.string.uninstall_free_msg);
	        builder.setPositiveButton(R.string.ok,
	        		new DialogInterface.OnClickListener()
	          		{
						public void onClick(DialogInterface arg0, int arg1)
	            		{
			            Uri uri = Uri.parse("package:" + packageName);
		         		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
	             		startActivity(intent);
	          		}
          		}
	      	);
	        
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	        	public void onCancel(DialogInterface dialog)
	        	{
	        		SuiteActivity.this.finish();
	        	}
	        });
	        builder.show();
		}
	}
	
    /**
     * One thread object per activity instance, started at most once from onCreate; it does the
     * network request off the main thread and only writes preferences, leaving the dialog to
     * onResume.
     */
    Thread checkSuitVersionThread = new Thread()
	 {
	 	public void run()
	 	{
	 		// Without a network the thread does nothing and stores no date, so the next launch
	 		// tries again.
	 		if(GeneralUtil.checkNetwork(SuiteActivity.this))
	 		{
	 			try
	 			{
	 				CommandResp updateCommandResp;
	 				String appPackageName = getPackageName();
					String appName = getPackageManager().getApplicationLabel(getApplicationInfo()).toString();						
	 				String marketName = appName;

	 				// Debug builds report a fixed test package and market name instead of the real
	 				// ones, while appName stays the real label.
	 				if(GeneralUtil.isDebug())
	 				{
	 					appPackageName = "com.galvalia.screenshare.version.test";
	 					marketName = "ScreenShare (tablet)";
	 				}
					
	 				Log.w(TAG, "checkSuitVersionThread: appPackageName = " + appPackageName);
                                // Get version code from AndroidManifest.xml
                                PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
					int versionCode = pkgInfo.versionCode;
	 				// Sends the device identifiers, OS release, model, the request type "update"
	 				// and the app identity; a null response, or one whose result is false, leaves
	 				// no update content.
	 				updateCommandResp = SpringServerAgent.sendCheckVersion(
	 						DeviceInfoHelper.getIMEI(SuiteActivity.this),
	 						Build.VERSION.RELEASE,
	 						Build.MODEL,
	 						DeviceInfoHelper.getPhoneNumber(SuiteActivity.this),
	 						DeviceInfoHelper.getUserGoogleAccount(SuiteActivity.this),
							"update", 
							DeviceInfoHelper.getSerialNumber(), 
							appName,
							appPackageName,
							marketName,
							String.valueOf(versionCode));
	 				
	 				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SuiteActivity.this);
	 		        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
	 		        String curDate = sdf.format(new java.util.Date());
	 		        // The date is committed after the request returns, whatever the response says,
	 		        // so a negative answer still suppresses checks until the next day; an
	 		        // exception thrown earlier skips this line and allows a retry on the next
	 		        // launch.
	 		        prefs.edit().putString(SuiteActivity.UPDATE_CHECK_DATE, curDate).commit();
	 		        
	 				if(updateCommandResp != null && updateCommandResp.result)
	 				{
	 					final String resp = updateCommandResp.content;

	 					//This is not thread safe.
	 					if(!isActivityQuit)
	 					{
	 						// The stored content is later parsed as a URI and opened with
	 						// ACTION_VIEW by showInitCheckLocalApplicationDlg.
	 						prefs.edit().putString(UPDATE_CONTENT, resp).commit();
	 					}
	 				}
	 			}
	 			catch (Exception e)
	 			{
	 				// Any failure, including a missing package info or a failed request, is only
	 				// printed, and the thread ends.
	 				e.printStackTrace();
	 			}
	 		}
	 	}
	 };
	 
	 /**
	  * Removes the stored content before building the dialog, so each saved response produces one
	  * prompt. Yes opens resp as a URI with ACTION_VIEW and shows a toast when no activity can
	  * handle it; No only dismisses.
	  */
	 public void showInitCheckLocalApplicationDlg(final String resp)
	 {
		//Show dialog after onresume.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().remove(UPDATE_CONTENT).commit();
		
        Builder builder = new AlertDialogBuilder(SuiteActivity.this);
        builder.setTitle(R.string.browser_checkversion_title);
        builder.setMessage(R.string.browser_checkversion_msg);
        builder.setPositiveButton(R.string.yes,
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface arg0, int arg1)
            {
				try {
					Uri uri = Uri.parse(resp);

					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);

				} catch (android.content.ActivityNotFoundException anfe) {
					Toast.makeText(SuiteActivity.this, "Your device does not have Google Play.", Toast.LENGTH_SHORT).show();

				}
            }
          }
        );
        builder.setNegativeButton(R.string.no, null);
        builder.show();
	 }
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
    	// Always saves false, whatever isHint holds, so a recreated activity cannot pop the hint
    	// again.
    	outState.putBoolean("suite_pair_hint", false);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onResume()
	{
		Log.d(TAG, "onResume");
		
		// Reached when onCreate already called finish, for example after the relaunch of a wrong
		// intent; super.onResume is still required on this path.
		if(isFinishing())
		{
			Log.e(TAG, "Activity is stopping, not resume anymore!!!!");
			super.onResume();
		}
		else
		{
			// Registered again on every resume, so the handler is current even if another screen
			// replaced it in SyncManager.
			SyncManager.i().setUIHandler(handler);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SuiteActivity.this);
			
			//Check update localy
    		if(GeneralUtil.checkNetwork(SuiteActivity.this))
    		{
    			final String resp = prefs.getString(UPDATE_CONTENT, "");
    			// Empty is the default when nothing is stored, so no dialog is shown.
    			if(!resp.equals(""))
    			{
    				showInitCheckLocalApplicationDlg(resp);
   				
    				Log.d(TAG, "onResume finished");
    				// Every path through this method calls super.onResume exactly once.
    				super.onResume();
    				return;
    			}
    		}
    		
    		Log.d(TAG, "onResume finished");
			super.onResume();
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{		
		super.onStop();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		Log.d(TAG, "onNewItent");

		// Only two actions are acted on; any other action or a null action is ignored.
		String action = intent.getAction();
		if (action != null && intent.getAction().equals("Exit"))
		{
			Log.w(TAG, "start to exit......");
			// exit must be set before finish so that onDestroy sees it and terminates the process.
			exit = true;
			finish();
		}
		else if (action != null && action.equals(ACTION_SHOW_UNMOUNT))
		{
			Log.d(TAG,"show external storage unmount dialog");
			showStorageUnmountDialog();
		}
	}
	/**
	 * Icons in grid order: browser, organizer, service, wizard, help, matching cases 0 to 4 of the
	 * click switch.
	 */
	private void setImageList()
	{
		imageList = new ArrayList<Integer>();
		imageList.add(R.drawable.screenshare_browser_icon);
		imageList.add(R.drawable.screenshare_organizer_icon);
		imageList.add(R.drawable.screenshare_service_icon);
		imageList.add(R.drawable.screenshare_wizard_icon);
		imageList.add(R.drawable.screenshare_help_icon);
	}
	
	private void setNameList()
	{
		nameList = new ArrayList<String>();
		// Names come from a string array resource and are paired with the icons by index in the
		// adapter.
		String[] nameArray = getResources().getStringArray(R.array.main_gridview_items_name);
		for (String itemName : nameArray)
		{
			nameList.add(itemName);
		}
	}
	
	private void popupHintInstallDialog(int id)
	{
	    Builder builder = new AlertDialogBuilder(this);
	    builder.setTitle(R.string.note);
	    builder.setMessage(id);
	    // The OK listener is empty; the button only dismisses the dialog.
	    builder.setPositiveButton(R.string.ok,
	    		new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface arg0, int arg1)
	    			{
	    			}
	    		}
		);
		builder.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			// Opens the options menu explicitly for the hardware menu key, then still passes the
			// event to super for default handling.
			openOptionsMenu();
			Log.i(TAG, "show menu.");
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.suite, menu);
		
		GeneralUtil.isFree(this);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		//The request was interrupted, no result to handle
		if (grantResults.length == 0)
		{
			return;
		}
		if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
		{
			//permission denied
			boolean showRequestPermission = shouldShowRequestPermissionRationale(permissions[0]);
			// When a denial also returns false for the rationale, the user chose not to be asked
			// again, so the toast points to the system settings; otherwise the denial is silent.
			if(showRequestPermission == false) //never ask again
			{
				Toast.makeText(this, "Please allow ScreenShare to access photos, media, and files in Settings->Permissions.", Toast.LENGTH_LONG).show();
			}
		}
		else if (requestCodeOrganizer == requestCode)
		{
			openOrganizer();
		}
		else if (requestCodeBrowser == requestCode)
		{
			openBrowser();
		}
	}

	/**
	 * The single permission requested by both the browser and organizer grid items.
	 */
	private String[] permissions = {
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Distinct request codes so onRequestPermissionsResult can tell an organizer request from a
	 * browser request.
	 */
	private int requestCodeOrganizer = 1212;
	private int requestCodeBrowser = 1213;

	private void openBrowser()
	{
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
	}

	private void openOrganizer()
	{
		Intent intent = new Intent();
		intent.setClass(this, OrganizerHomeActivity.class);
		startActivity(intent);
	}

	/**
	 * Each grid position sets the target class on one shared intent, which is started after the
	 * switch. A case returns early without starting anything while a permission request is pending
	 * or the storage is not mounted.
	 */
	private void installGridItemClickListener(Context context, GridView gridview)
	{
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				Intent intent = new Intent();
				
				switch(position)
				{
				case 0:
					// Runtime permission checks apply only from Android M on; older versions grant
					// the permission at install time.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						int hasWritePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if (hasWritePermission != PackageManager.PERMISSION_GRANTED)
						{
							requestPermissions(permissions, requestCodeBrowser);
							return;
						}
					}

					intent.setClass(context, MainActivity.class);
					break;
				
				case 1:
					// The organizer first needs mounted external storage, and only then is the
					// permission checked.
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							int hasWritePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
							if (hasWritePermission != PackageManager.PERMISSION_GRANTED)
							{
								requestPermissions(permissions, requestCodeOrganizer);
								return;
							}
						}

						intent.setClass(context, OrganizerHomeActivity.class);
					}
					else
					{
						showStorageUnmountDialog();
						return;
					}
					break;
				
				case 2:
					intent.setClass(context, com.galvalia.screenshare.service.activity.MainActivity.class);
					break;
				
				case 3:
					intent.setClass(context, SetupWizardActivity.class);
					break;
					
				case 4:
					//goto help
					Uri uri = Uri.parse("file:///android_asset/ScreenshareHelp.htm");
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(uri);
					intent.setClass(context, MainActivity.class);
					break;
					
				default:
					break;
				}
				
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Chooses the action by comparing the view's current text with the four ads strings: the
	 * premium store page, the vendor page, rating, or the like-us page. Text that matches none of
	 * them does nothing.
	 */
	private void installAdsClickListener(Context context, final TextView adsView)
	{
		adsView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String str = adsView.getText().toString();	
				Log.i(TAG, "ads text = " + str);
				if(str.equals(getString(R.string.ads_msg_0)))
				{
					String packageName;
					if(GeneralUtil.isClient(context))
						packageName = "com.galvalia.screenshare.premium.client";
					else
						packageName = "com.galvalia.screenshare.premium.server";
					
					Uri uri = Uri.parse("market://details?id=" + packageName);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                try
	                {
	                    // A market: URI needs a store app; when none handles it, the exception is
	                    // caught and the https store page opens in the suite's browser activity
	                    // instead.
	                    startActivity(intent);
	                }
	                catch (Exception e)
	                {
	                    e.printStackTrace();
		                uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
		                intent = new Intent(Intent.ACTION_VIEW, uri);
		                intent.setClass(SuiteActivity.this, MainActivity.class);
	                	startActivity(intent);
	                }
				}
				else if(str.equals(getString(R.string.ads_msg_1)))
				{
					Intent intent = new Intent();
					Uri uri = Uri.parse("http://vendor.example/products.html");
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(uri);
					intent.setClass(context, MainActivity.class);
					startActivity(intent);
				}
	            else if(str.equals(getString(R.string.ads_msg_2)))
	            {
	            	onRate(null);
	            }
	            else if(str.equals(getString(R.string.ads_msg_3)))
	            {
	            	onLikeUs(null);
	            }	            
			}
		});
	
	}
	
	/**
	 * Resource ids of the four ads texts, in the order of the comparisons in
	 * installAdsClickListener.
	 */
	private final int[] adsTextArray = {
		R.string.ads_msg_0,
		R.string.ads_msg_1,
		R.string.ads_msg_2,
		R.string.ads_msg_3
	};
	/**
	 * Static, so a single value is shared by every instance for the lifetime of the process.
	 */
	private static int adsIndex;

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestronnny");
		// The handler is removed and SyncManager reset before super.onDestroy.
		SyncManager.i().removeUIHandler(handler);
		SyncManager.i().reset();
		
		super.onDestroy();
		
		// When exit is set, System.exit ends the process here and the lines below do not run.
		if(exit)
		{
			Log.d(TAG, "exit app");
			System.exit(0);
		}
		
		// Interrupts the version thread and then sets isActivityQuit so a still running thread
		// does not save update content.
		checkSuitVersionThread.interrupt();
		isActivityQuit = true;
	}

	/**
	 * Opens this app's own store page, falling back to the https store page in the suite's browser
	 * activity when no store app handles market: URIs; item is not read, so callers pass null.
	 */
	public void onRate(MenuItem item)
	{
		String packageName = getPackageName();
		Uri uri = Uri.parse("market://details?id=" + packageName);
	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    try
	    {
	        startActivity(intent);
	    }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	        uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
	        intent = new Intent(Intent.ACTION_VIEW, uri);
	        intent.setClass(SuiteActivity.this, MainActivity.class);
	        startActivity(intent);
	    }
	}
	
	/**
	 * Opens the like-us page in the suite's browser activity rather than an external browser.
	 */
	public void onLikeUs(MenuItem item)
	{
		Uri uri = Uri.parse("http://social.example/pages/product?");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(SuiteActivity.this, MainActivity.class);
        startActivity(intent);		
	}
	
	/**
	 * Builds a SENDTO mail intent whose subject carries the app name and version name and whose
	 * body starts with the printMemoryInfo report. No mail app leads to ActivityNotFoundException
	 * and an informational dialog; a missing own package info is only printed and nothing is sent.
	 */
	public void onFeedback(MenuItem item)
	{
		Uri uri = Uri.parse("mailto:support@vendor.example");

		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			intent.putExtra(Intent.EXTRA_SUBJECT, "Report bugs : " + getString(R.string.app_name) + " v" + pInfo.versionName);
			intent.putExtra(Intent.EXTRA_TEXT, printMemoryInfo() + "\n------------ \n" + "Write your message here:\n\n\n\n\n");
			startActivity(intent);
		}
		catch (ActivityNotFoundException e)
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setTitle(R.string.browser_not_found_email_apk_title);            
			builder.setMessage(R.string.browser_not_found_email_apk_message);
			builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						
					}
				}
			);
			builder.show();
			
			e.printStackTrace();
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
	
	private String printMemoryInfo()
	{
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE); 
		
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); 
		am.getMemoryInfo(mi); 

		String ret = new String();
		// availMem and threshold are in bytes, so dividing by 1024 gives kB; for example
		// 2147483648 bytes prints as 2097152 kB.
		ret += "memoryInfo.availMem " + mi.availMem / 1024 + " kB\n"; 
		ret += "memoryInfo.lowMemory " + mi.lowMemory + "\n"; 
		ret += "memoryInfo.threshold " + mi.threshold / 1024 + " kB\n";
		
		int pid[] = new int[1];
		pid[0] = android.os.Process.myPid(); 
		// One pid is passed, so the returned array has one entry, and its totals are already in
		// kB.
		android.os.Debug.MemoryInfo memoryInfoArray[] = am.getProcessMemoryInfo(pid); 
		for(android.os.Debug.MemoryInfo pidMemoryInfo: memoryInfoArray)
		{
			ret += String.format("** MEMINFO in pid %d [%s] **\n", pid[0], "ScreenShareSuite"); 
			ret += "pidMemoryInfo.getTotalPrivateDirty(): " + pidMemoryInfo.getTotalPrivateDirty() + "\n";
			ret += "pidMemoryInfo.getTotalPss(): " + pidMemoryInfo.getTotalPss() + "\n";
			ret += "pidMemoryInfo.getTotalSharedDirty(): " + pidMemoryInfo.getTotalSharedDirty() + "\n";
		}
		
		return ret;
	}
	
	/**
	 * Scans the running app processes for the given pid and returns its process name, or the empty
	 * string when no process matches.
	 */
	private String getAppName(int pID)
	{
		String processName = "";
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<?> processList = am.getRunningAppProcesses();
		Iterator<?> itr = processList.iterator();
		while (itr.hasNext())
		{
			ActivityManager.RunningAppProcessInfo procInfo = (ActivityManager.RunningAppProcessInfo)itr.next();
      
			try
			{
				if (procInfo.pid == pID)
				{
					processName = procInfo.processName;
					break;
				}
			}
			catch (Exception e)
			{
				Log.e("Process", "Error>> :" + e.toString());
			}
		}

		return processName;
	}
	
	/**
	 * Only builds that are not professional open the store page of the premium client or server
	 * package, with the same market-to-https fallback as onRate.
	 */
	public void onProfessionalVersion(MenuItem item)
	{
		if(!GeneralUtil.isProfessional(this))
		{
			String packageName;
			if(GeneralUtil.isClient(this))
				packageName = "com.galvalia.screenshare.premium.client";
			else
				packageName = "com.galvalia.screenshare.premium.server";
			
			Uri uri = Uri.parse("market://details?id=" + packageName);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try
            {
                startActivity(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
	            uri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
	            intent = new Intent(Intent.ACTION_VIEW, uri);
	            intent.setClass(SuiteActivity.this, MainActivity.class);
                startActivity(intent);
            }
		}
	}
	
	/**
	 * On Yes, cancels notification 100 and kills this process directly, so no lifecycle callbacks
	 * such as onDestroy run; No only dismisses.
	 */
	public void onExit(MenuItem item)
	{
		AlertDialog.Builder builder = new AlertDialogBuilder(this);
		builder.setTitle(R.string.exit);            
		builder.setMessage(R.string.exit_message);
		builder.setPositiveButton(R.string.yes,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
					//Clear notification (before the process is killed: nothing after killProcess runs)
					NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
					nm.cancel(100);

					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		);
		
		builder.setNegativeButton(R.string.no, null);

		builder.show();
	}
	
	public void onAbout(MenuItem item)
	{
		PackageInfo pkgInfo;
		try
		{
			pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			return;
		}
			
		StringBuffer strBuf = new StringBuffer();
		String versionLine = getString(R.string.about_version_title) + " " + pkgInfo.versionName;
		String buildTimeLine = getString(R.string.about_time_title) + " " + getString(R.string.build_time);
		strBuf.append(versionLine).append("\n");
		strBuf.append(buildTimeLine).append("\n");
		strBuf.append("\n");
		versionLine = getString(R.string.about_service_sdk_version) + " " + ServiceConfig.getVersionName();
		strBuf.append(versionLine).append("\n");
		strBuf.append(getString(R.string.about_spring_design_incorporated)).append("\n");
		strBuf.append(getString(R.string.about_copyright));
		
		StringBuffer strBuf2 = new StringBuffer();
		strBuf2.append(getString(R.string.about_company_url));
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);  
		ScrollView layout = (ScrollView) inflater.inflate(R.layout.screenshare_about, null);
		// The view variables are named opposite to their ids: aboutTextView2 shows the main text
		// and aboutTextView1 shows the URL.
		TextView aboutTextView2 = (TextView)layout.findViewById(R.id.screenshare_about_textview1);
		TextView aboutTextView1 = (TextView)layout.findViewById(R.id.screenshare_about_textview2);
		aboutTextView2.setText(strBuf.toString());
		aboutTextView1.setText(strBuf2.toString());
		
		//Three taps on the about text open the GCM console
		aboutTextView2.setOnTouchListener(new View.OnTouchListener()
		{
			// Counts ACTION_UP events for this dialog only; the third opens the console and resets
			// the count to zero. MOVE events return false, and all other events are consumed.
			int count = 0;
			public boolean onTouch(View v, MotionEvent ev)
			{
				if(ev.getAction() != MotionEvent.ACTION_MOVE)
				{
					if(ev.getAction() == MotionEvent.ACTION_UP)
						count++;
					
					if(count == 3)
					{
						Intent intent = new Intent();
						intent.setClass(SuiteActivity.this, GCMConsoleActivity.class);
						startActivity(intent);
						count = 0;
					}
					
					return true;
				}
				
				return false;
			}
		});
		
		aboutTextView1.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent ev)
			{
                // The URL opens on the first touch-down, and every event is consumed so the text
                // view does no further handling.
                if(ev.getAction() == MotionEvent.ACTION_DOWN)
                {
                	Uri uri = Uri.parse(getString(R.string.about_company_url));
    		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    				intent.setClass(SuiteActivity.this, MainActivity.class);
    				startActivity(intent);
	            }
	            return true;
			}
		});
        
		Builder builder = new AlertDialogBuilder(this);          

	        builder.setTitle(getString(R.string.app_name));
	        builder.setView(layout);
    		
			builder.setPositiveButton(R.string.ok, null);
		
		builder.show();
	}
	
	/**
	 * View click entry points that reuse the menu actions; those actions never read their
	 * MenuItem, so passing null is harmless.
	 */
	public void onUpgradeClick(View view)
	{
		onProfessionalVersion(null);
	}
	
	public void onAboutClick(View view)
	{
		onAbout(null);
	}
	
	public void onRateClick(View view)
	{
		onRate(null);
	}
	
	public void onLikeUsClick(View view)
	{
		onLikeUs(null);
	}
	
	public void onFeedbackClick(View view)
	{
		onFeedback(null);
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Only what 3000 is acted on; every message, including unknown ones, is reported as
		// handled by returning true.
		switch (msg.what)
		{
			//Remote request to start the organizer
			case 3000:
				Log.d(TAG, "Received Start Organizer request, start organizer");
				// getLong returns 0 when the bundle has no request_id.
				long id = msg.getData().getLong("request_id");
				Intent intent = new Intent();
				intent.setClass(this, OrganizerHomeActivity.class);
				// SINGLE_TOP reuses an organizer already at the top of the task; the remote flags
				// and id tell it the start came from a remote request, and bringToFront then
				// raises the app.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("FLAG_REMOTE_CALLING", true);
				intent.putExtra("FLAG_REMOTE_CALLING_ID", id);
				startActivity(intent);
				GeneralUtil.bringToFront(this);
				break;
			
			default:
				break;
		}
		return true;
	}
	
	/**
	 * A plain notice with only an OK button, shown for organizer taps without mounted storage and
	 * for ACTION_SHOW_UNMOUNT intents.
	 */
	public void showStorageUnmountDialog()
	{
		AlertDialog.Builder builder = new AlertDialogBuilder(this);
		builder.setTitle(R.string.note);
		builder.setMessage(R.string.storage_unmount);
		builder.setPositiveButton(R.string.ok,null);
		builder.show();
	}
}
