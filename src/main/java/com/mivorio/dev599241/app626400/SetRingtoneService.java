/*
 * Runs on the IntentService worker thread, one intent at a time: it reads the item, audio folder
 * and ringtone type extras, opens the source stream, creates a MediaStore audio row in the public
 * directory for that type, copies the bytes into it and then sets it as the default for the type.
 * Every outcome ends in exactly one broadcast with category DEFAULT: RINGTONE_SET on success, or
 * ERROR carrying the exception text. The streams are closed in nested finally blocks so the source
 * is closed even when the insert or copy fails.
 */
package com.mivorio.dev599241.app626400;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an item's audio, from the assets folder or from the cache, to shared storage, adds it to
 * the MediaStore and makes it the default sound of the given RingtoneManager type. Broadcasts
 * RINGTONE_SET, or ERROR with its reason.
 */
public class SetRingtoneService extends IntentService {

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A missing item extra leaves item null; the NullPointerException that follows is caught below
    // as a RuntimeException and reported as ERROR.
    AudioItem item = (AudioItem)intent.getParcelableExtra("com.mivorio.dev599241.app626400.SetRingtoneService.AUDIO_ITEM");
    String folder = intent.getStringExtra("com.mivorio.dev599241.app626400.SetRingtoneService.AUDIO_FOLDER");
    // Without the type extra the sound becomes the phone ringtone.
    int type = intent.getIntExtra("com.mivorio.dev599241.app626400.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    Intent result = new Intent();
    result.addCategory(Intent.CATEGORY_DEFAULT);
    try {
      Uri soundUri;
      InputStream in;
      if (item.isAsset()) {
        // Asset paths are relative to the playlist's audio folder, as for the track info.
        in = getAssets().open(((folder != null) && !"".equals(folder)) ? (folder + "/" + item.uri) : item.uri);
      }
      else {
        // The path AudioCacheService downloads the item to.
        in = new FileInputStream(new AudioCacheMap().createFilePath(item.uri));
      }
      try {
        String directory = Environment.DIRECTORY_RINGTONES;
        // Only notification and alarm have their own folders; any other type value, TYPE_RINGTONE
        // included, goes to the ringtones folder.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
          directory = Environment.DIRECTORY_NOTIFICATIONS;
        }
        else if (type == RingtoneManager.TYPE_ALARM) {
          directory = Environment.DIRECTORY_ALARMS;
        }
        // The file keeps the last segment of the item's URI, so "a/b/bell.mp3" gives "bell.mp3",
        // and that name also drives the MIME guess below.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // At most one of the three flags is true, matching the type used to choose the folder
        // above.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Since Android 10 the MediaStore places the file itself; before, the app names its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        }
        else {
          File dir = Environment.getExternalStoragePublicDirectory(directory);
          //noinspection ResultOfMethodCallIgnored
          dir.mkdirs();
          values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
        }
        // A null row URI is turned into an IOException so it takes the same ERROR path as a failed
        // read.
        soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (soundUri == null) {
          throw new IOException("MediaStore did not take " + name);
        }
        OutputStream out = getContentResolver().openOutputStream(soundUri);
        try {
          byte[] buffer = new byte[8192];
          int count;
          while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
          }
        }
        finally {
          out.close();
        }
      }
      finally {
        in.close();
      }
      // Reached only after the copy finished and both streams closed, so the default is never set
      // to a row whose copy failed.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
      result.setAction("com.mivorio.dev599241.app626400.SetRingtoneService.RINGTONE_SET");
    }
    catch (IOException | RuntimeException e) {
      e.printStackTrace();
      result.setAction("com.mivorio.dev599241.app626400.SetRingtoneService.ERROR");
      result.putExtra("com.mivorio.dev599241.app626400.extra.ERROR_MESSAGE", e.toString());
    }
    // Sent on both paths; receivers must include CATEGORY_DEFAULT in their filter to match it.
    sendBroadcast(result);
  }
}
