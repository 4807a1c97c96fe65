/*
 * Two Robolectric tests drive the organizer's home and the suite launcher through their own
 * widgets and dialogs, then check both what the grids show and what the database holds. The first
 * stores one user category and opens the home. It then adds, renames and deletes categories
 * through the home's dialogs, and after each step it compares the grid with rows of
 * collection_table. The second opens the organizer from the launcher grid, then marks storage
 * unmounted and broadcasts it. It checks that the home starts the launcher with an intent that
 * brings up the storage notice. The two private helpers follow the same order: take the latest
 * dialog, act on it, then call idle before anything is read.
 */
package com.nortetia.organizer;

import static com.nortetia.organizer.OrganizerDevice.dialog;
import static com.nortetia.organizer.OrganizerDevice.idle;
import static com.nortetia.organizer.OrganizerDevice.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;

import com.nortetia.screensharesuite.R;
import com.nortetia.screensharesuite.SuiteActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 1 and 11 of the organizer: its home with the user's categories; storage unmounted. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class OrganizerHomeTest
{
	@Test
	public void homeListsTheBuiltInAndTheUsersCategoriesAndAddsRenamesAndDeletesOne() throws Exception
	{
		OrganizerDevice device = new OrganizerDevice();
		device.refresh();
		// The user's category goes into the database before the home opens, so the first grid
		// already shows it after the four built-in ones, at position 4.
		device.db().addNewCategory("Books", "epub mobi", 1);
		OrganizerHomeActivity home = device.open(OrganizerHomeActivity.class, new Intent());
		GridView grid = (GridView) home.findViewById(R.id.organizer_activity_gridview);
		// Built-in categories come first in this fixed order, then user categories, so the added
		// one lands at position 5 below.
		assertEquals(Arrays.asList("Photos", "Music", "Videos", "Documents", "Books"), items(grid));

		// add: OK stays off until both the name and the extensions are given
		home.onAddCategory(null);
		// The dialog that onAddCategory opened is the latest one, and it holds both edit fields.
		AlertDialog add = dialog();
		((EditText) add.findViewById(R.id.category_name_edit)).setText("Ebooks");
		// Only the name is filled here, so OK must still be disabled; the extensions set next
		// enable it before the click.
		assertFalse(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) add.findViewById(R.id.extension_edit)).setText("pdf djvu");
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each click is followed by idle before the grid or the rows are read.
		idle();
		assertEquals(Arrays.asList("Photos", "Music", "Videos", "Documents", "Books", "Ebooks"), items(grid));
		// One row per user category in _id order, extensions kept as typed and space-separated;
		// built-in categories have no row here.
		assertEquals(Arrays.asList("Books epub mobi", "Ebooks pdf djvu"),
				device.rows("SELECT category_name, extensions FROM collection_table ORDER BY _id"));

		// rename, first to an empty name, which is refused
		longClick(grid, 5, 0);
		// A name of two spaces counts as empty: the error dialog shows and position 5 keeps
		// "Ebooks".
		rename("  ");
		assertEquals(home.getString(R.string.add_cagegory_edit_error), shadowOf(dialog()).getMessage());
		assertEquals("Ebooks", items(grid).get(5));
		// A second long press on the same item is needed, since the refused rename closed the
		// first one; menu item 0 is rename and item 1 is delete.
		longClick(grid, 5, 0);
		rename("Papers");
		assertEquals(Arrays.asList("Photos", "Music", "Videos", "Documents", "Books", "Papers"), items(grid));
		assertEquals(Arrays.asList("Books", "Papers"), device.rows("SELECT category_name FROM collection_table ORDER BY _id"));

		// delete
		longClick(grid, 4, 1);
		// Confirms the delete of "Books", which was chosen at position 4 with menu item 1.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Removing "Books" moves "Papers" up to position 4, and only its row is left in
		// collection_table.
		assertEquals(Arrays.asList("Photos", "Music", "Videos", "Documents", "Papers"), items(grid));
		assertEquals(Arrays.asList("Papers"), device.rows("SELECT category_name FROM collection_table"));
	}

	@Test
	public void unmountedStorageTakesTheOrganizerBackToTheLauncherWithItsNotice() throws Exception
	{
		OrganizerDevice device = new OrganizerDevice();
		device.refresh();
		// Built like the system's launcher start, bound to the app's package through device.app.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<SuiteActivity> launcher = Robolectric.buildActivity(SuiteActivity.class,
				launch.setClassName(device.app, SuiteActivity.class.getName())).setup();
		// The storage permission is granted after setup but before the grid click that opens the
		// organizer.
		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		GridView grid = (GridView) launcher.get().findViewById(R.id.suite_activity_gridview);
		// Position 1 of the launcher grid is the organizer, as the next line confirms.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		OrganizerHomeActivity home = device.next(launcher.get(), OrganizerHomeActivity.class);

		// The state is set before the broadcast, so code that reads Environment while handling it
		// sees unmounted storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		device.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(device.storage)));
		idle();
		Intent back = shadowOf(home).getNextStartedActivity();
		assertEquals(SuiteActivity.class.getName(), back.getComponent().getClassName());
		// The flags must equal exactly CLEAR_TOP with SINGLE_TOP; any other flag fails.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
		// the launcher below the organizer gets the intent (CLEAR_TOP, SINGLE_TOP)
		launcher.newIntent(back);
		// The notice text from R.string.storage_unmount shows as the latest alert dialog on the
		// launcher.
		assertEquals(home.getString(R.string.storage_unmount), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	private static void rename(String name)
	{
		AlertDialog edit = dialog();
		// The edit field is found by its type under the decor view, not by an id.
		OrganizerDevice.find(edit.getWindow().getDecorView(), EditText.class).setText(name);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void longClick(GridView grid, int position, int menuItem)
	{
		// Calls the listener directly with a freshly made view for that position, with the id
		// equal to the position.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(position, null, grid), position, position);
		// Chooses the menu item in the dialog that the long press showed, then lets the queued
		// work run.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(menuItem);
		idle();
	}
}
