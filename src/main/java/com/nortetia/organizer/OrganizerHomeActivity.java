/*
 * Shows the organizer's home grid: fixed built-in category tiles followed by one tile per user
 * category from dbHelper, held in two parallel lists (drawables and names) that BasicGridAdapter
 * displays. A tap opens the matching screen by grid position. In local mode, a long press on a
 * user tile offers edit or delete. Add, edit and delete each change the in-memory lists first so
 * the grid updates at once. They then write to dbHelper with the data version raised by one, and
 * push the database when this device is the server in synced mode. Lifecycle and back handling
 * consult SyncManager's mode to choose between refreshing, returning to local mode, or finishing.
 */
package com.nortetia.organizer;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nortetia.organizer.io.FileExtraInfo;
import com.nortetia.organizer.music.MusicTabActivity;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;
import com.nortetia.screensharesuite.adapter.BasicGridAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@TargetApi(23)
public class OrganizerHomeActivity extends BaseOrganizerActivity {

    private static final String TAG = "OrganizerHomeActivity";
    
    private GridView gridView;
    private BasicGridAdapter adapter;
    /**
     * Set from the remote-calling intent flag in onCreate; it suppresses the automatic refresh in
     * the next onResume only, which then clears it.
     */
    protected boolean avoidRefreshWhenStart = false;
    
