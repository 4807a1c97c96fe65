/*
 * Hosts four action-bar tabs (all tracks, albums, artists, playlists), each backed by fragments
 * from the layout that initFragments looks up and hides in one transaction; each tab listener then
 * shows its own fragments. On the album, artist and playlist tabs a list fragment drives a paired
 * TracksFragment: its OnMusicItemSelectListener callbacks change the tracks filter and reveal that
 * pane. On a server device, every tab change and item choice is written to the top of the
 * SyncManager UI hierarchy. On a client, the album and artist or playlist tabs switch between two
 * frames by visibility. The starting tab comes from saved state or the intent and is selected in
 * onResume. The inherited multiChoiceInstance is re-pointed at the shown tracks fragment on every
 * tab selection.
 */
package com.nortetia.organizer.music;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nortetia.organizer.BaseOrganizerActivity;
import com.nortetia.organizer.SyncManager;
import com.nortetia.organizer.util.GeneralUtil;
import com.nortetia.screensharesuite.Log;
import com.nortetia.screensharesuite.R;

import java.util.ArrayList;

public class MusicTabActivity extends BaseOrganizerActivity implements
  OnMusicItemSelectListener {

  private static final String TAG = "MusicTabActivity";
  private AlbumFragment albumFragment;
  private TracksFragment albumTracksFragment;
  private ArtistFragment artistFragment;
  private TracksFragment artistTracksFragment;
  /**
   * Tab index in the order createTabs adds tabs (0 all, 1 album, 2 artist, 3 playlist); defaults
   * to the album tab.
   */
  private int initTabIndex = 1;
  private PlaylistFragment playlistFragment;
  private TracksFragment playlistTracksFragment;
  private TracksFragment allFragment;

  /**
   * Unlike the other tabs, this one switches to the main frame and hides the panel frame on both
   * server and client.
   */
  private TabListener allMusicTabListener = new TabListener() {

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
      // No null check is needed, because onCreate runs initFragments, which assigns allFragment,
      // before createTabs attaches this listener.
      ft.hide(allFragment);
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
      // Multi-choice actions from here on apply to this tab's tracks list.
      multiChoiceInstance.registerListener(allFragment);

      View root = findViewById(R.id.organizer_music_activity_frame);
      if (root != null) {
        root.setVisibility(View.VISIBLE);
      }
      root = findViewById(R.id.organizer_music_activity_panel_frame);
      if (root != null) {
        root.setVisibility(View.INVISIBLE);
      }

      // Reloads with INIT on every selection, so the list is current whenever the tab is shown
      // again.
      allFragment.loadData(LoadDataReason.INIT);
      ft.show(allFragment);

      // The tab names written here ("all", "album", "artist", "playlist") are the same values
      // onCreate accepts in EXTRA_MUSIC_TAB.
      if (GeneralUtil.isServer(MusicTabActivity.this)) {
        SyncManager.server().getUiHierarchy().top().setTab("all");
      }

      // Leaves selection mode on every tab switch, so items picked on the previous tab are not
      // carried over.
      if (multiChoiceInstance.isMultiChoice()) {
        onDeselectAll(null);
      }
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
    }
  };

  private TabListener albumTabListener = new TabListener() {

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
      if (albumFragment != null) {
        ft.hide(albumFragment);
      }
      if (albumTracksFragment != null) {
        ft.hide(albumTracksFragment);
      }
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
      multiChoiceInstance.registerListener(albumTracksFragment);

      // Only a client switches frames for this tab; a server leaves frame visibility as it is.
      if (GeneralUtil.isClient(MusicTabActivity.this)) {
        View root = findViewById(R.id.organizer_music_activity_frame);
        if (root != null) {
          root.setVisibility(View.VISIBLE);
        }
        root = findViewById(R.id.organizer_music_activity_panel_frame);
        if (root != null) {
          root.setVisibility(View.INVISIBLE);
        }
      }
      albumFragment.loadData(LoadDataReason.INIT);
      ft.show(albumFragment);

      // The tracks pane reappears only if an album filter is already set, for example one preset
      // from EXTRA_MUSIC_SUB_ITEM in initFragments. If getTrackNumber reports zero, the hide below
      // comes after the show in the same transaction and wins.
      if (albumTracksFragment.getFilterValue().length() > 0) {
        albumTracksFragment.loadData(LoadDataReason.INIT);
        ft.show(albumTracksFragment);
      }
      if (albumTracksFragment.getTrackNumber() == 0) {
        ft.hide(albumTracksFragment);
      }

      if (GeneralUtil.isServer(MusicTabActivity.this)) {
        SyncManager.server().getUiHierarchy().top().setTab("album");
        SyncManager.server().getUiHierarchy().top()
          .setMusicSubItem(albumFragment.getAlbumName());
      }

      if (multiChoiceInstance.isMultiChoice()) {
        onDeselectAll(null);
      }
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
    }
  };
  private TabListener artistTabListener = new TabListener() {

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
      if (artistFragment != null) {
        ft.hide(artistFragment);
      }
      if (artistTracksFragment != null) {
        ft.hide(artistTracksFragment);
      }
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
      multiChoiceInstance.registerListener(artistTracksFragment);

      // For artists, a client uses the panel frame, the opposite of the album tab's frame choice.
      if (GeneralUtil.isClient(MusicTabActivity.this)) {
        View root = findViewById(R.id.organizer_music_activity_panel_frame);
        if (root != null) {
          root.setVisibility(View.VISIBLE);
        }
        root = findViewById(R.id.organizer_music_activity_frame);
        if (root != null) {
          root.setVisibility(View.INVISIBLE);
        }
      }
      artistFragment.loadData(LoadDataReason.INIT);
      ft.show(artistFragment);

      // A server treats the artist tracks pane like the album one. A client always filters by the
      // current artist and shows the pane, so list and tracks appear side by side.
      if (GeneralUtil.isServer(MusicTabActivity.this)) {
        if (artistTracksFragment.getFilterValue().length() > 0) {
          artistTracksFragment.loadData(LoadDataReason.INIT);
          ft.show(artistTracksFragment);
        }
        if (artistTracksFragment.getTrackNumber() == 0) {
          ft.hide(artistTracksFragment);
        }
      }
      else {
        String artist = artistFragment.getArtistName();
        artistTracksFragment.changeFilter(artist);
        ft.show(artistTracksFragment);
      }

      if (GeneralUtil.isServer(MusicTabActivity.this)) {
        SyncManager.server().getUiHierarchy().top().setTab("artist");
        SyncManager.server().getUiHierarchy().top()
          .setMusicSubItem(artistFragment.getArtistName());
      }

      if (multiChoiceInstance.isMultiChoice()) {
        onDeselectAll(null);
      }
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
    }
  };
  private TabListener playlistTabListener = new TabListener() {

    @Override
    public void onTabUnselected(Tab tab, FragmentTransaction ft) {
      if (playlistFragment != null) {
        ft.hide(playlistFragment);
      }
      if (playlistTracksFragment != null) {
        ft.hide(playlistTracksFragment);
      }
    }

    @Override
    public void onTabSelected(Tab tab, FragmentTransaction ft) {
      multiChoiceInstance.registerListener(playlistTracksFragment);

      if (GeneralUtil.isClient(MusicTabActivity.this)) {
        View root = findViewById(R.id.organizer_music_activity_panel_frame);
        if (root != null) {
          root.setVisibility(View.VISIBLE);
        }
        root = findViewById(R.id.organizer_music_activity_frame);
        if (root != null) {
          root.setVisibility(View.INVISIBLE);
        }
      }
      playlistFragment.loadData(LoadDataReason.INIT);
      ft.show(playlistFragment);

      // Mirrors the artist tab. On a client, a null playlist name clears the filter to "".
      // Otherwise the filter is the playlist's database ID as a decimal string, matching the
      // "playlist_id" argument set in initFragments.
      if (GeneralUtil.isServer(MusicTabActivity.this)) {
        if (playlistTracksFragment.getFilterValue().length() > 0) {
          playlistTracksFragment.loadData(LoadDataReason.INIT);
          ft.show(playlistTracksFragment);
        }
        if (playlistTracksFragment.getTrackNumber() == 0) {
          ft.hide(playlistTracksFragment);
        }
      }
      else {
        String playlistName = playlistFragment.getPlaylistName();
        if (playlistName == null) {
          playlistTracksFragment.changeFilter("");
        }
        else {
          long playlistId = dbHelper.getPlaylistIDByName(playlistName);
          playlistTracksFragment.changeFilter(String.valueOf(playlistId));
        }
        ft.show(playlistTracksFragment);
      }

      if (GeneralUtil.isServer(MusicTabActivity.this)) {
        SyncManager.server().getUiHierarchy().top().setTab("playlist");
        SyncManager.server().getUiHierarchy().top()
          .setMusicSubItem(playlistFragment.getPlaylistName());
      }

      if (multiChoiceInstance.isMultiChoice()) {
        onDeselectAll(null);
      }
    }

    @Override
    public void onTabReselected(Tab tab, FragmentTransaction ft) {
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.organizer_music_activity);

    // A saved tab index takes priority over the intent. A missing or unrecognised EXTRA_MUSIC_TAB
    // keeps the default index 1.
    if (savedInstanceState != null) {
      initTabIndex = savedInstanceState.getInt("music_current_tab_index", 1);
    }
    else {
      String tabName = getIntent().getStringExtra("EXTRA_MUSIC_TAB");
      if ("album".equals(tabName)) {
        initTabIndex = 1;
      }
      else if ("all".equals(tabName)) {
        initTabIndex = 0;
      }
      else if ("artist".equals(tabName)) {
        initTabIndex = 2;
      }
      else if ("playlist".equals(tabName)) {
        initTabIndex = 3;
      }
    }

    // initFragments must run first: it reads initTabIndex to decide which fragments get the
    // EXTRA_MUSIC_SUB_ITEM preset. The tab listeners also use the fragment fields it assigns.
    initFragments(savedInstanceState);
    createTabs();

    contentType = "audio";
    setUserCategoryName(null);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Stored under the same key that onCreate reads back when the activity is recreated.
    outState.putInt("music_current_tab_index", getSupportActionBar()
      .getSelectedNavigationIndex());
    super.onSaveInstanceState(outState);
  }

  protected void createTabs() {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

    Tab tab = actionBar.newTab();
    tab.setText(R.string.organizer_music_tab_all);
    tab.setTabListener(allMusicTabListener);

    Tab tab2 = actionBar.newTab();
    tab2.setText(R.string.organizer_music_tab_album);
    tab2.setTabListener(albumTabListener);

    Tab tab3 = actionBar.newTab();
    tab3.setText(R.string.organizer_music_tab_artist);
    tab3.setTabListener(artistTabListener);

    Tab tab4 = actionBar.newTab();
    tab4.setText(R.string.organizer_music_tab_playlist);
    tab4.setTabListener(playlistTabListener);

    // Passing false keeps addTab from selecting a tab, so no listener fires here; onResume chooses
    // the initial tab.
    actionBar.addTab(tab, false);
    actionBar.addTab(tab2, false);
    actionBar.addTab(tab3, false);
    actionBar.addTab(tab4, false);
  }

  protected void initFragments(Bundle savedInstanceState) {
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();

    allFragment = (TracksFragment) fm
      .findFragmentById(R.id.allFragment);
    // String arguments are set only on a fresh start, not when restoring from saved state.
    if (savedInstanceState == null) {
      allFragment.setArguments("");
    }
    // Every fragment starts hidden in this one transaction; the selected tab's listener shows the
    // ones it needs.
    ft.hide(allFragment);

    albumFragment = (AlbumFragment) fm
      .findFragmentById(R.id.albumFragment);
    ft.hide(albumFragment);
    // The sub-item extra applies only to the fragments of the tab that will open first.
    if (initTabIndex == 1) {
      String album = getIntent().getStringExtra("EXTRA_MUSIC_SUB_ITEM");
      if (album != null && album.length() > 0) {
        albumFragment.setAlbumName(album);
      }
    }

    albumTracksFragment = (TracksFragment) fm
      .findFragmentById(R.id.albumTracksFragment);
    if (savedInstanceState == null) {
      albumTracksFragment.setArguments("album");
    }
    // The album tracks filter is set without loading, so a non-empty filter is in place when
    // onTabSelected checks it and loads the list. Example: EXTRA_MUSIC_SUB_ITEM "X" with tab
    // "album" sets filter "X", and the tab then shows its tracks.
    if (initTabIndex == 1) {
      String album = getIntent().getStringExtra("EXTRA_MUSIC_SUB_ITEM");
      if (album != null && album.length() > 0) {
        albumTracksFragment.setFilterWithoutLoading(album);
      }
    }
    ft.hide(albumTracksFragment);

    artistFragment = (ArtistFragment) fm
      .findFragmentById(R.id.artistFragment);
    ft.hide(artistFragment);
    // Only the artist list is preset; on a client, the artist tab derives the tracks filter from
    // getArtistName when it is selected.
    if (initTabIndex == 2) {
      String artist = getIntent().getStringExtra("EXTRA_MUSIC_SUB_ITEM");
      if (artist != null && artist.length() > 0) {
        artistFragment.setArtistName(artist);
      }
    }

    artistTracksFragment = (TracksFragment) fm
      .findFragmentById(R.id.artistTracksFragment);
    if (savedInstanceState == null) {
      artistTracksFragment.setArguments("artist");
    }
    ft.hide(artistTracksFragment);

    playlistFragment = (PlaylistFragment) fm
      .findFragmentById(R.id.playlistFragment);
    ft.hide(playlistFragment);
    if (initTabIndex == 3) {
      String playlist = getIntent().getStringExtra("EXTRA_MUSIC_SUB_ITEM");
      if (playlist != null && playlist.length() > 0) {
        playlistFragment.setPlaylistName(playlist);
      }
    }

    playlistTracksFragment = (TracksFragment) fm
      .findFragmentById(R.id.playlistTracksFragment);
    if (savedInstanceState == null) {
      playlistTracksFragment.setArguments("playlist_id");
    }
    ft.hide(playlistTracksFragment);

    ft.commit();
  }

  @Override
  protected void onResume() {
    super.onResume();

    ActionBar actionBar = getSupportActionBar();
    // An index of -1 means no tab is selected yet. Selecting only in that case sets initTabIndex
    // on the first resume and keeps the user's tab on later resumes.
    if (getSupportActionBar().getSelectedNavigationIndex() == -1) {
      actionBar.setSelectedNavigationItem(initTabIndex);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    createOptionsMenuForContent(menu);
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Refreshes only the fragments that are not hidden. For INIT, the artist and playlist tracks
   * panes rebuild their filter from the list's current choice instead of reloading in place. An
   * empty album tracks pane is hidden on both roles; empty artist and playlist panes are hidden
   * only on a server.
   */
  @Override
  protected void loadData(LoadDataReason reason) {

    Log.d(TAG, "LoadData");
    super.loadData(reason);

    // isDestroyed is inherited; when it is set, the method skips all fragment work.
    if(!isDestroyed){
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
  
      if (!allFragment.isHidden()) {
        allFragment.loadData(reason);
      }
  
      if (!albumFragment.isHidden()) {
        albumFragment.loadData(reason);
      }
      if (!albumTracksFragment.isHidden()) {
        albumTracksFragment.loadData(reason);
      }
      if (albumTracksFragment.getTrackNumber() == 0) {
        ft.hide(albumTracksFragment);
      }
      if (!playlistFragment.isHidden()) {
        if (reason == LoadDataReason.INIT) {
          playlistFragment.loadData(reason);
        }
      }
      if (!playlistTracksFragment.isHidden()) {
        if (reason == LoadDataReason.INIT) {
          String playlistName = playlistFragment.getPlaylistName();
          if (playlistName == null) {
            playlistTracksFragment.changeFilter("");
          }
          else {
            long playlistId = dbHelper.getPlaylistIDByName(playlistName);
            playlistTracksFragment.changeFilter(String.valueOf(playlistId));
          }
        }
        else {
          playlistTracksFragment.loadData(reason);
        }
      }
      if (playlistTracksFragment.getTrackNumber() == 0
        && GeneralUtil.isServer(this)) {
        ft.hide(playlistTracksFragment);
      }
      if (!artistFragment.isHidden()) {
        if (reason == LoadDataReason.INIT) {
          artistFragment.loadData(reason);
        }
      }
      if (!artistTracksFragment.isHidden()) {
        if (reason == LoadDataReason.INIT) {
          String artist = artistFragment.getArtistName();
          artistTracksFragment.changeFilter(artist);
        }
        else {
          artistTracksFragment.loadData(reason);
        }
      }
      if (artistTracksFragment.getTrackNumber() == 0
        && GeneralUtil.isServer(this)) {
        ft.hide(artistTracksFragment);
      }
  
      // The state-loss variant is used because loadData is also reached from onRefreshThumbnail,
      // which can run after onSaveInstanceState, when a plain commit would throw
      // IllegalStateException.
      ft.commitAllowingStateLoss();
    }
  }

  /**
   * Each selection callback updates the server mirror, re-filters the paired tracks fragment and
   * shows it only if it is not already visible.
   */
  @Override
  public void onAlbumSelected(String album) {
    if (GeneralUtil.isServer(this)) {
      SyncManager.server().getUiHierarchy().top().setMusicSubItem(album);
    }
    albumTracksFragment.changeFilter(album);
    if (!albumTracksFragment.isVisible()) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.show(albumTracksFragment);
      ft.commit();
    }
  }

  @Override
  public void onPlaylistSelected(String playlist) {
    if (GeneralUtil.isServer(this)) {
      SyncManager.server().getUiHierarchy().top().setMusicSubItem(playlist);
    }
    // A null playlist becomes ID -1 here, while tab selection and loadData map a null name to an
    // empty filter instead.
    long p = playlist == null ? -1 : dbHelper.getPlaylistIDByName(playlist);
    playlistTracksFragment.changeFilter(String.valueOf(p));
    if (!playlistTracksFragment.isVisible()) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.show(playlistTracksFragment);
      ft.commit();
    }
  }

  @Override
  public void onArtistSelected(String artist) {
    if (GeneralUtil.isServer(this)) {
      SyncManager.server().getUiHierarchy().top().setMusicSubItem(artist);
    }
    artistTracksFragment.changeFilter(artist);
    if (!artistTracksFragment.isVisible()) {
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();
      ft.show(artistTracksFragment);
      ft.commit();
    }
  }

  /**
   * The first back press leaves selection mode. On the album tab it closes an open tracks pane on
   * both roles. On the artist and playlist tabs it does so only on a server, where that pane can
   * be hidden. Otherwise the default back handling runs.
   */
  @Override
  public void onBackPressed() {
    if (multiChoiceInstance.isMultiChoice()) {
      onDeselectAll(null);
    }
    else {
      ActionBar actionBar = getSupportActionBar();
      Tab selectedTab = actionBar.getSelectedTab();
      int pos = selectedTab.getPosition();
      switch (pos) {
        case 0:
          break;
        case 1:
          if (!albumTracksFragment.isHidden()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(albumTracksFragment);
            // Clearing the filter stops the album tab from reopening the pane, since onTabSelected
            // shows it only for a non-empty filter.
            albumTracksFragment.changeFilter("");
            ft.commit();
            return;
          }
          break;
        case 2:
          if (!artistTracksFragment.isHidden()
            && GeneralUtil.isServer(this)) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(artistTracksFragment);
            artistTracksFragment.changeFilter("");
            ft.commit();
            return;
          }
          break;
        case 3:
          if (!playlistTracksFragment.isHidden()
            && GeneralUtil.isServer(this)) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.hide(playlistTracksFragment);
            playlistTracksFragment.changeFilter("");
            ft.commit();
            return;
          }
          break;
      }
      super.onBackPressed();
    }
  }

  @Override
  protected void onRefreshThumbnail(Message msg) {
    // Reloads visible fragments with REFRESH_UI before the base class handles the message; after
    // destruction, both steps are skipped.
    if(!isDestroyed){
      loadData(LoadDataReason.REFRESH_UI);
      super.onRefreshThumbnail(msg);
    }
  }

  @Override
  public void onSelectAll(MenuItem item) {
    ArrayList<String> fileList = null;
    // Takes paths from the first visible tracks fragment, checked in tab order. List fragments are
    // never used. If no tracks fragment is visible, nothing is stuffed and only the base handler
    // runs.
    if (allFragment.isVisible()) {
      fileList = allFragment.getFilePathList();
    } else if (albumTracksFragment.isVisible()) {
      fileList = albumTracksFragment.getFilePathList();
    } else if (artistTracksFragment.isVisible()) {
      fileList = artistTracksFragment.getFilePathList();
    } else if (playlistTracksFragment.isVisible()) {
      fileList = playlistTracksFragment.getFilePathList();
    }
    if (fileList != null) {
      multiChoiceInstance.stuffSelectedItemList(fileList);
    }
    super.onSelectAll(item);
  }

}
