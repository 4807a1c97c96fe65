/*
 * Lists the document collections (buckets) of a DocumentActivity and tracks which one is current.
 * The activity calls loadData to fill the list from its collection or user-category list. On
 * clients outside local mode a trailing "Modified Files" entry is appended, and the current bucket
 * is then kept, reset to the first entry or cleared. A tap makes a row current and notifies the
 * activity. A long press opens a context dialog whose items depend on role and sync mode, and the
 * chosen index runs copy, send, export or delete on the bucket's document paths.
 */
package com.nortetia.organizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.io.FileExtraInfo;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocCollectionFragment extends SherlockFragment {

	private static String TAG = "DocCollectionFragment";

	private DocumentActivity activity;
	private DatabaseHelper dbHelper;
	private DocCollectionAdapter adapter;
	private ListView listView;
	private String bucketName;
	private ArrayList<String> bucketList = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (DocumentActivity) getActivity();
		// Clients outside local mode read from the phone cache database; servers and local mode
		// use the local database.
		if (SyncManager.i().getMode() != SyncManager.MODE.LOCAL_MODE && !GeneralUtil.isServer(activity)) {
			dbHelper = DatabaseHelper.getPhoneCacheDatabase(activity);
		} else {
			dbHelper = DatabaseHelper.getLocalDatabase(activity);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.organizer_doc_collection_fragment, null);
		listView = (ListView) view.findViewById(R.id.doc_collection_listview);
		installItemClickListener(listView);
		installItemLongClickListener(listView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restores the bucket saved by onSaveInstanceState so the selection survives recreation.
		if (savedInstanceState != null) {
			bucketName = savedInstanceState.getString("document_bucket_name");
		}
		// The adapter is created here, so loadData, which calls adapter.changeSource, can only run
		// after this method.
		adapter = new DocCollectionAdapter(activity, bucketList);
		listView.setAdapter(adapter);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("document_bucket_name", bucketName);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only servers set the title here, using either the fixed documents title or the user
		// category name.
		if (GeneralUtil.isServer(activity)) {
			if (activity.isUserCategory() == false) {
				activity.setActivityTitleName(getString(R.string.title_documents_activity));
			} else {
				activity.setActivityTitleName(activity.getUserCategoryName());
			}
		}
		activity.supportInvalidateOptionsMenu();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public void loadData() {
		if (activity.isUserCategory() == false) {
			// The add below appends to the list object returned here.
			bucketList = activity.getDocCollectionList();
		} else {
			bucketList =  activity.getUserCollectionList();
		}		
		if (GeneralUtil.isClient(activity) && SyncManager.i().getMode() != SyncManager.MODE.LOCAL_MODE) {
			// This entry is always last, and the long-press handler uses that position to give it
			// no context menu.
			bucketList.add("Modified Files");
		}
		adapter.changeSource(bucketList);
		if (GeneralUtil.isClient(activity)) {
			// Clients always highlight a row when one exists. With [A, B, Modified Files] and
			// bucketName C, index is -1, so A becomes current and row 0 is highlighted; with
			// bucketName B, row 1 is highlighted.
			int index = bucketList.indexOf(bucketName);
			if (index == -1) {
				if (bucketList.size() > 0) {
					bucketName = bucketList.get(0);
					adapter.setSelectItem(0);
				} else {
					bucketName = null;
				}
			} else {
				index = bucketList.indexOf(bucketName);
				adapter.setSelectItem(index);
			}
		} else {
			// Servers highlight nothing; a bucket that is no longer listed is cleared.
			if (bucketList.indexOf(bucketName) == -1) {
				bucketName = null;
			}
		}
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	private void installItemClickListener(AbsListView listView) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Clears the activity's current selection and refreshes its menu before switching
				// buckets.
				activity.onDeselectAll(null);
				activity.supportInvalidateOptionsMenu();
				bucketName = bucketList.get(position);
				activity.onBucketSelected(bucketName);
				// notifyDataSetChanged redraws the rows so the old highlight disappears and the
				// new one shows.
				adapter.setSelectItem(position);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void installItemLongClickListener(final AbsListView absListView) {
		absListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					final int position, long id) {
				// A long press also makes this bucket current, even if the dialog is then
				// cancelled.
				bucketName = bucketList.get(position);
				AlertDialog.Builder builder = new AlertDialogBuilder(activity);
				// The dialog title is the last path segment of the bucket name.
				builder.setTitle(new File(bucketName).getName());
				if (GeneralUtil.isServer(activity)) {
					builder.setItems(R.array.document_collection_context_menu_items_server, new ItemLongClickListener(bucketName));
				} else {
					if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE) {
						builder.setItems(R.array.document_collection_context_menu_items_client_local, new ItemLongClickListener(bucketName));
					} else {
						// The "Modified Files" entry is always the last one and has no context menu
						int last = bucketList.size() - 1;
						if (position == last) {
							// Returning false leaves the long press unhandled, so no dialog opens
							// for this row.
							return false;
						} else {
							int itemsId;
							// ItemLongClickListener reads the choice only by index, so the order
							// of each array must match its switch.
							if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE) {
								itemsId = R.array.document_collection_context_menu_items_client_remote;
							} else {
								itemsId = R.array.document_collection_context_menu_items_client_remote_cache;
							}
							builder.setItems(itemsId, new ItemLongClickListener(bucketName));
						}
					}
				}
				// The dialog is kept in the activity's contextDialog field before it is shown.
				activity.contextDialog = builder.create();
				activity.contextDialog.show();
				return true;
			}
		});
	}

	//Client Remote mode, copy files from server to client
	private void copyFromRemoteDevice(String buckeName) {
		Log.i(TAG, "Copy document collection files from server");
		// Outside synced mode nothing is copied, and the activity shows its cache-mode dialog
		// instead.
		if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE) {
			activity.triggerCacheModeDialog(true);
		} else {
			List<String> list = dbHelper.getDocuments(bucketName, activity.getUserCategoryName(), "path");
			// An empty collection copies nothing.
			if (list.size() == 0) return;
			activity.copyFileFromServer(list, false, true);
		}
	}

	//Server mode, send collection files to client
	private void sendToRemoteDevice(String bucketName) {
		Log.i(TAG, "Send document collection files to client");
		List<String> list = dbHelper.getDocuments(bucketName, activity.getUserCategoryName(), "path");
		if (list.size() == 0) return;
		// Outside synced mode the path list is stored as the activity's pending operation and the
		// require-sync dialog is shown; otherwise the files are sent at once.
		if (SyncManager.i().getMode() != SyncManager.MODE.SYNCED_MODE) {
			activity.pendingOperation = new BaseOrganizerActivity.PendingOperation();
			activity.pendingOperation.operation = 2;
			activity.pendingOperation.list = list;
			activity.triggerRequireSyncDialog(true);
		} else {
			activity.sendFileToClient(list, false, true, FileExtraInfo.FILE_TYPE_DOC);
		}	
	}

	private void exportCollection(String bucketName) {
		List<String> filePathList = dbHelper.getDocuments(bucketName, activity.getUserCategoryName(), "path");
		activity.exportFiles(filePathList);
	}

	private void deleteCollection(String bucketName) {
		List<String> filePathList = dbHelper.getDocuments(bucketName, activity.getUserCategoryName(), "path");
		// Copies the paths into a new list before handing them to the activity's delete.
		List<String> deleteList = new ArrayList<String>();
		for (String photo : filePathList) {
			deleteList.add(photo);
		}
		activity.delete(deleteList);
		// Clears the current bucket; on clients the next loadData falls back to the first listed
		// entry.
		setBucketName(null);
	}

	private class DocCollectionAdapter extends BaseAdapter {

		private Context context;
		private ArrayList<String> bucketList;
		/**
		 * -1 means no row is highlighted; only clients read this value.
		 */
		private int selectedItem = -1;

		public DocCollectionAdapter(Context context, ArrayList<String> dataList) {
			this.context = context;
			this.bucketList = dataList;
		}

		public void changeSource(ArrayList<String> list) {
			bucketList = list;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// A null list shows as zero rows.
			return (bucketList == null) ? 0 : bucketList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(context);
				convertView = mInflater.inflate(R.layout.organizer_doc_collection_cell, null);
				holder = new ViewHolder();
				holder.bucket = (TextView) convertView.findViewById(R.id.file_group_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows show only the last path segment, so /sdcard/Docs/Work is shown as Work.
			holder.bucket.setText(new File(bucketList.get(position)).getName());
			if (GeneralUtil.isClient(context)) {
				if(position == selectedItem) {
					// Both branches set the background so a recycled view does not keep an old
					// highlight.
					holder.bucket.setBackgroundColor(getResources().getColor(R.color.abs__holo_blue_light));
				} else {
					holder.bucket.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			return convertView;
		}

		public void setSelectItem(int index) {
			selectedItem = index;
		}
	}

	private class ViewHolder {
		TextView bucket;
	}

	private class ItemLongClickListener implements DialogInterface.OnClickListener {

		/**
		 * Holds the bucket that was long-pressed, so the action uses that bucket even if the
		 * fragment's own field changes later.
		 */
		String bucketName;

		private ItemLongClickListener(String bucketName) {
			this.bucketName = bucketName;
		}

		public void onClick(DialogInterface dialog, int position) {
			// Local clients offer only delete (0), remote clients offer copy (0), export (1) and
			// delete (2), and servers offer send (0) and delete (1).
			if (GeneralUtil.isClient(activity)) {
				if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE) {
					switch (position) {
					case 0:
						deleteCollection(bucketName);
						break;
					default:
						break;
					}
				} else {
					switch (position) {
					case 0:
						copyFromRemoteDevice(bucketName);
						break;
					case 1:
						exportCollection(bucketName);
						break;
					case 2:
						deleteCollection(bucketName);
						break;
					default:
						break;
					}
				}

			} else {
				switch (position) {
				case 0:
					sendToRemoteDevice(bucketName);
					break;
				case 1:
					deleteCollection(bucketName);
				// Case 1 falls through into default, which only breaks.
				default:
					break;
				}
			}
		}
	}
}
