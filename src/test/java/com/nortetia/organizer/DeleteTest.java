/*
 * Deletes on a fresh phone, confirming each dialog: a photo selected in its grid, then an album
 * and an artist from their long-press menus. After each step it checks that the files leave
 * storage and their rows leave the index. It also checks that delete_action_table records one row
 * for each removed row, grouped by table. The counts accumulate, so each later assertion includes
 * the earlier deletions.
 */
package com.nortetia.organizer;

import static com.nortetia.organizer.OrganizerDevice.dialog;
import static com.nortetia.organizer.OrganizerDevice.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.GridView;

import com.nortetia.organizer.music.MusicTabActivity;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Job 8 of the organizer: files and groups deleted on this device. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeleteTest
{
	/**
	 * Counts the recorded delete actions per table name, one string per table such as "file_table
	 * 3".
	 */
	private static final String DELETED = "SELECT action_table_name, count(*) FROM delete_action_table GROUP BY action_table_name ORDER BY 1";

	@Test
	public void selectedFilesAndAnAlbumAndAnArtistAreDeletedWithTheirRowsAndDeleteActions() throws Exception
	{
		OrganizerDevice device = new OrganizerDevice();
		File a = device.image("Pictures/Trip/a.jpg", 16, 16, 1600000000000L);
		File b = device.image("Pictures/Trip/b.jpg", 16, 16, 1500000000000L);
		File morning = device.song("Music/Early/01.mp3", "Morning", "The Band", "Early", 1);
		File noon = device.song("Music/Early/02.mp3", "Noon", "The Band", "Early", 2);
		File evening = device.song("Music/Late/01.mp3", "Evening", "Other Band", "Late", 1);
		RefreshTest.playlist(device.app, "Road", morning);
		// With a category for .jpg files, the refresh puts both pictures in
		// collection_entry_table, as the following assertion shows.
		device.db().addNewCategory("Shots", "jpg", 1);
		device.refresh();
		assertEquals(Arrays.asList("a.jpg", "b.jpg"), device.rows("SELECT f.title || '.jpg' FROM collection_entry_table e JOIN file_table f ON f._id = e.file_id ORDER BY 1"));

		// a photo selected in its grid (long press), then Delete in the selection menu
		PhotoGridActivity grid = device.open(PhotoGridActivity.class, new Intent().putExtra("bucket", a.getParent()));
		GridView cells = (GridView) grid.findViewById(R.id.photo_activity_gridview);
		// Cell 0 is a.jpg, the newer picture, because the grid lists newest first; the long press
		// selects it for onDelete.
		cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getAdapter().getView(0, null, cells), 0, 0);
		grid.onDelete(null);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(a.exists());
		assertTrue(b.exists());
		assertEquals(1, cells.getAdapter().getCount());
		assertEquals(Arrays.asList("b"), device.rows("SELECT title FROM file_table WHERE type = 'image'"));
		assertEquals(Arrays.asList("b"), device.rows("SELECT f.title FROM collection_entry_table e JOIN file_table f ON f._id = e.file_id"));
		assertEquals(Arrays.asList("1"), device.rows("SELECT count(*) FROM collection_entry_table"));
		// The one photo deleted leaves one action each for its file row and its collection entry.
		assertEquals(Arrays.asList("collection_entry_table 1", "file_table 1"), device.rows(DELETED));

		// an album, then an artist, from their long-press menus
		MusicTabActivity music = device.open(MusicTabActivity.class, new Intent());
		AbsListView albums = (AbsListView) music.findViewById(R.id.organizer_music_album_list);
		// Album 0 is Early; deleting it removes Morning and Noon (file_table rises from 1 to 3)
		// and Morning's entry in Road (playlist_entry_table 1).
		OrganizerDevice.contextMenu(albums, 0, "Delete");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(morning.exists());
		assertFalse(noon.exists());
		assertEquals(Arrays.asList("Late | Other Band"), OrganizerDevice.items(albums));
		assertEquals(Arrays.asList("0"), device.rows("SELECT count(*) FROM playlist_entry_table"));
		assertEquals(Arrays.asList("collection_entry_table 1", "file_table 3", "playlist_entry_table 1"), device.rows(DELETED));

		// Tab 2 is the artists list; its first artist here is Other Band, whose only song,
		// Evening, makes file_table 4.
		music.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		OrganizerDevice.contextMenu((AbsListView) music.findViewById(R.id.organizer_music_artist_fragment_list), 0, "Delete");
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(evening.exists());
		assertEquals(Arrays.asList(), device.rows("SELECT title FROM file_table WHERE type = 'audio'"));
		assertEquals(Arrays.asList("collection_entry_table 1", "file_table 4", "playlist_entry_table 1"), device.rows(DELETED));
	}
}