    /**
     * Parallel to nameList: index i of both lists describes the same grid tile, and every user
     * category shares one drawable.
     */
    private ArrayList<Integer> imageList;
    private ArrayList<String> nameList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.organizer);

        // Both lists must exist before the adapter is built, because the adapter is created from
        // them.
        setImageList();
        setNameList();
        gridView = (GridView) findViewById(R.id.organizer_activity_gridview);
        adapter = new BasicGridAdapter(this, imageList, nameList);
        gridView.setAdapter(adapter);

        installItemClickListener(this);
        if (SyncManager.i().getMode() == SyncManager.MODE.LOCAL_MODE) {
            installItemLongClickListener(this);    // do not support item long click on sync mode    
        }
        setUserCategoryName(null);

        // Check if called remotely. Avoid refresh when activity restart.
        boolean remoteCalling = getIntent().getBooleanExtra("FLAG_REMOTE_CALLING", false);
        // The single = is an assignment: the intent flag is stored for onResume and tested in the
        // same step.
        if (avoidRefreshWhenStart = remoteCalling) {    // will remote calling, avoid refresh when activity restart.
            // Defaults to 0 when the caller sent no id; the id is echoed back so the remote side
            // can match the ready message.
            long remoteCallingId = getIntent().getLongExtra("FLAG_REMOTE_CALLING_ID", 0);
            SyncManager.i().sendOrganizerReady(remoteCallingId, true);
        }
        
        if (this instanceof OrganizerHomeActivity) {
            popupSyncButtonHintDialog();
        }
        
        // Shows the phone sync hint at most once per calendar day, and only while the
        // "sync_hint_msg_phone" preference is still true. When the stored MM/dd/yyyy string
        // differs from today's, today is recorded and the layout is made visible; on a second
        // launch the same day the strings match and it stays hidden.
        if (GeneralUtil.isServer(this)) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.sync_hint_msg_phone_layout);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OrganizerHomeActivity.this);
            if (prefs.getBoolean("sync_hint_msg_phone", true)) {
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                String curDate = formatter.format(new Date());
                String preDate = prefs.getString("sync_hint_msg_phone_date", "");
                if (!preDate.equals(curDate)) {
                    // commit() writes synchronously, so today's date is stored before the hint
                    // appears.
                    prefs.edit().putString("sync_hint_msg_phone_date", curDate).commit();
                    layout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes on resume only when no refresh is running, the IS_REFRESHED preference is
        // false, this start was not a remote call, and the instance is not the remote subclass.
        boolean isRefreshed = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("IS_REFRESHED", false);
        if (!isRefresh() && !isRefreshed && !avoidRefreshWhenStart && !(this instanceof OrganizerRemoteHomeActivity)) {
            // onResume already runs on the UI thread, so runOnUiThread executes the refresh
            // immediately rather than queueing it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {              
                    onRefresh(null);
                } 
            });
        }
        // Cleared unconditionally so only the first resume after a remote launch is skipped; later
        // resumes refresh as usual.
        avoidRefreshWhenStart = false;
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaves synced or cached mode when the home screen goes away, but not while a sync is in
        // progress.
        if (SyncManager.i().getMode() != SyncManager.MODE.LOCAL_MODE && !SyncManager.i().isSyncingNow()) {
            // home is destroyed, go back to local mode.
            SyncManager.i().gotoLocalMode(true);
        }
    }

    // back to sync suit or local organizer, depends on the MODE
    public void onBackPressed() {
        if (!(this instanceof OrganizerRemoteHomeActivity)) {
            Log.i(TAG, "onBackPressed, mode = " + SyncManager.i().getMode());
            // Synced mode asks through a dialog and cached mode goes back to the local organizer;
            // both return without finishing here. Any other mode falls through to finish().
            if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE) {
                triggerBackToSuiteDialog();    // back to sync suit
                return;
            } else if (SyncManager.i().getMode() == SyncManager.MODE.CACHE_MODE) {
                goBackToLocalOrgainzer(false);
                return;
            }
        }

        // Local, close the activity
        finish();
    }

    /**
     * Rebuilds both lists from scratch after the base load and hands them to the adapter. This is
     * skipped once the activity is destroyed so a dead adapter is never touched.
     */
    protected void loadData(LoadDataReason reason) {
        super.loadData(reason);

        if (!isDestroyed) {
            setImageList();
            setNameList();
            adapter.changeSource(imageList, nameList);
        }
    }
    
    private void popupSyncButtonHintDialog() {
    }

    /**
     * Grid order is photos, music, video, documents, then one user drawable per user category; the
     * count must match nameList for the lists to stay aligned.
     */
    private void setImageList() {
        imageList = new ArrayList<Integer>();
        imageList.add(R.drawable.organizer_cat_photos);
        imageList.add(R.drawable.organizer_cat_music);
        imageList.add(R.drawable.organizer_cat_video);
        imageList.add(R.drawable.organizer_cat_doc);
        int size = dbHelper.getUserCategoryList().size();
        for (int i = 0; i < size; i++) {
            imageList.add(R.drawable.organizer_cat_user);
        }
    }

    /**
     * Built-in names come from the resource array in its order, followed by user categories in
     * dbHelper's order. Edit and delete rely on this order when they turn a category's list index
     * into a grid position.
     */
    private void setNameList() {
        nameList = new ArrayList<String>();
        String buildinCategoryList[] = getResources().getStringArray(R.array.organizer_gridview_items_name);
        for (String categroyStr : buildinCategoryList) {
            nameList.add(categroyStr);
        }
        ArrayList<String> list = dbHelper.getUserCategoryList();
        for (String str : list) {
            nameList.add(str);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        createOptionisMenuForHome(menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Positions 0 to 3 open the fixed screens. Any higher position is a user category, opened in
     * DocumentActivity with that category's name.
     */
    private void installItemClickListener(final Context context) {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent();
                switch (position) {
                case 0:
                    intent.setClass(context, PhotoCollectionActivity.class);
                    break;

                case 1:
                    intent.setClass(context, MusicTabActivity.class);
                    break;

                case 2:
                    intent.setClass(context, VideoListActivity.class);
                    break;

                case 3:
                    intent.setClass(context, DocumentActivity.class);
                    break;

                default:
                    // The category name is read from the tapped tile's visible text, not from
                    // nameList.
                    intent.putExtra("FLAG_CATEGORY_NAME", ((TextView) v.findViewById(R.id.item_text)).getText().toString());
                    intent.setClass(context, DocumentActivity.class);
                    break;
                }
                startActivity(intent);
            }
        });
    }

    private void installItemLongClickListener(final Context context) {
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view, int position, long arg3) {
                boolean ret = false;
                // The built-in count comes from the resource array length; with four built-ins,
                // position 4 is the first user category. Returning false for built-ins leaves the
                // long press unconsumed.
                int buildinCategoryCounter = getResources().getStringArray(R.array.organizer_gridview_items_name).length;
                if (position >= buildinCategoryCounter) { // builtin categories cannot be longClicked!
                    TextView nameText = (TextView) view.findViewById(R.id.item_text);
                    final String categoryName = nameText.getText().toString();

                    AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(context);
                    dialogBuilder.setTitle(categoryName);
                    dialogBuilder.setItems(R.array.user_categroy_long_click_list, new ItemLongClickListener(categoryName));
                    // Kept in the inherited contextDialog field rather than a local variable.
                    contextDialog = dialogBuilder.create();
                    contextDialog.show();
                    ret = true;
                }
                return ret;
            }
        });
    }

    /**
     * Menu callback for adding a user category from a name and extension list. The OK button stays
     * disabled until both trimmed fields are non-empty; each field's watcher re-checks both fields
     * on every change.
     */
    public void onAddCategory(MenuItem item) {
        AlertDialogBuilder addCategoryDialog = new AlertDialogBuilder(this);
        addCategoryDialog.setTitle(R.string.add_category);
        View view = getLayoutInflater().inflate(R.layout.organizer_add_category, null);
        addCategoryDialog.setView(view);

        final EditText categoryNameEdit = (EditText) view.findViewById(R.id.category_name_edit);
        final EditText extensionEdit = (EditText) view.findViewById(R.id.extension_edit);
        addCategoryDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String categoryName = categoryNameEdit.getText().toString().trim();
                String extensionNames = extensionEdit.getText().toString().trim();

                // category name can not be duplicated!
                if (dbHelper.getUserCategoryList().contains(categoryName)) {
                    addCategoryFailed(R.string.add_cagegory_fail_msg);
                } else {
                    addCategory(categoryName, extensionNames);
                }
            }
        });
        addCategoryDialog.setNegativeButton(R.string.cancel, null);
        
        AlertDialog tmpDialog = addCategoryDialog.create();
        // AlertDialog creates its buttons only once shown, so show() must come before getButton().
        tmpDialog.show();
        //disable ok button until categoryName and extension are filled.
        final Button okBtn = tmpDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.setEnabled(false);
        categoryNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                okBtn.setEnabled(!"".equals(categoryNameEdit.getText().toString().trim())&& !"".equals(extensionEdit.getText().toString().trim()));
            }
        });
        
        extensionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                okBtn.setEnabled(!"".equals(categoryNameEdit.getText().toString().trim())&& !"".equals(extensionEdit.getText().toString().trim()));
            }
        });
    }

    /**
     * The tile is appended to both lists before the database write, so the grid shows it
     * immediately. The result r is only logged, so a failed write still leaves the tile visible
     * until the closing refresh reloads.
     */
    private void addCategory(String categoryName, String extensionNames) {
        nameList.add(categoryName);
        imageList.add(R.drawable.organizer_cat_user);
        adapter.notifyDataSetChanged();

        // The new data version is the current one plus one, e.g. version 7 is stored as 8.
        boolean r = dbHelper.addNewCategory(categoryName, extensionNames, dbHelper.getDataVersion() + 1);
        Log.i(TAG, "addCategory = " + r);
        if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE && GeneralUtil.isServer(this)) {
            SyncManager.server().sendSyncDB(FileExtraInfo.SEND_FILE_UPDATE);
        }
        
        // Invoke refresh when add a category
        onRefresh(null);
    }

    private void addCategoryFailed(int msg) {
        AlertDialogBuilder failDialog = new AlertDialogBuilder(this);
        failDialog.setTitle(R.string.organizer_error);
        failDialog.setMessage(msg);
        failDialog.setPositiveButton(R.string.ok, null);
        failDialog.show();
    }

    /**
     * The new name is limited to 20 characters on a single line.
     */
    private void editCategory(final String categoryName) {
        AlertDialogBuilder editCategoryDialog = new AlertDialogBuilder(this);
        editCategoryDialog.setTitle(getString(R.string.organizer_edit) + " " + categoryName);
        editCategoryDialog.setMessage(R.string.add_cagegory_edit_name);
        final EditText editText = new EditText(this);
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
        editText.setSingleLine();
        editCategoryDialog.setView(editText);
        editCategoryDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newCategoryName = editText.getText().toString().trim();
                List<String> nameList = dbHelper.getUserCategoryList();
                // Removing the current name first lets a rename to the same name pass the
                // duplicate check.
                nameList.remove(categoryName);
                
                // new name must be non-empty and not used by another category
                if ((newCategoryName != null) && (!newCategoryName.equals("")) && (!nameList.contains(newCategoryName))) {
                    String buildinCategoryList[] = getResources().getStringArray(R.array.organizer_gridview_items_name);
                    // Grid position is the user-list index plus the built-in count; with four
                    // built-ins, the third user category (index 2) sits at position 6. The lookup
                    // uses the old name, so it has to run before renameUserCategory.
                    OrganizerHomeActivity.this.nameList.set(dbHelper.getUserCategoryList().indexOf(categoryName) + buildinCategoryList.length, newCategoryName);
                    adapter.notifyDataSetChanged();
                    
                    dbHelper.renameUserCategory(newCategoryName, categoryName, dbHelper.getDataVersion() + 1);
                    if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE && GeneralUtil.isServer(OrganizerHomeActivity.this)) {
                        SyncManager.server().sendSyncDB(FileExtraInfo.SEND_FILE_UPDATE);
                    }
                } else {
                    AlertDialogBuilder builder = new AlertDialogBuilder(OrganizerHomeActivity.this);
                    builder.setTitle(R.string.organizer_error);
                    // A non-empty name reaching here was a duplicate; otherwise the name was
                    // blank.
                    if ((newCategoryName != null) && !newCategoryName.equals("")) {
                        builder.setMessage(R.string.add_cagegory_fail_msg);
                    } else {
                        builder.setMessage(R.string.add_cagegory_edit_error);
                    }
                    builder.setPositiveButton(R.string.yes, null);
                    builder.show();
                }
            }
        });
        editCategoryDialog.setNegativeButton(R.string.cancel, null);
        editCategoryDialog.show();
    }

    /**
     * Asks for confirmation, then removes the category from the grid and the database and syncs as
     * add does.
     */
    private void deleteCategory(final String categoryName) {
        AlertDialogBuilder deleteDialog = new AlertDialogBuilder(this);
        deleteDialog.setTitle(categoryName);
        deleteDialog.setMessage(R.string.delete_category_message);
        deleteDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.w(TAG, "delete category!");
                String buildinCategoryList[] = getResources().getStringArray(R.array.organizer_gridview_items_name);
                // Position is computed from the old name, so this must precede
                // removeUserCategoryByName.
                OrganizerHomeActivity.this.nameList.remove(dbHelper.getUserCategoryList().indexOf(categoryName) + buildinCategoryList.length);
                // The Integer cast selects remove(Object), dropping the first matching drawable
                // instead of treating the id as an index. Since all user tiles share this
                // drawable, removing any one keeps both lists the same length.
                OrganizerHomeActivity.this.imageList.remove((Integer) R.drawable.organizer_cat_user);
                adapter.notifyDataSetChanged();
                
                dbHelper.removeUserCategoryByName(categoryName, dbHelper.getDataVersion() + 1);
                if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE && GeneralUtil.isServer(OrganizerHomeActivity.this)) {
                    SyncManager.server().sendSyncDB(FileExtraInfo.SEND_FILE_UPDATE);
                }
            }
        });
        deleteDialog.setNegativeButton(R.string.cancel, null);
        deleteDialog.show();
    }

    /**
     * Maps the long-press menu's item index to an action: 0 edits, 1 deletes, any other index does
     * nothing.
     */
    private class ItemLongClickListener implements DialogInterface.OnClickListener {

        String categoryName;

        private ItemLongClickListener(String categoryName) {
            this.categoryName = categoryName;
        }

        @Override
        public void onClick(DialogInterface dialog, int position) {
            switch (position) {
            case 0: // edit category
                editCategory(categoryName);
                break;

            case 1: // delete category
                deleteCategory(categoryName);
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the options menu but is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openOptionsMenu();
            Log.i("OrganizerHomeActivity", "show menu.");
        }
        return super.onKeyDown(keyCode, event);
    }

    //hide the relativeLayout when clicked
    public void onClickRelativeLayout(View view) {
        // The view passed in must be a RelativeLayout, or the cast fails.
        RelativeLayout layout = (RelativeLayout) view;
        layout.setVisibility(View.GONE);
    }

    //consume the linearLayout click event
    public void onClickLinearLayout(View view) {
    }

    public void onClickCheckBox(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(OrganizerHomeActivity.this);
        // A checked box means the hint should not be shown again, so the preference stores the
        // negation.
        prefs.edit().putBoolean("sync_hint_msg_phone", !((CheckBox) view).isChecked()).commit();
    }

}
