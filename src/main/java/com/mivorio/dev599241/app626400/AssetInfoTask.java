/*
 * Runs MediaMetadataRetriever over one asset's byte range in the task's background step and hands
 * four tag strings to a TagListener when it finishes. The retriever is released and the descriptor
 * closed on every path, whether reading succeeds or throws.
 */
package com.mivorio.dev599241.app626400;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. A file the retriever cannot read gives no tags.
 */
final class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, String[]> {

  private final TagListener listener;

  AssetInfoTask(TagListener listener) {
    this.listener = listener;
  }

  @Override
  protected String[] doInBackground(AssetFileDescriptor... files) {
    // Only the first descriptor is read, and this task closes it in the finally block.
    AssetFileDescriptor afd = files[0];
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      return readTags(retriever);
    }
    catch (RuntimeException e) {
      e.printStackTrace();
      // Four nulls, so onPostExecute can still index 0 to 3, and the listener receives null for
      // every tag.
      return new String[4];
    }
    finally {
      release(retriever);
      try {
        afd.close();
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
  }

  @Override
  protected void onPostExecute(String[] tags) {
    listener.onTagsLoaded(tags[0], tags[1], tags[2], tags[3]);
  }
}
