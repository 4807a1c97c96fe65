/*
 * Shows the documents of one bucket as a grid or a list, each row with an icon, a file name, a
 * time, a modified mark and a selection checkbox. The activity chooses the bucket through
 * setBucketName, which reloads three lists (paths, create times, icon ids) from the database
 * helper picked in onCreate and then refreshes the adapter. onActivityCreated does the first load
 * and binds the adapter to whichever view the layout holds. The adapter reads all three lists by
 * the same position. Selection state lives in the activity's MultiChoice instance; this fragment
 * listens to it and redraws rows when the selection changes.
 */
package com.nortetia.organizer;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.util.FileUtil;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class DocFileListFragment extends SherlockFragment implements MultiChoice.Listener {


	/**
	 * Set once in onCreate: the phone cache database on a non-server device outside local mode,
	 * otherwise the local database.
	 */
	private DatabaseHelper dbHelper;
	private DocumentActivity activity;
	private static final String TAG = "DocFileListFragment";

	// the bucket name of the listed files
	private String bucketName;
	/**
	 * Lists read by adapter position: file paths, create times as decimal millisecond strings, and
	 * drawable ids for the icons.
	 */
	private ArrayList<String> filePathList;
	private ArrayList<Integer> thumbnailList;
	private ArrayList<String> createTimeList;
	private DocFileListAdapter adapter;

	/**
	 * Either the grid or the list view, depending on which id the inflated layout contains.
	 */
	private AdapterView<BaseAdapter> adapterView;
	/**
	 * Reloads at once. Until onCreate has set activity, loadData does nothing, and
	 * onActivityCreated does the first load later.
	 */
	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
		loadData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (DocumentActivity)getActivity();

	    // A client in a synced or cached mode reads the phone cache, while the server and local
	    // mode read the local store.
	    if(SyncManager.i().getMode() != SyncManager.MODE.LOCAL_MODE &&
           !GeneralUtil.isServer(activity))
	      dbHelper = DatabaseHelper.getPhoneCacheDatabase(activity);
	    else
	      dbHelper = DatabaseHelper.getLocalDatabase(activity);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// show the bucket name as the title of the file listing page
		if(!GeneralUtil.isClient(activity) &&
		    !activity.getMultiChoiceInstance().isMultiChoice() &&
		    bucketName != null)
		{
			File f = new File(bucketName);
			activity.setActivityTitleName(f.getName());
            activity.supportInvalidateOptionsMenu();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.organizer_doc_file_list_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Registering here makes onSelectedStateChange fire whenever the selection changes.
		activity.getMultiChoiceInstance().registerListener(this);

        // The modified-files name is a virtual bucket, so its files come from a separate query
        // rather than from a bucket lookup.
        if(DocumentActivity.MODIFIED_FILE_COLLECTION.equals(bucketName))
        {
            loadModifiedData();
        }
        else
        {
          // There is one query per column, and the adapter pairs the two results by position.
          this.createTimeList = dbHelper.
              getDocuments(bucketName, activity.getUserCategoryName(), "create_time");

          this.filePathList = dbHelper.
              getDocuments(bucketName, activity.getUserCategoryName(), "path");

          this.thumbnailList = getThumbnailList(this.filePathList);
        }

    adapter = new DocFileListAdapter(activity);

		// The grid id is tried first. Only the list layout sets the title here.
		this.adapterView = (AdapterView<BaseAdapter>) activity.findViewById(R.id.doc_file_gridview);
		if(adapterView == null)
		{
			adapterView = (AdapterView<BaseAdapter>) activity.findViewById(R.id.doc_list_listview);

			// set the title name for the list layout
			if(bucketName != null)
			{
			  File f = new File(bucketName);
			  activity.setActivityTitleName(f.getName());
        activity.supportInvalidateOptionsMenu();
			}
		}
        adapterView.setAdapter(adapter);
        installItemClickListener(adapterView);
	}

	public ArrayList<String> getFilePathList() {
		return filePathList;
	}

	/**
	 * Maps each path to an icon through the FileUtil checks, tested in order, and the first match
	 * wins. A path that matches none gets the user icon, so the result always has one entry per
	 * input path. For example, "a.pdf" gets the pdf icon, and an empty input gives an empty list.
	 */
	private ArrayList<Integer>  getThumbnailList(List<String> list)
	{
		ArrayList<Integer> thumbList = new ArrayList<Integer>();
		if(list.isEmpty() == false)
		{
			for(String path : list)
			{
				if(FileUtil.isPdfFile(path))
				{
					thumbList.add(R.drawable.organizer_file_pdf_icon);
				}
				else if(FileUtil.isDocFile(path))
				{
					thumbList.add(R.drawable.organizer_file_word_icon);
				}
				else if(FileUtil.isPptFile(path))
				{
					thumbList.add(R.drawable.organizer_file_ppt_icon);
				}
				else if(FileUtil.isRrfFile(path))
				{
					thumbList.add(R.drawable.organizer_file_rtf_icon);
				}
				else if(FileUtil.isTxtFile(path))
				{
					thumbList.add(R.drawable.organizer_file_txt_icon);
				}
				else if(FileUtil.isXlsFile(path))
				{
					thumbList.add(R.drawable.organizer_file_xls_icon);
				}
				else
				{
					thumbList.add(R.drawable.organizer_file_user_icon);
				}
			}
		}
		return thumbList;
	}

	/**
	 * A null bucket clears all three lists, so getCount returns 0 and the view shows nothing.
	 */
	public void loadData()
	{
		if(activity != null)
		{
	        if(bucketName == null)
	        {
	        	this.filePathList = null;
	        	this.thumbnailList = null;
	        	this.createTimeList = null;
	        }
	        else if(DocumentActivity.MODIFIED_FILE_COLLECTION.equals(bucketName))
	        {
	        	loadModifiedData();
	        }
	        else
	        {
	            this.createTimeList = dbHelper.
	              	getDocuments(bucketName, activity.getUserCategoryName(), "create_time");

	            this.filePathList = dbHelper.
	                getDocuments(bucketName, activity.getUserCategoryName(), "path");

	        	this.thumbnailList = getThumbnailList(this.filePathList);
	        }

	        adapter.changeSource();
		}
	}

	/**
	 * Each create time is looked up per path and stored as a decimal string, so 1500 becomes
	 * "1500". getView later parses it back with Long.parseLong.
	 */
	public void loadModifiedData()
	{
		this.filePathList = dbHelper.getModifiedFiles(activity.getUserCategoryName());
		this.createTimeList = new ArrayList<String>();
    	for(String path : filePathList)
    	{
    		String timeString = String.valueOf(dbHelper.getFileLongInfo(path, "create_time"));
    		createTimeList.add(timeString);
    	}
		this.thumbnailList = getThumbnailList(this.filePathList);
	}

	/**
	 * The path is read from the field at click time, so the listener follows later reloads.
	 */
	private void installItemClickListener(final AdapterView<BaseAdapter> view)
	{
    	view.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{

			public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
			{
				String filePath = filePathList.get(position);
				Log.i(TAG, "filePath: " + filePath);
				activity.openSingleFile(filePath, true);
			}
    	});
	}

	/**
	 * With the bucket cleared, any later loadData takes the null branch.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		bucketName = null;
	}

	/**
	 * Items and ids are just the position. Row data always comes from the fragment's lists.
	 */
	class DocFileListAdapter extends BaseAdapter
	{

		private Context context;

		public DocFileListAdapter(Context context) {
			this.context = context;
		}

		public void changeSource() {
			notifyDataSetChanged();
		}

		public int getCount() {
			return filePathList == null ? 0 : filePathList.size();
		}

		public Object getItem(int position)
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder vh;
			// Reuses the recycled row's holder so the child views are not looked up again on each
			// bind.
			if (convertView == null)
			{
			  LayoutInflater inflater = LayoutInflater.from(context);
		      convertView = inflater.inflate(R.layout.organizer_doc_file_cell, null);
		      vh = new ViewHolder();

		      vh.checkBox = (CheckBox)convertView.findViewById(R.id.file_checkbox);
			  vh.thumbnail = (ImageView)convertView.findViewById(R.id.file_thumbnail);
			  vh.title = (TextView)convertView.findViewById(R.id.file_title);
			  vh.modifiedTime = (TextView)convertView.findViewById(R.id.file_info);
			  vh.modifiedIndicator = (TextView)convertView.findViewById(R.id.file_modified_indicator);
			  convertView.setTag(vh);

			}
			else
			{
				vh = (ViewHolder)convertView.getTag();
			}

      // This view is looked up on every bind, not held in the holder. It may be missing from the
      // layout, hence the null checks.
      ImageView cacheIndicator = (ImageView)convertView.findViewById(R.id.cache_indicator);

			vh.title.setText(new File(filePathList.get(position)).getName());
      // On the server or in local mode, the time comes from the file at the stored path, and the
      // modified mark is hidden.
      if(GeneralUtil.isServer(context) ||
         SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE)
      {
        File f = new File(filePathList.get(position));
		    String time = f == null ? createTimeList.get(position) : String.valueOf(f.lastModified());
		    vh.modifiedTime.setText(convertTime(time));
		    vh.modifiedIndicator.setVisibility(View.GONE);
      }
      else
      {
        // On a client, the cached copy is read. A missing copy has lastModified 0 and shows "Not
        // downloaded". The mark appears when a present copy's time differs from the recorded
        // create time, e.g. 2000 against 1000.
        File f = new File(SyncManager.client().getCacheFilePath(filePathList.get(position)));
        long lastModified = !f.exists() ? 0 : f.lastModified();
        if(lastModified > 0)
        {
          vh.modifiedTime.setText(convertTime(String.valueOf(lastModified)));
		      if(cacheIndicator != null) cacheIndicator.setVisibility(View.VISIBLE);
        }
        else
        {
          vh.modifiedTime.setText("Not downloaded");
		      if(cacheIndicator != null) cacheIndicator.setVisibility(View.GONE);
        }

		    if (f.exists() && f.lastModified() != Long.parseLong(createTimeList.get(position)))
        {
		      vh.modifiedIndicator.setVisibility(View.VISIBLE);
        }
          else
        {
		      vh.modifiedIndicator.setVisibility(View.GONE);
        }
      }
			// The checkbox state comes from MultiChoice by path. The click listener is rebuilt on
			// each bind so it captures the current position.
			vh.thumbnail.setImageResource(thumbnailList.get(position));
			vh.checkBox.setChecked(activity.getMultiChoiceInstance().isChecked(filePathList.get(position)));
			vh.checkBox.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v) {
					activity.getMultiChoiceInstance().onItemCheckedStateChanged(filePathList.get(position));
				}
			});
			return convertView;
		}
	}

	private class ViewHolder
	{
		CheckBox checkBox;
		ImageView thumbnail;
		TextView title;
		TextView modifiedTime;
		TextView modifiedIndicator;
	}

	/**
	 * The input is epoch milliseconds as a decimal string, and non-numeric input throws
	 * NumberFormatException. The system setting "24" selects HH. Any other value, null included,
	 * selects hh and appends AM or PM with no space, so 14:05 shows as "02:05:00PM" after the
	 * date.
	 */
	private String convertTime(String input)
	{
		String modifiedDate = "";
		String timeFormat = android.provider.Settings.System.getString(activity.getContentResolver(),  android.provider.Settings.System.TIME_12_24);
		String format = "";
		String amOrPm = "";

		if(timeFormat != null && timeFormat.equals("24"))
		{
		   format = "MM/dd/yyyy HH:mm:ss";
		}
		else
		{
		   format = "MM/dd/yyyy hh:mm:ss";
		   // AM/PM of the given time, not of the current time
		   Calendar inputCalendar = Calendar.getInstance();
		   inputCalendar.setTimeInMillis(Long.parseLong(input));
		   if(inputCalendar.get(Calendar.AM_PM) == Calendar.AM)
		   {
		     amOrPm = "AM";
		   }
		   else
		   {
		     amOrPm = "PM";
		   }
		}

		Date date = (new Date(Long.parseLong(input)));
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
		modifiedDate = sdf.format(gc.getTime()) + amOrPm;
		return modifiedDate;
	}

	/**
	 * Redraws the checkboxes and rebuilds the menu, whose items depend on the selection.
	 */
	@Override
	public void onSelectedStateChange()
	{
		adapter.notifyDataSetChanged();
    activity.supportInvalidateOptionsMenu();
	}

}
