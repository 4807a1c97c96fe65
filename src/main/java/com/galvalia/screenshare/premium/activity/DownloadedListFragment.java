/*
 * Lists the files in the download folder that have no paused or unfinished download record, newest
 * first, with each row showing the name, size and path. The fragment keeps one shared list,
 * downloadedFiles, which the adapter reads directly. Broadcasts for a finished download, a deleted
 * file and a delete-all command change that list under the fragment's lock and then ask the
 * adapter to redraw. onActivityCreated scans the folder and then builds the adapter over that same
 * list, while onCreateView and onDestroyView register and unregister the receiver. Tapping a row
 * opens the file unless its download record is paused or unfinished; a long press offers open,
 * share and delete.
 */
package com.galvalia.screenshare.premium.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalia.screenshare.premium.controllers.Controller;
import com.galvalia.screenshare.premium.model.items.DownloadItem;
import com.galvalia.screenshare.premium.utils.ApplicationUtils;
import com.galvalia.screenshare.premium.utils.Constants;
import com.galvalia.screenshare.premium.utils.IOUtils;
import com.galvalia.screenshare.suite.browser.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadedListFragment extends ListFragment {
	private static final String TAG = "DownloadedListFragment";
	private static final boolean DEBUG = Constants.DEBUG_ALL;

	/**
	 * Menu item ids given to menu.add in onCreateContextMenu and matched again in
	 * onContextItemSelected.
	 */
	private static final int MENU_OPEN_FILE = 11;
	private static final int MENU_SHARE = 13;
	private static final int MENU_DELETE_FILE = 14;

	/**
	 * Actions the receiver listens for; the first two read the file's path from a "path" string
	 * extra.
	 */
	public static final String ACTION_FINISHED_DOWNLOAD = "com.galvalia.screenshare.premium.finisheddownload";
	public static final String ACTION_DELETE_DOWNLOADED_FILE = "com.galvalia.screenshare.premium.removedownload";
	public static final String ACTION_MENUSELECTED = "com.galvalia.screenshare.premium.menuselected1";

	private FileManagerListAdapter mAdapter;

	/**
	 * The list shown on screen; the adapter is handed this same object, so changes appear once
	 * notifyDataSetChanged is called.
	 */
	ArrayList<File> downloadedFiles = new ArrayList<File>();
	/**
	 * Position of the last row tapped or long-pressed, or -1 for none; saved as "curChoice" and
	 * used to scroll back to it.
	 */
	int mCurCheckPosition = -1;

	/**
	 * Adapter over the list passed in; getView reads each file's size from disk every time a row
	 * is drawn.
	 */
	private class FileManagerListAdapter extends BaseAdapter {
		private Context mContext;
		private List<File> mDownloads;

		public FileManagerListAdapter(Context context, List<File> downloads) {
			mContext = context;
			mDownloads = downloads;
		}

		@Override
		public int getCount() {
			return mDownloads.size();
		}

		@Override
		public Object getItem(int position) {
			return mDownloads.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is just the position, so ids shift when files are added at the top or
			// removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// Inflates a new row only when the list has no recycled view to reuse.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.browser_file_list_item, null);
			} else {
				view = convertView;
			}
			File item = mDownloads.get(position);

			TextView fileInfoView = (TextView) view.findViewById(R.id.DownloadRow_FileInfo);
			fileInfoView.setCompoundDrawablesWithIntrinsicBounds(
					ApplicationUtils.getNormalizedFavicon(mContext, item), null, null, null);

			// Sizes above 1 MB show one decimal: 3,000,000 bytes gives 2.861 + 0.05 = 2.911, shown
			// as "2.9 MB". 5000 bytes gives "4 kB" by integer division, and 1024 bytes stays "1024
			// B" because both tests are strict.
			long length = item.length();
			String text;
			if (length > 1024 * 1024) {
				text = String.format("%.1f MB", (((float) length) / 1024 / 1024 + 0.05f));
			} else if (length > 1024) {
				text = String.format("%d kB", (length / 1024));
			} else
				text = length + " B";

			// Shows the name in bold, then the size and the full path on separate lines.
			fileInfoView.setText(Html.fromHtml(String.format("<b>%s</b><br>%s<br>%s",
					item.getName(), text, item.getPath())));

			return view;
		}

		private final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");

	}

	private BroadcastReceiver mFilesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if (ACTION_FINISHED_DOWNLOAD.equals(action)) {
				String path = intent.getExtras().getString("path");

				if (Constants.DEBUG_ALL)
					Log.w("DownloadedListFragment", "Download finished :" + path);
				// The lock also covers the redraw, so no other synchronized method can change the
				// list between the add and the notify.
				synchronized (DownloadedListFragment.this) {
					if (addFileRecord(path)) {
						mAdapter.notifyDataSetChanged();
					}
				}

			} else if (ACTION_DELETE_DOWNLOADED_FILE.equals(action)) {
				String path = intent.getExtras().getString("path");
				if (Constants.DEBUG_ALL)
					Log.w("DownloadedListFragment", "Deleted file :" + path);
				// Redraws only when at least one entry matched the deleted path.
				if (removeFileRecord(path)) {
					mAdapter.notifyDataSetChanged();
				}
			} else if (ACTION_MENUSELECTED.equals(action)) {
				// Delete all downloaded files and reload the list.
				deleteAllFiles();
				// deleteAllFiles has already rescanned the folder, so the redraw shows whatever is
				// left in it.
				mAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Matches are collected first and removed afterwards, because removing from the list inside
	 * the for-each would throw ConcurrentModificationException. Paths are compared without regard
	 * to case, and the method returns true if anything was removed.
	 */
	private synchronized boolean removeFileRecord(String path) {
		ArrayList<File> tmpList = new ArrayList<File>();
		for (File file : downloadedFiles) {
			if (path.equalsIgnoreCase(file.getAbsolutePath())) {
				tmpList.add(file);
			}
		}
		for (File file : tmpList) {
			downloadedFiles.remove(file);
		}
		return !tmpList.isEmpty();
	}

	/**
	 * Returns false for a path already listed (compared without regard to case) or one that is not
	 * an existing regular file. New files go to index 0, which keeps the newest-first order
	 * without sorting again.
	 */
	private synchronized boolean addFileRecord(String path) {
		boolean res = false;
		for (File file : downloadedFiles) {
			if (path.equalsIgnoreCase(file.getAbsolutePath())) {
				res = false;
				return res;
			}
		}
		File file = new File(path);
		if (file.exists() && file.isFile()) {
			downloadedFiles.add(0, file);
			return true;
		}
		return res;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance across configuration changes, so the list and mCurCheckPosition
		// survive; the saved "curChoice" covers a full re-creation.
		setRetainInstance(true);

		ListView lv = getListView();
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setBackgroundResource(R.drawable.browser_settings_bg);
		lv.setCacheColorHint(0);

		// The scan must run before fillData, which hands the filled list to the adapter.
		initDownloadedFiles();
		fillData();

		if (savedInstanceState != null) {
			mCurCheckPosition = savedInstanceState.getInt("curChoice", -1);
		}

		// Only scrolls to the row; it does not mark it as checked.
		if (mCurCheckPosition >= 0) {
			lv.setSelection(mCurCheckPosition);
		}

		registerForContextMenu(getListView());

	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		state.putInt("curChoice", mCurCheckPosition);
		super.onSaveInstanceState(state);

		if (Constants.DEBUG_ALL)
			Log.i("DownloadedListFragment", "onSaveInstanceState()");
	}

	@Override
	public void onResume() {
		// Redraws on resume because files on disk may have changed size or disappeared while the
		// fragment was paused.
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_FINISHED_DOWNLOAD);
		filter.addAction(ACTION_DELETE_DOWNLOADED_FILE);
		filter.addAction(ACTION_MENUSELECTED);
		// Paired with the unregister in onDestroyView, so the receiver lives only as long as the
		// view.
		getActivity().registerReceiver(mFilesReceiver, filter);

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		try {
			// Any exception is swallowed, such as the one thrown when the receiver is not
			// currently registered.
			getActivity().unregisterReceiver(mFilesReceiver);
		} catch (Exception e) {
			/* Ignore */
		}
		super.onDestroyView();
	}

	/**
	 * Returns false if the download list has an unfinished or paused record for the file.
	 */
	private boolean isFileDownloaded(String fname) {
		// A file with no matching record counts as downloaded. The first matching record that has
		// not succeeded or is paused returns false. initDownloadedFiles passes absolute paths
		// here, compared without regard to case against mFileName.
		boolean res = true;
		List<DownloadItem> downloads = Controller.getInstance().getDownloadList();
		for (DownloadItem dlItem : downloads) {
			if (fname.equalsIgnoreCase(dlItem.mFileName)) {
				if (!dlItem.isSucceed() || dlItem.isPaused()) {
					res = false;
					return res;
				}
			}
		}
		return res;
	}

	/**
	 * Rebuilds the list from scratch. A null download folder leaves it empty, and a null result
	 * from listFiles is treated as an empty folder.
	 */
	private synchronized void initDownloadedFiles() {
		downloadedFiles.clear();
		File downloadPath = IOUtils.getDownloadFolder();
		if (downloadPath != null) {
			File[] files = downloadPath.listFiles();
			if (files == null) {
				files = new File[0];
			}
			for (File file : files) {
				if (file.isFile() && isFileDownloaded(file.getAbsolutePath())) {
					downloadedFiles.add(file);
				}
			}
		}

		// Newest files first.
		Collections.sort(downloadedFiles, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				// Comparing rhs to lhs reverses the natural order, so a file modified at 200 sorts
				// before one modified at 100.
				Long ll = rhs.lastModified();
				Long rr = lhs.lastModified();
				return ll.compareTo(rr);
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position is recorded even when the file then fails to open.
		mCurCheckPosition = position;
		File item = (File) l.getItemAtPosition(position);
		if (item != null) {
			// The file may have been removed from disk since the last scan.
			if (!item.exists() || !item.isFile()) {
				// Not available in the folder, show message and return.
				ApplicationUtils.showOkDialog(getActivity(),
						android.R.drawable.ic_dialog_alert, R.string.browser_alert_title,
						R.string.browser_cannot_find_file);
				return;
			} else {
				// Check the file status in Download Item list and represent its
				// status if it is not completed.
				List<DownloadItem> downloads = Controller.getInstance().getDownloadList();
				String fname = item.getAbsolutePath();
				// Unlike isFileDownloaded, this tells the two cases apart. Paused is checked
				// first, so a paused download that has not succeeded shows the paused message.
				for (DownloadItem dlItem : downloads) {
					if (fname.equalsIgnoreCase(dlItem.mFileName)) {
						if (dlItem.isPaused()) {
							ApplicationUtils.showOkDialog(getActivity(),
									android.R.drawable.ic_dialog_alert,
									R.string.browser_alert_title,
									R.string.browser_download_paused_by_user);
							return;
						} else if (!dlItem.isSucceed()) {
							ApplicationUtils.showOkDialog(
									getActivity(),
									android.R.drawable.ic_dialog_alert,
									R.string.browser_alert_title,
									R.string.browser_download_not_finished);
							return;
						}
					}
				}
				// No unfinished download record for the file, so open it.
				ApplicationUtils.openFile(getActivity(), item);
				return;
			}
		}

	}

	@SuppressLint("NewApi")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position is the row that was long-pressed; a null item leaves the menu without
		// entries.
		File file = (File) getListView().getItemAtPosition(info.position);
		if (file == null) {
			if (DEBUG)
				Log.e(TAG, "Null item selected.");
			return;
		}

		menu.setHeaderTitle(file.getName());
		MenuItem item;

		item = menu.add(0, MENU_OPEN_FILE, 0, R.string.browser_DownloadListActivity_MenuOpenFile);
		// setShowAsAction exists only from API 11; the check keeps older devices from calling it,
		// and the NewApi suppression silences the lint warning.
		if (Build.VERSION.SDK_INT >= 11) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		item = menu.add(0, MENU_SHARE, 0, R.string.browser_DownloadListActivity_MenuShareFile);
		if (Build.VERSION.SDK_INT >= 11) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		item = menu.add(0, MENU_DELETE_FILE, 0, R.string.browser_DownloadListActivity_MenuDeleteFile);
		if (Build.VERSION.SDK_INT >= 11) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final File file = (File) getListView().getItemAtPosition(info.position);
		if (file == null) {
			return super.onContextItemSelected(item);
		} else {
			// A long press also moves the remembered position, just as a tap does.
			mCurCheckPosition = info.position;
			switch (item.getItemId()) {
			case MENU_OPEN_FILE:
				if (file.exists())
					ApplicationUtils.openFile(getActivity(), file);
				else
					ApplicationUtils.showOkDialog(getActivity(),
							android.R.drawable.ic_dialog_alert, R.string.browser_alert_title,
							R.string.browser_cannot_find_file);
				break;
			case MENU_SHARE:
				if (file.exists())
					ApplicationUtils.shareFile(getActivity(), file.getAbsolutePath());
				else
					ApplicationUtils.showOkDialog(getActivity(),
							android.R.drawable.ic_dialog_alert, R.string.browser_alert_title,
							R.string.browser_cannot_find_file);
				break;
			case MENU_DELETE_FILE:
				// Deletion asks for confirmation first; a file that is already gone falls through
				// with no message.
				if (file.exists())
					ApplicationUtils.showYesNoDialog(getActivity(),
							android.R.drawable.ic_dialog_alert,
							R.string.browser_DownloadListActivity_MenuDeleteFile,
							R.string.browser_Commons_NoUndoMessage, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Checks again because the file may have been removed while
									// the dialog was open. The entry leaves the list before the
									// file is deleted.
									if (file.exists()) {
										synchronized (DownloadedListFragment.this) {
											downloadedFiles.remove(file);
										}

										file.delete();
										mAdapter.notifyDataSetChanged();
									}
								}
							});
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
	}

	/**
	 * Deletes every listed regular file, then rescans so the list matches what is left in the
	 * folder.
	 */
	private synchronized void deleteAllFiles() {
		for (File file : downloadedFiles) {
			if (file.isFile() && file.exists()) {
				file.delete();
			}
		}
		initDownloadedFiles();
	}

	/**
	 * Replaces the adapter each time, and the new adapter wraps the same downloadedFiles list.
	 */
	private synchronized void fillData() {
		// Reset the list of completed download items.
		mAdapter = new FileManagerListAdapter(getActivity(), downloadedFiles);
		setListAdapter(mAdapter);
	}

	/**
	 * Tests by absolute path without regard to case; unlike the other methods that read the list,
	 * it takes no lock.
	 */
	public boolean hasDownloadItem(File f) {
		boolean found = false;
		for (File item : downloadedFiles) {
			if (item.getAbsolutePath().equalsIgnoreCase(f.getAbsolutePath())) {
				return true;
			}
		}
		return found;
	}

}
