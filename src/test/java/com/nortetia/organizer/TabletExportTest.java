/*
 * Drives the tablet's export flow under TabletRunner. The test first seeds the phone cache
 * database and the cache files the way a finished sync leaves them, stores the phone's name and
 * loads it, and enters cache mode from the home dialog. It then walks the photo, video, music and
 * document screens. Each export request is finished by export(), which opens ExportActivity from
 * the captured intent, picks the Exports folder, hands the result back to the screen and waits for
 * its exportTask. Nothing empties the Exports folder between steps, so each listing includes every
 * earlier file plus the numbered copies made when a name clashes.
 */
package com.nortetia.organizer;

import static com.nortetia.organizer.OrganizerDevice.dialog;
import static com.nortetia.organizer.OrganizerDevice.idle;
import static com.nortetia.organizer.OrganizerDevice.items;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.galvalia.screenshare.service.DiscoveryTest;
import com.galvalia.screenshare.start.TabletRunner;
import com.nortetia.organizer.database.DatabaseHelper;
import com.nortetia.organizer.music.MusicTabActivity;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

/**
 * Job 9 of the organizer: export. Only the tablet's menus offer it, for the phone's files that it
 * holds copies of (synced or, here, cache mode after a sync): each copied to a folder chosen in
 * ExportActivity, a name that is there already numbered.
 */
