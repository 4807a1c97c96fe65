/*
 * Callbacks through which music lists report a chosen album, playlist or artist.
 */
package com.nortetia.organizer.music;

public interface OnMusicItemSelectListener {
  public void onAlbumSelected(String album);
  public void onPlaylistSelected(String playlist);
  public void onArtistSelected(String artist);
}
