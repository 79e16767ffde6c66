/*
 * Closes the track info progress dialog and shows a long toast; since it touches dialogs and a
 * toast, it must run on the UI thread.
 */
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
    podcast.removeDialog(Podcast28710.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
