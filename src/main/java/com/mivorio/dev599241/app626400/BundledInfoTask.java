/*
 * Loads a track's title, artist, album and year off the main thread and hands them to a
 * TagListener on the main thread, using InfoLoadTask's helpers to read the tags and release the
 * retriever.
 */
package com.mivorio.dev599241.app626400;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of the file at a uri (a path or an http address). A file the retriever cannot
 * read gives no tags.
 */
final class BundledInfoTask extends InfoLoadTask<String, String[]> {

  private final TagListener listener;

  BundledInfoTask(TagListener listener) {
    this.listener = listener;
  }

  /**
   * Only the first uri is read; the finally releases the retriever after the result has been
   * built.
   */
  @Override
  protected String[] doInBackground(String... uris) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(uris[0], new HashMap<String, String>());
      return readTags(retriever);
    }
    catch (RuntimeException e) {
      e.printStackTrace();
      // Four nulls keep onPostExecute's indexes 0 to 3 in range, so the listener gets null for
      // every tag.
      return new String[4];
    }
    finally {
      release(retriever);
    }
  }

  @Override
  protected void onPostExecute(String[] tags) {
    listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
  }
}
