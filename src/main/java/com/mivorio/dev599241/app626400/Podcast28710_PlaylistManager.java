/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each result
 * through broadcasts and a status kept in memory and in SharedPreferences. onHandleIntent chooses
 * the LOAD, EXPAND or SAVE path from the intent action. A loaded or expanded playlist goes into
 * the static currentPlaylist, which EXPAND and SAVE read, so those two need an earlier LOAD or a
 * call to setCurrentPlaylist. CANCEL is seen in onStartCommand on the main thread while earlier
 * work may still be running; it sets a volatile flag and marks the file or builder in use.
 * onDestroy marks work that has not finished.
 */
package com.mivorio.dev599241.app626400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast28710_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared with the rest of the app through getCurrentPlaylist and
   * setCurrentPlaylist and lasts beyond a single service instance while the process lives.
   */
  private static Playlist currentPlaylist;
  /**
   * The file object being loaded or saved, kept in a field so onStartCommand and onDestroy on the
   * main thread can mark it cancelled; volatile because onHandleIntent runs on another thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * The builder used by EXPAND, held here for the same cross-thread cancelling.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Set by CANCEL and never cleared in this class, so every later LOAD or EXPAND handled by the
   * same instance ends as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Read by broadcastError and onDestroy; setStatus keeps it equal to the persisted value.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Podcast28710_PlaylistManager()
  {
    super("Podcast28710_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Returns a playlist only when the file loads, is not cancelled, is not in the ERROR state and
   * is fresh enough. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
   * with the caller's LOADING status left unchanged after a cancel or an ERROR state without an
   * exception.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try
      {
        // The time is taken before loading, so the time spent reading does not add to the file's
        // age.
        long now = System.currentTimeMillis();
        playlistFile.load(this, fileName);
        if ((!playlistFile.isCancelled()) && (playlistFile.state != Playlist.PlaylistFile.FileState.ERROR))
        {
          long age = now - playlistFile.lastModified;
          // A modification time in the future counts as stale too. With the default of one day, a
          // file written 25 hours ago is stale.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = new Playlist(playlistFile, this, (byte)0);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * A null or empty name, or an IOException from opening, writing, flushing or closing, ends in
   * ERROR_SAVING and an ERROR broadcast. A successful write ends in SAVED and a PLAYLIST_SAVED
   * broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so a CANCEL can reach it; onDestroy leaves it alone while the status
      // is SAVING.
      playlistFile = new Playlist.PlaylistFile(playlist);
      Playlist.PlaylistFile file = playlistFile;
      try
      {
        if (file != null)
        {
          file.state = Playlist.PlaylistFile.FileState.RUNNING;
          DataOutputStream stream = null;
          try
          {
            // A private file, which overwrites any earlier one.
            stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
            file.write(stream);
            file.state = Playlist.PlaylistFile.FileState.FINISHED;
          }
          catch (IOException e)
          {
            file.state = Playlist.PlaylistFile.FileState.ERROR;
            // Rethrown so the finally block closes the stream first and the outer catch then
            // reaches the error status.
            throw e;
          }
          finally
          {
            // Runs on success and failure alike. The stream is closed even when flush fails, and an
            // IOException from flush or close also ends in ERROR_SAVING.
            if (stream != null)
            {
              try
              {
                stream.flush();
              }
              finally
              {
                stream.close();
              }
            }
          }
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.FILENAME", fileName);
          sendBroadcast(intent);
        }
        // Returning here keeps a successful save from falling through to the error status below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  // The status is also persisted so that other components can query it.
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the new status is stored before any broadcast that
        // follows it is sent.
        editor.commit();
      }
    }
  }
  
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      // Values are only ever written with name(), and valueOf throws IllegalArgumentException for
      // a string that names no constant.
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // Only pending or running work is marked, so finished or failed states are kept; a file being
    // saved is not marked.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.state == Playlist.PlaylistFile.FileState.PENDING) || (playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING))) {
      playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
    }
    if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.PENDING) || (playlistExpander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING))) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.FILENAME");
        // The default maximum age is one day.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if ((fileName != null) && (!"".equals(fileName)))
        {
          Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // Loading counts as cancelled if the CANCEL flag is set, if the file was marked, or if a
          // builder left from an earlier EXPAND is cancelled.
          if ((!cancelled) && ((playlistFile == null) || (!playlistFile.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
          {
            if (loadedPlaylist != null)
            {
              if (loadedPlaylist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast, so receivers can already read the new playlist through
                // getCurrentPlaylist.
                currentPlaylist = loadedPlaylist;
                loadedIntent.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              // Not cancelled but nothing loaded; the status extra says why, such as STALE,
              // NOT_FOUND or ERROR_LOADING.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              notLoadedIntent.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.STATUS", status.name());
              notLoadedIntent.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.FILENAME", fileName);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else if ("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.playlistId;
          // All four extras must name string-array resources; the default 0 is not a valid
          // resource ID.
          int filesResId = intent.getIntExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null name passes this test as well, and savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          Playlist expandedPlaylist;
          if (cancelled)
          {
            expandedPlaylist = null;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Kept in the field before building so a CANCEL that arrives during the build can
              // call cancel on it.
              playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.playlistId, sourcePlaylist.name);
              if (playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder builder = playlistExpander;
                builder.description = sourcePlaylist.description;
                builder.author = sourcePlaylist.author;
                builder.genre = sourcePlaylist.genre;
                builder.language = sourcePlaylist.language;
                // The builder takes its metadata from the current playlist and its tracks from the
                // four parallel resource arrays.
                expandedPlaylist = builder.setResources(files, titles, descriptions, trackTypes).build();
              }
              else
              {
                expandedPlaylist = null;
              }
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
          // Cancellation is checked after the build, so a cancel that arrives during the build
          // discards any playlist it returned.
          if (cancelled || ((playlistExpander != null) && (playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, the same order as on LOAD.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
              sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // With no current playlist there is no ID to report.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist also ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancelling is handled in onStartCommand.
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, which is why CANCEL can
    // reach work that onHandleIntent is already doing; super still queues the CANCEL intent.
    if ((intent != null) && ("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistFile != null) {
        playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
