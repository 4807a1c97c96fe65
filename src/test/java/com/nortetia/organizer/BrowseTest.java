/*
 * Drives the organizer's browsing screens on a simulated phone. Each test builds an
 * OrganizerDevice, writes pictures, songs or documents into its external storage and runs
 * refresh() so the index holds them. It then opens a screen and reads back what its adapter views
 * render. The private helpers read a row's title, icon, cover or thumbnail size, tap an item after
 * laying the list out, and open the search screen with the extras the search key sends. Files must
 * exist before refresh(), and each tap is followed by idling the main looper so the next assertion
 * sees the started activity or the reloaded list.
 */
package com.nortetia.organizer;

import static com.nortetia.organizer.OrganizerDevice.idle;
import static com.nortetia.organizer.OrganizerDevice.items;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvalia.screenshare.service.DiscoveryTest;
import com.nortetia.organizer.music.MusicTabActivity;
import com.nortetia.screensharesuite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/** Jobs 3 to 6 of the organizer: its photos, videos, music and documents on this device. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BrowseTest
{
	/**
	 * Three pictures in two folders give two buckets; each bucket's thumbnail is its newest
	 * picture, so Camera shows IMG_2 (modified at 1600000000000, later than IMG_1's 1500000000000)
	 * at 32x32.
	 */
	@Test
	public void photosShowEachBucketWithItsNewestPhotoThenTheBucketsGridAndTheViewerPages() throws Exception
	{
		OrganizerDevice device = new OrganizerDevice();
		device.image("DCIM/Camera/IMG_1.jpg", 64, 48, 1500000000000L);
		device.image("DCIM/Camera/IMG_2.jpg", 32, 32, 1600000000000L);
		device.image("Pictures/Trip/beach.jpg", 40, 30, 1550000000000L);
		device.refresh();

		final PhotoCollectionActivity collections = device.open(PhotoCollectionActivity.class, new Intent());
		final AdapterView<?> list = (AdapterView<?>) collections.findViewById(R.id.photos_activity_listview);
		assertEquals(Arrays.asList("Camera (2)", "Trip (1)"), items(list));
		// the thumbnails come from a background task
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// getView is called with no recycled view, so each poll renders a fresh cell and
				// sees whatever bitmap the background task has cached by then.
				return thumbnail(list.getAdapter().getView(0, null, list)) != null && thumbnail(list.getAdapter().getView(1, null, list)) != null;
			}
		});
		assertEquals("32x32", size(thumbnail(list.getAdapter().getView(0, null, list))));
		assertEquals("40x30", size(thumbnail(list.getAdapter().getView(1, null, list))));

		// The list was set up by device.open, so its first child exists and can be the clicked
		// view.
		list.performItemClick(list.getChildAt(0), 0, 0);
		PhotoGridActivity grid = device.next(collections, PhotoGridActivity.class);
		assertEquals("Camera", grid.getTitle().toString());
		GridView cells = (GridView) grid.findViewById(R.id.photo_activity_gridview);
		assertEquals(2, cells.getAdapter().getCount());

		// The grid lists newest first (IMG_2 at 0, IMG_1 at 1), so tapping cell 1 opens the viewer
		// on IMG_1, and the pager starts at that same index.
		cells.performItemClick(cells.getAdapter().getView(1, null, cells), 1, 1);
		PhotoViewerActivity viewer = device.next(grid, PhotoViewerActivity.class);
		assertEquals("IMG_1.jpg", viewer.getTitle().toString());
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.viewpager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Paging to index 0 retitles the viewer only after the main looper has run the page-change
		// work.
		pager.setCurrentItem(0);
		idle();
		assertEquals("IMG_2.jpg", viewer.getTitle().toString());

		// the photos leave the index and the list is reloaded before a late thumbnail batch arrives
		String img2 = new File(device.storage, "DCIM/Camera/IMG_2.jpg").getPath();
		// Every image row is removed from file_table, so the reload that follows finds no buckets.
		device.db().getWritableDatabase().delete("file_table", "type=?", new String[] { "image" });
		collections.loadData(BaseOrganizerActivity.LoadDataReason.REFRESH_UI);
		Bundle batch = new Bundle();
		batch.putStringArrayList("file_list", new ArrayList<String>(Arrays.asList(img2)));
		batch.putStringArrayList("thumbnail_list", new ArrayList<String>(Arrays.asList(img2)));
		// The message carries IMG_2's path as both file and thumbnail; the list must stay empty
		// afterwards, so a batch for a path no longer indexed may not restore its bucket.
		Message late = Message.obtain();
		late.what = 10000;
		late.setData(batch);
		collections.handleMessage(late);
		assertEquals(Arrays.asList(), items(list));
	}

	/**
	 * Both files hold only a few text bytes, and the list expects a length of 00:00 for each; the
	 * items are ordered by title across folders, so birthday comes before trip.
	 */
	@Test
	public void videosListTitleAndLengthAndOpenOneWithItsType() throws Exception
	{
		OrganizerDevice device = new OrganizerDevice();
		File trip = device.file("Movies/trip.mp4", "video");
		device.file("Movies/Family/birthday.3gp", "video");
		device.refresh();

		VideoListActivity videos = device.open(VideoListActivity.class, new Intent());
		GridView grid = (GridView) videos.findViewById(R.id.videos_activity_gridview);
		assertEquals(Arrays.asList("birthday | 00:00", "trip | 00:00"), items(grid));
		// Item 1 is trip.mp4, and the view intent takes its MIME type from the .mp4 extension.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		Intent view = shadowOf(videos).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(trip), view.getData());
		assertEquals("video/mp4", view.getType());
	}

	/**
	 * Three tagged MP3s in two album folders, a cover picture in only one folder, and a playlist
	 * with Evening and Morning.
	 */
	@Test
	public void musicListsAlbumsArtistsPlaylistsAndTracksOpensATrackAndDeletesAPlaylist() throws Exception
	{
		final OrganizerDevice device = new OrganizerDevice();
		File morning = device.song("Music/Early/01.mp3", "Morning", "The Band", "Early", 1);
		File noon = device.song("Music/Early/02.mp3", "Noon", "The Band", "Early", 2);
		// The picture lies beside Early's songs, so only that album gets art: 20x20 for Early and
		// null for Late.
		device.image("Music/Early/cover.jpg", 20, 20, 1500000000000L);
		File evening = device.song("Music/Late/01.mp3", "Evening", "Other Band", "Late", 1);
		RefreshTest.playlist(device.app, "Road", evening, morning);
		device.refresh();

		final MusicTabActivity music = device.open(MusicTabActivity.class, new Intent());
		// the album tab first, with each album's art
		final AbsListView albums = list(music, R.id.albumFragment, R.id.organizer_music_album_list);
		assertEquals(Arrays.asList("Early | The Band", "Late | Other Band"), items(albums));
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return cover(albums.getAdapter().getView(0, null, albums)) != null;
			}
		});
		assertEquals("20x20", size(cover(albums.getAdapter().getView(0, null, albums))));
		assertEquals(null, cover(albums.getAdapter().getView(1, null, albums)));
		// Tapping an album fills the album-tracks fragment with its songs in track order.
		click(albums, 0);
		assertEquals(Arrays.asList("Morning | 00:00", "Noon | 00:00"), items(list(music, R.id.albumTracksFragment, R.id.organizer_music_track_list)));

		// The action bar's navigation index picks the tab: 2 is artists, 3 playlists and 0 all
		// tracks, as the fragments looked up after each switch show.
		music.getSupportActionBar().setSelectedNavigationItem(2);
		idle();
		AbsListView artists = list(music, R.id.artistFragment, R.id.organizer_music_artist_fragment_list);
		assertEquals(Arrays.asList("Other Band", "The Band"), items(artists));
		click(artists, 0);
		assertEquals(Arrays.asList("Evening | Other Band"), items(list(music, R.id.artistTracksFragment, R.id.organizer_music_track_list)));

		music.getSupportActionBar().setSelectedNavigationItem(3);
		idle();
		AbsListView playlists = list(music, R.id.playlistFragment, R.id.organizer_music_playlist_fragment_list);
		// Road's tracks are listed by title, so Evening precedes Morning even though the playlist
		// was built in that order too.
		assertEquals(Arrays.asList("Road"), items(playlists));
		click(playlists, 0);
		assertEquals(Arrays.asList("Evening | Other Band", "Morning | The Band"),
				items(list(music, R.id.playlistTracksFragment, R.id.organizer_music_track_list)));

		music.getSupportActionBar().setSelectedNavigationItem(0);
		idle();
		AbsListView all = list(music, R.id.allFragment, R.id.organizer_music_track_list);
		assertEquals(Arrays.asList("Evening | Other Band", "Morning | The Band", "Noon | The Band"), items(all));
		// Index 2 of the sorted track list is Noon, which opens with the audio/mpeg type of its
		// .mp3 file.
		click(all, 2);
		Intent play = shadowOf(music).getNextStartedActivity();
		assertEquals(Uri.fromFile(noon), play.getData());
		assertEquals("audio/mpeg", play.getType());

		// a playlist deleted from its long-press menu, here and in the media store; its songs stay
		music.getSupportActionBar().setSelectedNavigationItem(3);
		idle();
		// The playlists view looked up earlier is reused after returning to tab 3; deleting is
		// confirmed through the latest dialog's positive button.
		OrganizerDevice.contextMenu(playlists, 0, "Delete");
		OrganizerDevice.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList(), items(playlists));
		assertEquals(Arrays.asList(), device.rows("SELECT * FROM playlist_table"));
		Cursor c = device.app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
		// The deleted playlist held Evening, and the file must still exist.
		assertTrue(evening.exists());
	}

	/**
	 * Looks up the fragment by its container id and then the list inside its view; a fragment that
	 * is missing or has no view throws a NullPointerException.
	 */
	private static AbsListView list(MusicTabActivity music, int fragment, int list)
	{
		return (AbsListView) music.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(list);
	}

	@Test
	public void documentsAndAUserCategoryListTheirFoldersAndFilesWithTypeIconsAndOpenOne() throws Exception
	{
		OrganizerDevice device = new OrganizerDevice();
		File report = device.file("Documents/report.pdf", "%PDF");
		device.file("Documents/letter.doc", "doc");
		device.file("Documents/plan.xlsx", "xls");
		device.file("Notes/todo.txt", "todo");
		device.file("Books/story.epub", "epub");
		device.file("Downloads/novel.epub", "epub");
		// The user category for .epub files is added before refresh(), as the files are;
		// afterwards the plain documents screen lists only Documents and Notes, and the .epub
		// folders appear only under Books.
		device.db().addNewCategory("Books", "epub", 1);
		device.refresh();

		DocumentActivity documents = device.open(DocumentActivity.class, new Intent());
		AbsListView folders = (AbsListView) documents.findViewById(R.id.doc_collection_listview);
		assertEquals(Arrays.asList("Documents", "Notes"), items(folders));
		click(folders, 0);
		assertEquals("Documents", documents.getTitle().toString());
		AbsListView files = (AbsListView) documents.findViewById(R.id.doc_list_listview);
		// Titles come from each row's file_title view, sorted by name; the icons follow the
		// extensions: word for .doc, xls for .xlsx, pdf for .pdf.
		assertEquals(Arrays.asList("letter.doc", "plan.xlsx", "report.pdf"), titles(files));
		assertEquals(Arrays.asList(R.drawable.organizer_file_word_icon, R.drawable.organizer_file_xls_icon, R.drawable.organizer_file_pdf_icon), icons(files));
		click(files, 2);
		Intent view = shadowOf(documents).getNextStartedActivity();
		assertEquals(Uri.fromFile(report), view.getData());
		assertEquals("application/pdf", view.getType());

		DocumentActivity books = device.open(DocumentActivity.class, new Intent().putExtra(BaseOrganizerActivity.EXTRA_CATEGORY_NAME, "Books"));
		assertEquals("Books", books.getTitle().toString());
		folders = (AbsListView) books.findViewById(R.id.doc_collection_listview);
		assertEquals(Arrays.asList("Books", "Downloads"), items(folders));
		// Folder 1 under Books is Downloads, whose only file shows the user-category icon instead
		// of a type icon.
		click(folders, 1);
		files = (AbsListView) books.findViewById(R.id.doc_list_listview);
		assertEquals(Arrays.asList("novel.epub"), titles(files));
		assertEquals(Arrays.asList(R.drawable.organizer_file_user_icon), icons(files));
	}

	@Test
	public void searchFindsAWordAcrossPhotosVideosMusicAndDocumentsAndWithinAUserCategory() throws Exception
	{
		OrganizerDevice device = new OrganizerDevice();
		device.image("DCIM/Summer/beach.jpg", 16, 16, 1500000000000L);
		device.image("DCIM/Winter/snow.jpg", 16, 16, 1500000000000L);
		// The word "summer" matches folder names, file names and song titles whatever their case
		// (DCIM/Summer, summer_trip, Summer Rain), while snow.jpg and winter.epub stay out.
		device.file("Movies/summer_trip.mp4", "video");
		device.song("Music/rain.mp3", "Summer Rain", "The Band", "Seasons", 1);
		File pdf = device.file("Documents/summer.pdf", "%PDF");
		device.file("Books/summer.epub", "epub");
		device.file("Books/winter.epub", "epub");
		device.db().addNewCategory("Books", "epub", 1);
		device.refresh();

		// what the search key on a screen sends: the words, and the screen's content type and
		// user category (none on the home screen)
		SearchActivity search = search(device, "summer", null, null);
		ListView results = (ListView) search.findViewById(R.id.search_activity_listview);
		// The results are grouped in the order photo, music, video, user document, document; index
		// 4 is summer.pdf.
		assertEquals(Arrays.asList("beach | Summer", "Summer Rain | Seasons - The Band", "summer_trip | 00:00", "summer.epub | Books", "summer.pdf | Documents"), items(results));
		click(results, 4);
		Intent view = shadowOf(search).getNextStartedActivity();
		assertEquals(Uri.fromFile(pdf), view.getData());
		assertEquals("application/pdf", view.getType());
		// a result whose file has left the index since the search still opens
		device.db().getWritableDatabase().delete("file_table", "path=?", new String[] { pdf.getPath() });
		click(results, 4);
		assertEquals(Uri.fromFile(pdf), shadowOf(search).getNextStartedActivity().getData());

		// With the user_document type and the Books category only the category's matching file is
		// found.
		search = search(device, "summer", "user_document", "Books");
		assertEquals(Arrays.asList("summer.epub | Books"), items((ListView) search.findViewById(R.id.search_activity_listview)));
	}

	/**
	 * Puts the words under SearchManager.QUERY and the type and category in the APP_DATA bundle;
	 * passing null for both mirrors a search from the home screen.
	 */
	private static SearchActivity search(OrganizerDevice device, String words, String type, String category) throws Exception
	{
		Bundle appData = new Bundle();
		appData.putString("search_type", type);
		appData.putString("search_user_category", category);
		Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, words).putExtra(SearchManager.APP_DATA, appData);
		final SearchActivity search = device.open(SearchActivity.class, intent);
		// Returns once the empty view is hidden, so it suits searches expected to find at least
		// one result.
		DiscoveryTest.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return search.findViewById(R.id.search_activity_emptyview).getVisibility() != View.VISIBLE;
			}
		});
		return search;
	}

	private static List<String> titles(AbsListView files)
	{
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < files.getAdapter().getCount(); i++)
		{
			// Reads only the file_title view, unlike items(), which joins every text view of the
			// row.
			titles.add(((TextView) files.getAdapter().getView(i, null, files).findViewById(R.id.file_title)).getText().toString());
		}
		return titles;
	}

	private static List<Integer> icons(AbsListView files)
	{
		List<Integer> icons = new ArrayList<Integer>();
		for (int i = 0; i < files.getAdapter().getCount(); i++)
		{
			// Robolectric's shadow records the resource id a drawable was created from, which lets
			// the test compare icons by R.drawable ids.
			icons.add(shadowOf(((ImageView) files.getAdapter().getView(i, null, files).findViewById(R.id.file_thumbnail)).getDrawable()).getCreatedFromResId());
		}
		return icons;
	}

	/** Taps the item as the list shows it (laid out as on a phone's screen). */
	private static void click(AbsListView list, int position)
	{
		// getChildAt returns null until the list has been measured and laid out, so the tap needs
		// the layout first.
		OrganizerDevice.layout(list);
		// The position doubles as the item id passed to the listener.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	private static BitmapDrawable cover(View cell)
	{
		ImageView image = (ImageView) cell.findViewById(R.id.organizer_music_common_list_cell_cover);
		// A placeholder that is not a BitmapDrawable, or no drawable at all, counts as no cover.
		return image.getDrawable() instanceof BitmapDrawable ? (BitmapDrawable) image.getDrawable() : null;
	}

	private static BitmapDrawable thumbnail(View cell)
	{
		ImageView image = (ImageView) cell.findViewById(R.id.item_image);
		return image.getDrawable() instanceof BitmapDrawable ? (BitmapDrawable) image.getDrawable() : null;
	}

	private static String size(BitmapDrawable drawable)
	{
		// Formats the bitmap's size as width x height, e.g. "40x30".
		return drawable.getBitmap().getWidth() + "x" + drawable.getBitmap().getHeight();
	}
}
