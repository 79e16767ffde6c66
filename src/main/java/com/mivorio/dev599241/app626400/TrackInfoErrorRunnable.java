package com.mivorio.dev599241.app626400;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Podcast28710 podcast;
  
  TrackInfoErrorRunnable(Podcast28710 podcast)
  {
    this.podcast = podcast;
  }
  
  @Override
  public final void run()
  {
    // Duration 1 is a long toast.
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
