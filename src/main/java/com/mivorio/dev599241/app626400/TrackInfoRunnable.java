/*
 * Shows the track info dialog for an AudioItem using only the item's title and description, with
 * artist, album, year and the shoutcast field set to empty strings.
 */
package com.mivorio.dev599241.app626400;

final class TrackInfoRunnable
  implements Runnable
{
  final AudioItem item;
  final Podcast28710 podcast;
  
  TrackInfoRunnable(Podcast28710 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    podcast.removeDialog(Podcast28710.DIALOG_GETTING_TRACK_INFO);
    podcast.clearTrackInfoDialog();
    // Unlike TrackDetailsListener, this calls prepareTrackInfoDialog before the fields are filled.
    podcast.prepareTrackInfoDialog();
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.refreshTrackInfoFields();
    podcast.showingTrackInfo = true;
    podcast.showDialog(Podcast28710.DIALOG_SHOW_TRACK_INFO);
  }
}
