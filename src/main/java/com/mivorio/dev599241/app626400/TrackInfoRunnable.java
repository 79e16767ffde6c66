package com.mivorio.dev599241.app626400;

/**
 * Shows the track info dialog with only the item's title and description. Unlike
 * TrackDetailsListener, prepareTrackInfoDialog runs before the fields are filled.
 */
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
    podcast.removeDialog(3);
    podcast.clearTrackInfoDialog();
    podcast.prepareTrackInfoDialog();
    podcast.trackTitle = item.title;
    podcast.trackArtist = "";
    podcast.trackAlbum = "";
    podcast.trackYear = "";
    podcast.trackExtraInfo = "";
    podcast.trackDescription = item.description;
    podcast.refreshTrackInfoFields();
    podcast.trackInfoReady = true;
    podcast.showDialog(2);
  }
}
