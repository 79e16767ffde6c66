package com.mivorio.dev599241.app626400;

/**
 * Fills the activity's track info fields from the loaded details, then replaces dialog 3 with
 * dialog 2.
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
    podcast.removeDialog(3);
    podcast.clearTrackInfoDialog();
    podcast.trackTitle = item.title;
    // Null details leave artist, album and year empty rather than keeping values from an earlier
    // track.
    if (details != null)
    {
      podcast.trackArtist = details.artist;
      podcast.trackAlbum = details.album;
      podcast.trackYear = details.year;
    }
    else
    {
      podcast.trackArtist = "";
      podcast.trackAlbum = "";
      podcast.trackYear = "";
    }
    podcast.trackExtraInfo = "";
    podcast.trackDescription = item.description;
    podcast.refreshTrackInfoFields();
    podcast.trackInfoReady = true;
    podcast.prepareTrackInfoDialog();
    podcast.showDialog(2);
  }
}
