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
    podcast.trackInfoTitle = item.title;
    // Null details leave artist, album and year empty rather than keeping values from an earlier
    // track.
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
    podcast.refreshTrackInfoFields();
    podcast.showingTrackInfo = true;
    podcast.prepareTrackInfoDialog();
    podcast.showDialog(2);
  }
}
