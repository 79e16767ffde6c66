/*
 * Resolver listener for one AudioItem: a resolved track opens its info through showTrackInfo, and
 * errors with code -1 or -3 store their message in lastBadHtml.
 */
package com.mivorio.dev599241.app626400;

final class TrackLoadListener
  implements TrackResolver.ResolverListener
{
  final AudioItem item;
  final Podcast28710 podcast;
  
  TrackLoadListener(Podcast28710 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    // Any other error code is dropped without effect.
    default: 
      return;
    case -3: 
    case -1: 
      podcast.lastBadHtml = message;
      return;
    }
  }
  
  @Override
  public final void onResolved(TrackMetadata track)
  {
    podcast.showTrackInfo(item, track);
  }
}
