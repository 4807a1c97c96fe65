/*
 * Shows the stored bookmarks by title, in a grid on client devices and in a list otherwise. Titles
 * and paths come from two separate queries with the same filter and order, so index i of one array
 * matches index i of the other. The adapter shows only the titles. A tap queries the paths again
 * and opens the one at the tapped position. loadData refreshes both arrays after the base class
 * has done its own reload.
 */
package com.nortetia.organizer;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.R;

public class BookmarksActivity extends BaseOrganizerActivity {
	private BookmarksAdapter adapter;
	private GridView gridView;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organizer_bookmarks);
		setActivityTitleName(getString(R.string.title_bookmarks_activity));
		contentType = "bookmark";
		setUserCategoryName(null);
		// These reads fill the adapter before any view exists; loadData below reads both columns
		// again right away.
		String[] title = getBookmarkList("title");
		String[] url = getBookmarkList("path");
		adapter = new BookmarksAdapter(this, title, url);
		// Only the view found for the current role gets the adapter and the click listener.
		if (GeneralUtil.isClient(this)) {
			gridView = (GridView) findViewById(R.id.bookmarks_gridview);
			gridView.setAdapter(adapter);
			installItemClickListener(this, gridView);
		} else {
			listView = (ListView) findViewById(R.id.bookmarks_listview);
			listView.setAdapter(adapter);
			installItemClickListener(this, listView);
		}
		loadData(LoadDataReason.INIT);
	}

	@Override
	protected void loadData(LoadDataReason reason) {
		super.loadData(reason);
		// Once the isDestroyed flag is set, the query and the adapter update are skipped.
		if (!isDestroyed) {
			String title[] = getBookmarkList("title");
			String path[] = getBookmarkList("path");
			adapter.changeSource(title, path);
		}
	}

	// Reads one column of all bookmarks, sorted by title; null when there are none
	private String[] getBookmarkList(String columnKey) {
		String[] ret = null;
		// Stores the opened database in the db field inherited from the base class before querying
		// it.
		db = dbHelper.getWritableDatabase();
		// Titles are sorted ascending by the device locale, and this shared order keeps the title
		// and path arrays aligned.
		String orderClause = "title COLLATE LOCALIZED ASC";
		String[] selectionArgs = { "bookmark" };
		String table = "file_table";
		Cursor cursor = db.query(table, null,
				"type=?", selectionArgs, null, null,
				orderClause);
		// moveToFirst is false on an empty result, so ret stays null; the adapter treats null
		// titles as zero rows.
		if (cursor.moveToFirst()) {
			int count = cursor.getCount();
			ret = new String[count];
			for (int i = 0; i < count; i++) {
				// getColumnIndexOrThrow throws IllegalArgumentException if columnKey is not a
				// column of file_table.
				int columnIndex = cursor.getColumnIndexOrThrow(columnKey);
				String value = cursor.getString(columnIndex);
				ret[i] = value;
				cursor.moveToNext();
			}
		}
		cursor.close();
		return ret;
	}

	private void installItemClickListener(final Context context, AbsListView listView) {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Queries the paths again instead of using the adapter's urls. Position indexes
				// the current sorted order, so tapping the third row opens paths[2].
				String path = getBookmarkList("path")[position];
				openSingleFile(path, false);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		createOptionsMenuForContent(menu);
		return super.onCreateOptionsMenu(menu);
	}

	private class BookmarksAdapter extends BaseAdapter {
		private Context context;
		private String[] titles;
		private String[] urls;

		public BookmarksAdapter(Context context, String[] t, String[] u) {
			this.context = context;
			this.titles = t;
			this.urls = u;
		}

		/**
		 * Swaps both arrays and tells the attached view to rebuild its rows.
		 */
		public void changeSource(String[] t, String[] u) {
			this.titles = t;
			this.urls = u;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			if (titles == null) return 0;
			return titles.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a bookmark, since rows are looked up by index.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is offered, and caches its widgets in the
			// tag so recycled rows skip findViewById.
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater.from(context);
				convertView = mInflater.inflate(R.layout.organizer_bookmarks_item, null);
				holder = new ViewHolder();
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.bookmark_checkbox);
				holder.title = (TextView) convertView.findViewById(R.id.bookmark_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Only the title is bound; the checkbox stays as inflated.
			holder.title.setText(titles[position]);
			return convertView;
		}
	}

	private class ViewHolder {
		CheckBox checkBox;
		TextView title;
	}
}
