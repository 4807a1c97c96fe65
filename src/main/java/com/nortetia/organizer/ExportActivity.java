/*
 * Lets the user browse folders beneath external storage and pick one as an export target,
 * returning its absolute path to the caller. All browsing state is the parentPath string: it
 * starts at the storage root, grid taps append a child name and back presses trim the last segment
 * until the root is reached. After each change refresh rebuilds folderNameList, which the inner
 * adapter reads directly when the grid asks for counts and views.
 */
package com.nortetia.organizer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportActivity extends SherlockFragmentActivity {

	private TextView parentPathView;
	
	private GridView gridView;
	
	private TextView emptyView;
	
	/**
	 * Absolute path of the folder being shown; it is the storage root or the root plus "/"-joined
	 * child names, which onBackPressed relies on when trimming.
	 */
	private String parentPath;
	
	/**
	 * Replaced on every refresh; the adapter reads this field rather than holding its own copy, so
	 * notifyDataSetChanged must follow each replacement.
	 */
	private ArrayList<String> folderNameList;
	
	private BaseAdapter adapter;
	
	public static final String FOLDER_NAME = "folder";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.organizer_export);
		
		parentPathView = (TextView) findViewById(R.id.organizer_export_activity_textview);
		gridView = (GridView) findViewById(R.id.organizer_export_activity_gridview);
		emptyView = (TextView) findViewById(R.id.organizer_export_activity_emptyview);
		adapter = new ExportGridAdapter(this);
		gridView.setAdapter(adapter);
		
		parentPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		
		refresh();
		installItemClickListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.organizer_export, menu);
		return true;
	}
	
	/**
	 * Reloads the child folder names for parentPath and redraws the grid; the empty view is
	 * attached only when the new listing has no entries.
	 */
	private void refresh() {
		parentPathView.setText(parentPath);
		//get all sub folders
		folderNameList = getFolderNameList(parentPath);
		adapter.notifyDataSetChanged();
		if (adapter.isEmpty()) {
			gridView.setEmptyView(emptyView);
		}
	}

	private ArrayList<String> getFolderNameList(String parentFolderPath) {
		ArrayList<String> list = new ArrayList<String>();
		File parentFolder = new File(parentFolderPath);
		// A missing or unreadable folder yields an empty list, so the grid shows its empty view.
		if (parentFolder.exists() && parentFolder.canRead()) {
			//read all sub folders
			File[] subList = parentFolder.listFiles();
			// Plain files are skipped and only directory names reach the grid; the later sort
			// ignores case, so "alpha" comes before "Beta".
			for (File sub : subList) {
				if (sub.isDirectory()) {
					list.add(sub.getName());
				}
			}
		}
		//sort the list
		Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
		return list;
	}
	
	
	private void installItemClickListener() {
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//go to the child folder
				TextView tv = (TextView) view.findViewById(R.id.export_item_folder_name);
				String folderName = tv.getText().toString();
				// Descends one level by appending the tapped cell's text, e.g.
				// "/storage/emulated/0" becomes "/storage/emulated/0/Music".
				parentPath += "/" + folderName;
				refresh();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		if (parentPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
			super.onBackPressed();
		} else {
			// Cuts at the last slash, so "/root/Music/Live" becomes "/root/Music"; this works
			// because parentPath only grows by "/" plus one name.
			int index = parentPath.lastIndexOf("/");
			parentPath = parentPath.substring(0, index);
			refresh();
		}
	}
	
	public void onExport(MenuItem item) {
		//return the result
		Intent intent = new Intent();
		// The result carries the folder currently shown, not a tapped cell, so the user must
		// descend into the target before exporting.
		intent.putExtra(FOLDER_NAME, parentPath);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void onCreateFolder(MenuItem item) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.organizer_export_create_folder, null);
		AlertDialog.Builder builder = new AlertDialogBuilder(this);
		builder.setTitle(R.string.menu_create_folder);
		builder.setView(layout);
		final EditText editText = (EditText) layout.findViewById(R.id.export_create_folder_edittext);
		final TextView errorText = (TextView) layout.findViewById(R.id.export_create_folder_error_msg);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String floderName = editText.getText().toString();
				
				File folder = new File(parentPath + "/" + floderName);
				// mkdirs returns false when creation fails and also when the folder already
				// exists, so both cases show the same error dialog.
				boolean result = folder.mkdirs();
				
				if (result) {
					refresh();
				} else {
					AlertDialog.Builder b = new AlertDialogBuilder(ExportActivity.this);
					b.setIcon(android.R.drawable.ic_dialog_alert);
					b.setTitle(R.string.organizer_error);
					b.setMessage(R.string.export_create_folder_error);
					b.setPositiveButton(R.string.ok, null);
					b.show();
				}
				
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
		
		// The positive button exists only after show(), so it is fetched here and kept disabled
		// until the watcher sees a valid name.
		final Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okBtn.setEnabled(false);
		
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty or whitespace-only input keeps OK disabled without showing the error text.
				if (s.toString().trim().length() == 0) {
					okBtn.setEnabled(false);
				} else {
					// Any of the characters * \ " : / ? | < > makes the name invalid; for "a/b" OK
					// stays disabled and the error text appears.
					final String patternStr = "[*\\\\\":/?|<>]";
					Pattern pattern = Pattern.compile(patternStr);
					Matcher matcher = pattern.matcher(s);
					if (matcher.find() == true) {
						//contains invalid char
						okBtn.setEnabled(false);
						errorText.setVisibility(View.VISIBLE);
					} else {
						okBtn.setEnabled(true);
						errorText.setVisibility(View.INVISIBLE);
					}
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Re-checks blank input after each edit so clearing the field leaves OK disabled.
				if (s.toString().trim().length() == 0) {
					okBtn.setEnabled(false);
				}
			}
		});
		
	}
	
	public void onCancelExport(MenuItem item) {
		finish();
	}
	
	/**
	 * Each cell shows one name from the outer folderNameList; the click listener reads that text
	 * back to build the next path.
	 */
	private class ExportGridAdapter extends BaseAdapter {

		private Context context;
		
		public ExportGridAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return folderNameList == null ? 0 : folderNameList.size();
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
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// A new cell is inflated on every call; the recycled view passed in is ignored.
			view = inflater.inflate(R.layout.organizer_export_item, null);
			TextView textView = (TextView) view.findViewById(R.id.export_item_folder_name);
			textView.setText(folderNameList.get(position));
			return view;
		}
		
	}
}
