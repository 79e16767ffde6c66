/*
 * Base of the background tasks that read tag info, holding the listener type that receives the
 * four tags and static helpers that read them from a MediaMetadataRetriever and release it.
 */
package com.mivorio.dev599241.app626400;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A task that reads a track's info in the background. The screen holds the running one, so it can
 * cancel it.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

  interface TagListener {
    void onTagsLoaded(String title, String artist, String album, String year);
  }

  /**
   * Title, artist, album and year of the retriever's source, null where it has none.
   */
  static String[] readTags(MediaMetadataRetriever retriever) {
    // The array order matches onTagsLoaded's parameters, which subclasses pass by index 0 to 3.
    return new String[]{
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
  }

  /**
   * Exceptions from release are only logged, so a caller's finally can call it without replacing
   * its own result or exception.
   */
  static void release(MediaMetadataRetriever retriever) {
    try {
      retriever.release();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