@RunWith(TabletRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TabletExportTest
{
	/**
	 * The phone's storage root as recorded in the cached index. Seeded rows are built on it, not
	 * on the tablet's own storage.
	 */
	private static final String PHONE = "/storage/emulated/0/";
	private OrganizerDevice tablet;
	private File exports;
	/**
	 * Row ids are handed out by phoneFile in call order, so the five files get 1001 to 1005. The
	 * mp3, seeded fourth, gets 1004.
	 */
	private int nextId = 1001;

	@Test
	public void everyScreenWhoseMenuOffersExportCopiesTheCachedFilesToTheChosenFolder() throws Exception
	{
		tablet = new OrganizerDevice(false);
		// The folder that export() lists after every run. It is created through the picker on the
		// first export only.
		exports = new File(tablet.storage, "Exports");
		tablet.refresh();
		// what a sync with the phone "Phone of Bob" left: its index, copies of its files, its name
		phoneFile("DCIM/Camera/a.jpg", "image", "a", null, null);
		phoneFile("DCIM/Camera/b.jpg", "image", "b", null, null);
		phoneFile("Movies/trip.mp4", "video", "trip", null, null);
		phoneFile("Music/Early/01.mp3", "audio", "Morning", "Early", "The Band");
		phoneFile("Documents/report.pdf", "document", "report.pdf", null, null);
		// 1004 is the row id of Music/Early/01.mp3, so the playlist refers to that track.
		DatabaseHelper.getPhoneCacheDatabase(tablet.app).addPlaylist("Road", 1004, 0, 1);
		tablet.app.getSharedPreferences("sync_phone", Context.MODE_PRIVATE).edit()
				.putString("name", "Phone of Bob").putString("phone_id", "phone-0001").commit();
		// Runs after the commit so the saved name is there to load. It later shows in the remote
		// screen's title with the (Cached) suffix.
		SyncManager.client().loadPreviousSyncedPhoneName();

		// no phone linked: the home's "View Phone of Bob" offers the copies (cache mode)
		OrganizerHomeActivity home = tablet.open(OrganizerHomeActivity.class, new Intent());
		home.triggerOnlyCacheModeDialog(true);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		OrganizerRemoteHomeActivity remote = tablet.next(home, OrganizerRemoteHomeActivity.class);
		assertEquals("Phone of Bob (Cached)", remote.getTitle().toString());
		// By what each click opens below, the category cells are: 0 photos, 1 music, 2 videos, 3
		// documents.
		GridView categories = (GridView) remote.findViewById(R.id.organizer_activity_gridview);

		// photos: a folder's long-press list, then a selection in its grid
		categories.performItemClick(categories.getChildAt(0), 0, 0);
		PhotoCollectionActivity photos = tablet.next(remote, PhotoCollectionActivity.class);
		AdapterView<?> folders = (AdapterView<?>) photos.findViewById(R.id.photos_activity_listview);
		folders.getOnItemLongClickListener().onItemLongClick(folders, folders.getAdapter().getView(0, null, folders), 0, 0);
		// Index 2 of this folder's long-press list starts an export of the whole folder. Because
		// this is the first export, makeFolder is true so that Exports gets created.
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(Arrays.asList("a.jpg", "b.jpg"), export(photos, true));
		folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, 0);
		PhotoGridActivity grid = tablet.next(photos, PhotoGridActivity.class);
		GridView cells = (GridView) grid.findViewById(R.id.photo_activity_gridview);
		cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getAdapter().getView(0, null, cells), 0, 0);
		// Long-pressing cell 0 selects a.jpg. Exporting it again clashes with the existing a.jpg,
		// so the copy is named a(1).jpg.
		grid.onExport(null);
		assertEquals(Arrays.asList("a(1).jpg", "a.jpg", "b.jpg"), export(grid, false));

		// videos: a selection
		categories.performItemClick(categories.getChildAt(2), 2, 2);
		VideoListActivity videos = tablet.next(remote, VideoListActivity.class);
		cells = (GridView) videos.findViewById(R.id.videos_activity_gridview);
		cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getAdapter().getView(0, null, cells), 0, 0);
		videos.onExport(null);
		// trip.mp4 clashes with nothing, so it is added under its own name.
		assertEquals(Arrays.asList("a(1).jpg", "a.jpg", "b.jpg", "trip.mp4"), export(videos, false));

		// music: an album's, an artist's, a playlist's and a track's long-press menus, a selection
		categories.performItemClick(categories.getChildAt(1), 1, 1);
		MusicTabActivity music = tablet.next(remote, MusicTabActivity.class);
		// The album, artist, playlist and track menus each export the same single track, and the
		// selection at 207 exports it a fifth time. That yields 01.mp3 and then 01(1).mp3 to
		// 01(4).mp3.
		OrganizerDevice.contextMenu((AbsListView) music.findViewById(R.id.organizer_music_album_list), 0, "Export");
		export(music, false);
		// Index 2 is the tab whose fragment holds the artist list, 3 the playlist list and 0 the
		// all-tracks fragment. idle() lets each tab switch finish before its list is looked up.
		music.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		OrganizerDevice.contextMenu((AbsListView) music.findViewById(R.id.organizer_music_artist_fragment_list), 0, "Export");
		export(music, false);
		music.getSupportActionBar().setSelectedNavigationItem(3);
		idle();
		OrganizerDevice.contextMenu((AbsListView) music.findViewById(R.id.organizer_music_playlist_fragment_list), 0, "Export");
		export(music, false);
		music.getSupportActionBar().setSelectedNavigationItem(0);
		idle();
		// The track list sits inside the allFragment's view, so it is reached through the fragment
		// manager rather than the activity's own views.
		AbsListView tracks = (AbsListView) music.getSupportFragmentManager().findFragmentById(R.id.allFragment).getView().findViewById(R.id.organizer_music_track_list);
		OrganizerDevice.contextMenu(tracks, 0, "Export");
		export(music, false);
		tracks.getAdapter().getView(0, null, tracks).findViewById(R.id.music_checkbox).performClick();
		music.onExport(null);
		// In String order '(' sorts before '.', so 01(1).mp3 comes before 01.mp3. Digits also sort
		// before letters, so the first five names are exactly the five music copies.
		assertEquals(Arrays.asList("01(1).mp3", "01(2).mp3", "01(3).mp3", "01(4).mp3", "01.mp3"), export(music, false).subList(0, 5));

		// documents: a folder's long-press list, then a selection in its list
		categories.performItemClick(categories.getChildAt(3), 3, 3);
		DocumentActivity documents = tablet.next(remote, DocumentActivity.class);
		AdapterView<?> docFolders = (AdapterView<?>) documents.findViewById(R.id.doc_collection_listview);
		assertEquals(Arrays.asList("Documents", "Modified Files"), items(docFolders));
		docFolders.getOnItemLongClickListener().onItemLongClick(docFolders, docFolders.getAdapter().getView(0, null, docFolders), 0, 0);
		// The document folder's long-press list uses index 1 to export the folder, unlike index 2
		// in the photo list.
		shadowOf(dialog()).clickOnItem(1);
		export(documents, false);
		AbsListView files = (AbsListView) documents.findViewById(R.id.doc_list_listview);
		files.getAdapter().getView(0, null, files).findViewById(R.id.file_checkbox).performClick();
		documents.onExport(null);
		// report.pdf comes from the folder export and report(1).pdf from the selection, for eleven
		// names in all.
		assertEquals(Arrays.asList("01(1).mp3", "01(2).mp3", "01(3).mp3", "01(4).mp3", "01.mp3", "a(1).jpg", "a.jpg", "b.jpg",
				"report(1).pdf", "report.pdf", "trip.mp4"), export(documents, false));
		// Notification id 100 carries the export's closing text.
		assertEquals("Export finished.", shadowOf(shadowOf((NotificationManager) tablet.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(100)).getContentText());
	}

	/** A file of the phone in the tablet's copy of the phone's index, and its cached copy. */
	private void phoneFile(String path, String type, String title, String album, String artist) throws Exception
	{
		// Because the file is built on PHONE, bucket becomes its parent path and bucket_display
		// the parent's name. For example, DCIM/Camera/a.jpg gives /storage/emulated/0/DCIM/Camera
		// and Camera.
		File file = new File(PHONE + path);
		ContentValues row = new ContentValues();
		row.put("_id", nextId++);
		row.put("_version", 1);
		row.put("path", file.getPath());
		row.put("create_time", 1500000000000L);
		row.put("last_modified_time", 1500000000000L);
		// Size is the length of the relative path. That equals the byte count written at 249 for
		// these ASCII paths; for example, Movies/trip.mp4 gives 15.
		row.put("size", path.length());
		row.put("type", type);
		row.put("title", title);
		row.put("bucket", file.getParent());
		row.put("bucket_display", file.getParentFile().getName());
		row.put("album", album);
		row.put("artist", artist);
		DatabaseHelper.getPhoneCacheDatabase(tablet.app).getWritableDatabase().insert("file_table", null, row);
		// The cache copy goes where SyncManager.client() maps this phone path. Its directories are
		// created before the write.
		File copy = new File(SyncManager.client().getCacheFilePath(file.getPath()));
		copy.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(copy))
		{
			out.write(path.getBytes("UTF-8"));
		}
	}

	/**
	 * The folder picker the export opens: the Exports folder chosen (made the first time), then
	 * the copy in the background. Returns what the folder holds then.
	 */
	private List<String> export(final BaseOrganizerActivity screen, boolean makeFolder) throws Exception
	{
		// Polls until the screen has started an activity for result, so the request exists before
		// it is taken at 266.
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return shadowOf(screen).peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		ExportActivity picker = tablet.open(ExportActivity.class, request.intent);
		if (makeFolder)
		{
			picker.onCreateFolder(null);
			OrganizerDevice.find(dialog().getWindow().getDecorView(), EditText.class).setText("Exports");
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		}
		GridView folders = (GridView) picker.findViewById(R.id.organizer_export_activity_gridview);
		// The Exports cell is found by its label, not by a fixed position, since the picker may
		// list other folders.
		int position = items(folders).indexOf("Exports");
		folders.performItemClick(folders.getAdapter().getView(position, null, folders), position, position);
		picker.onExport(null);
		// The picker's result code and intent are delivered to the screen by hand. The screen's
		// exportTask follows from this result, and its status is polled below.
		shadowOf(screen).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return screen.exportTask.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
		// The names are sorted before returning, so the assertions compare in plain String order.
		String[] names = exports.list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
