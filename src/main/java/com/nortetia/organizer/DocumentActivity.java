/*
 * Hosts the document organizer: a collection fragment for buckets and a file list fragment for the
 * files of the chosen bucket. On the server the list stays hidden until a bucket is picked and is
 * hidden again on back. On a client, each data reload passes the collection's bucket on to the
 * list. The activity also builds bucket lists from the file and collection tables. Before sending
 * selected files back to the remote device, it keeps only the files whose cached copy has changed.
 */
package com.nortetia.organizer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocumentActivity extends BaseOrganizerActivity
{
	private static final String TAG = "DocumentActivity";

    /**
     * Name of the virtual bucket that the list fragment fills with modified files.
     */
    public static final String MODIFIED_FILE_COLLECTION = "Modified Files";

	private DocCollectionFragment collectionFragment;
	private DocFileListFragment fileListFragment;
	/**
	 * Filled by onSendFileBack and read later when the user confirms the dialog.
	 */
	private List<String> sendBackFileList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
    // Set before super.onCreate runs, and a null or empty value means a plain document view.
    userCategoryName = getIntent().getStringExtra("FLAG_CATEGORY_NAME");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organizer_document);
		initFragments();
    Log.i(TAG, "userCategoryName = " + userCategoryName);

    if(!isUserCategory())
		{
		  contentType = "document";

		}
		else
		{
		  setActivityTitleName(userCategoryName);
		  contentType = "user_document";
		}
	}

	/**
	 * Both fragments come from the layout. The starting bucket is taken from the intent extra, and
	 * the server hides the list until a bucket is selected.
	 */
	protected void initFragments()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		collectionFragment = (DocCollectionFragment) fm.findFragmentById(R.id.collectionFragment);
        collectionFragment.setBucketName(getIntent().getStringExtra("bucket_name"));

		fileListFragment = (DocFileListFragment) fm.findFragmentById(R.id.fileListFragment);
		if(GeneralUtil.isServer(this))
		  ft.hide(fileListFragment);
		ft.commit();
	}

	/**
	 * If the category no longer exists, the activity closes. Otherwise a client passes the
	 * collection's bucket, null included, which empties the list. On the server, a visible list
	 * whose bucket is gone is hidden through onBackPressed; a visible list with a bucket is
	 * reloaded.
	 */
	@Override
	protected void loadData(LoadDataReason reason)
	{
		super.loadData(reason);
		if(isDestroyed) return;


	    if(userCategoryName != null &&
	       userCategoryName.length() > 0 &&
	       !dbHelper.hasValidUserCategory(userCategoryName))
	    {
	      finish();
	    }
	    else
	    {
  			collectionFragment.loadData();

  			if(GeneralUtil.isClient(this))
  			{
  				String newBucket = collectionFragment.getBucketName();
  				if(newBucket == null)
  				{
  					fileListFragment.setBucketName(null);
  				}
  				else
  				{
  					fileListFragment.setBucketName(newBucket);
  				}
  			}
  			else
  			{
  				// back to the collection fragment from file list fragment
  				if(fileListFragment.isVisible() == true
  						&& collectionFragment.getBucketName() == null)
  				{
  					onBackPressed();
  				}
  				else if(fileListFragment.isVisible())
  				{
  					fileListFragment.loadData();
  				}
  			}
            supportInvalidateOptionsMenu();
	    }
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
	  createOptionsMenuForContent(menu);

		// The send-back item is shown only in synced mode.
		if(SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE)
		{
			MenuItem item = menu.findItem(R.id.selection_menu_send_back);
			if(item != null)
				item.setVisible(true);
		}

		return super.onCreateOptionsMenu(menu);
	}

  public boolean isUserCategory() {
    return userCategoryName != null && userCategoryName.length() > 0;
  }

	/**
	 * On the server, the bucket is recorded in the top UI hierarchy entry, and a hidden list is
	 * shown with a fade. The list always receives the bucket.
	 */
	public void onBucketSelected(String bucketName)
	{
		if(GeneralUtil.isServer(this))
		{
			SyncManager.server().getUiHierarchy().top().setBucket(bucketName);
		}

		if(GeneralUtil.isServer(this) &&
		   fileListFragment.isHidden())
		{
			File f = new File(bucketName);
			setActivityTitleName(f.getName());
      supportInvalidateOptionsMenu();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			ft.show(fileListFragment);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

			ft.commit();
		}
		fileListFragment.setBucketName(bucketName);
	}

	/**
	 * Lists the distinct buckets of "document" rows, grouped by bucket and sorted by display name.
	 * The contains check skips repeated names. An empty result gives an empty list.
	 */
	public ArrayList<String> getDocCollectionList()
	{
		ArrayList<String> arrayList = new ArrayList<String>();
		Cursor cursor = db.query("file_table", null,
	               "type=?", new String[]{"document"},
	               "bucket",
	               null,
	               "bucket_display COLLATE LOCALIZED ASC");
	    if(cursor.moveToFirst())
	    {
	      for(int i = 0; i < cursor.getCount(); i++)
	      {
	         int colIndex = cursor.getColumnIndexOrThrow("bucket");
	         String name = cursor.getString(colIndex);
	         if(!arrayList.contains(name))
	           arrayList.add(name);

	         cursor.moveToNext();
	      }
	      cursor.close();
	    }
	    else
	    {
	      cursor.close();
	      return arrayList;
	    }
	    return arrayList;
	}

	/**
	 * Joins collections to their entries and files, filtering by this category through a bound
	 * argument, with one row per bucket sorted by display name. Null bucket names are skipped.
	 */
	public ArrayList<String> getUserCollectionList()
	{
		ArrayList<String> arrayList = new ArrayList<String>();
		String query =
	      String.format(
	          "SELECT %s,%s FROM %s,%s,%s WHERE %s=%s AND %s=%s AND %s=? GROUP BY %s " +
				"ORDER BY %s COLLATE LOCALIZED ASC",
	          "file_table.bucket",
	          "file_table.bucket_display",
	          "collection_table",
	          "collection_entry_table",
	          "file_table",
	          "collection_table._id",
	          "collection_entry_table.collection_id",
	          "collection_entry_table.file_id",
	          "file_table._id",
	          "collection_table.category_name",
	          "file_table.bucket",
	          "file_table.bucket_display"
	    );

	    Cursor cursor = db.rawQuery(query, new String[]{userCategoryName});
	    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
	    {
	      int colIndex = cursor.getColumnIndexOrThrow("bucket");
	      String name = cursor.getString(colIndex);
		  if(name != null)
	 	     arrayList.add(name);
	    }
	    cursor.close();
	    return arrayList;
	}

	@Override
	public void onBackPressed()
	{
		// On the server, multi-choice mode restores the bucket title and falls through to the
		// default handling. Otherwise the default title or category name is restored, and a
		// visible list is hidden, consuming the back press.
		if(GeneralUtil.isServer(this))
		{
			if(multiChoiceInstance.isMultiChoice())
			{
				setActivityTitleName(new File(collectionFragment.getBucketName()).getName());
			}
			else
			{
				if(!isUserCategory())
				{
					setActivityTitleName(getString(R.string.title_documents_activity));
				}
				else
				{
				  setActivityTitleName(userCategoryName);
				}
            supportInvalidateOptionsMenu();

				if(fileListFragment.isVisible() == true)
				{
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.hide(fileListFragment);
					ft.commit();
					return;
				}
			}
		}

		super.onBackPressed();
	}

	@Override
	public void onDelete(MenuItem item)
	{
		super.onDelete(item);
		// When no documents remain in the bucket, the collection fragment's bucket is cleared.
		int totalItemCount = dbHelper.
				getDocuments(collectionFragment.getBucketName(), getUserCategoryName(), "title").size();
		if(totalItemCount == 0)
		{
			collectionFragment.setBucketName(null);
		}
	}

	/**
	 * Keeps only selected files whose cached copy exists and whose time differs from the recorded
	 * create time: a copy at 2000 against a recorded 1000 is sent. Files not yet downloaded are
	 * skipped.
	 */
	@Override
	public void onSendFileBack(MenuItem item)
	{
		sendBackFileList = new ArrayList<String>();
		List<String> selectedItemList = multiChoiceInstance.getSelectedItemList();
		for(String filePath : selectedItemList)
		{
			File file = new File(SyncManager.client().getCacheFilePath(filePath));
			if(file.exists())
			{
				long modifiedTime = file.lastModified();
				long originalTime = dbHelper.getFileLongInfo(filePath, "create_time");

				if(originalTime != modifiedTime)
				{
					sendBackFileList.add(filePath);
				}
			}
		}

		if(sendBackFileList.size() == 0)
    {
		  triggerNoNeedSendBack(true);
    }
		else
    {
		  triggerSendBackDialog(true);
    }
	}

  /**
   * Tells the user that no selected file needs sending.
   */
  protected void triggerNoNeedSendBack(boolean show)
  {
    if(show)
    {
      AlertDialog.Builder builder = new AlertDialogBuilder(this);
      builder.setMessage(R.string.organizer_send_back_dialog_no_need_text);
      builder.setTitle(R.string.send_file_back);
      builder.setNegativeButton(R.string.ok, null);
      builder.show();
    }
  }

	/**
	 * Choosing Yes calls sendBackToRemote, which uses the list built just before.
	 */
	protected void triggerSendBackDialog(boolean show)
	{
		if(show)
		{
			AlertDialog.Builder builder = new AlertDialogBuilder(this);
			builder.setMessage(R.string.organizer_send_back_dialog_text);
			builder.setTitle(R.string.send_file_back);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface arg0, int arg1)
				{
					sendBackToRemote();
				}
			});
			builder.setNegativeButton(R.string.no, null);
			builder.show();
		}
	}

	public void sendBackToRemote()
	{
		Log.i(TAG, "Send file back to remote device");
		// The mode is checked again because it may have changed while the dialog was open.
		if(SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE)
		{
			triggerCacheModeDialog(true);
		}
		else
		{
			if(sendBackFileList.size() > 0)
			{
				SyncManager.client().sendFileBackToRemote(sendBackFileList);
			}
		}
	}

	// override the onSelectAll function to select all items of current grid view
	@Override
	public void onSelectAll(MenuItem item)
	{
		// The selection is filled with the current list's paths before the base handling runs.
		multiChoiceInstance.stuffSelectedItemList(fileListFragment.getFilePathList());
		super.onSelectAll(item);
	}

}
