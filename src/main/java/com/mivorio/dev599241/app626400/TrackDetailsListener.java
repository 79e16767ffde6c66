/*
 * Receives one TrackDetails result, possibly null, for the AudioItem it was built with, and writes
 * it into the activity's shared track info fields.
 */
package com.mivorio.dev599241.app626400;

/**
 * Fills the activity's track info fields from the loaded details, then replaces the progress
 * dialog with the track info dialog.
 */
final class TrackDetailsListener
  implements TrackDetailsCallback
{
  final AudioItem item;
  final Podcast28710 podcast;
  
  TrackDetailsListener(Podcast28710 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onDetailsLoaded(TrackDetails details)
  {
    podcast.removeDialog(Podcast28710.DIALOG_GETTING_TRACK_INFO);
    podcast.clearTrackInfoDialog();
    podcast.trackInfoTitle = item.title;
    // A null result leaves artist, album and year as empty strings; title and description always
    // come from the item.
    if (details != null)
    {
      podcast.trackInfoArtist = details.artist;
      podcast.trackInfoAlbum = details.album;
      podcast.trackInfoYear = details.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    // The fields are filled before the refresh and before the dialog is prepared and shown, so
    // both see the new values.
    podcast.refreshTrackInfoFields();
    podcast.showingTrackInfo = true;
    podcast.prepareTrackInfoDialog();
    podcast.showDialog(Podcast28710.DIALOG_SHOW_TRACK_INFO);
  }
}
