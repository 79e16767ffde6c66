/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, sharing,
 * track info and ringtone setting for it through bound services and broadcasts. The playlist is
 * built from bundled string arrays, or, when it is expandable, from a playlist manager service
 * that loads, expands and saves it as a JSON file. The manager's answers arrive as broadcasts that
 * replace the playlist field, hand it to the audio service and refresh the adapter. onStart binds
 * the audio and cache services and registers four receivers, and onStop undoes each step, so the
 * service fields are only usable between the two. Menu choices and buttons become intents to the
 * audio or cache service, and a background task keeps each row's cache state in line with the
 * player and the files on storage.
 */
package com.mivorio.dev599241.app626400;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Podcast28710 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Dialog ids for the managed showDialog and removeDialog calls; onCreateDialog and
   * onPrepareDialog switch on these two values.
   */
  static final int DIALOG_SHOW_TRACK_INFO = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Static, so every instance shares it; it is only used by isParentReachable.
   */
  private static MivorioActivity.NavigationHelper helper = new MivorioActivity.NavigationHelper();

  /**
   * Gates the download and download-and-play entries of the item context menu; the cancel and
   * stream entries do not depend on it.
   */
  private static boolean downloadEnabled = true;

  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView timeCurrentView;
  /**
   * Last text given to setStatusText, kept so onSaveInstanceState can store it and onCreate can
   * put it back on the title view after recreation.
   */
  private String statusText;

  /**
   * The list the adapter shows. It is replaced whole when the manager broadcasts a loaded or
   * expanded list, and swapped for the audio service's own copy when the service already plays an
   * equal list.
   */
  private Playlist playlist;
  /**
   * Set when the binding connects and cleared in onDestroy. It stays null until the bind
   * completes, so every use checks it first.
   */
  private AudioService audioService;
  /**
   * Set when the cache binding connects; null until then, so each use tests it or falls back to
   * sending an intent.
   */
  private AudioCacheService audioCache;

  protected LinearLayoutManager layoutManager;
  protected RecyclerView recyclerView;

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  private AudioCacheStore cachedData;
  /**
   * Only the newest sync task is held here; onStop cancels that one and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * The refresh item of the options menu, kept so the spinner can be started or stopped. Null
   * before the menu is built or when the menu has no refresh item.
   */
  private MenuItem refreshMenuItem;

  /**
   * Scroll offset of the track info text, read in onSaveInstanceState and reapplied in
   * onPrepareDialog so recreation keeps the reader's place.
   */
  int trackInfoScrollY;
  /**
   * Texts for the track info dialog. A null or empty value hides that section in onPrepareDialog,
   * and all of them survive recreation through the saved state bundle.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  /**
   * Item whose info is being fetched. The context menu sets it before showing the progress dialog,
   * and onPrepareDialog reads it to start the task.
   */
  AudioItem pendingItem;
  /**
   * The running info task, cancelled when the progress dialog is cancelled or the activity is
   * destroyed.
   */
  InfoLoadTask infoTask;
  /**
   * True while the info dialog should be on screen; restored in onCreate and cleared by both the
   * dialog's OK button and its cancel.
   */
  boolean showingTrackInfo;
  /**
   * Uri of the last stream whose status page gave no metadata, so onPrepareDialog does not fetch
   * it again. Volatile so a write made on one thread is seen by reads on another.
   */
  volatile String lastBadHtml;

  /**
   * -1 until onCreate fills it from AppInfo.getLabelId; later passed to AppInfo.getLabel for the
   * fallback share text.
   */
  int themeColor = -1;

  /**
   * Whether the list comes from the manager service; it decides whether onRestart reloads and
   * onStop saves.
   */
  private boolean playlistExpandable;
  /**
   * Set when the spinner is asked for before the menu exists; onCreateOptionsMenu starts it once
   * the refresh item is there. Saved with the instance state.
   */
  private boolean refreshSpinnerPending;
  /**
   * Whether the options menu keeps its refresh item; saved with the instance state.
   */
  private boolean needRefreshAction;
  /**
   * When true, the next service connection or adapter refresh starts track 0 and then clears it;
   * onCreate sets it false.
   */
  private boolean needsInitialSync;
  /**
   * Set while the activity hands out its retained object for a configuration change and cleared
   * again in onPause.
   */
  private boolean retainingInstance;

  private int toolbarColor;
  private int swatchColor = 0xdfffffff;
  private int swatchTextColor = 0xdfffffff;

  /**
   * The permission request in flight: type 1, 2 or 3 for ringtone, notification or alarm, and the
   * row it is for. -1 in both means none. They outlive the asynchronous permission and settings
   * round trips and are cleared when those end.
   */
  private int pendingPermissionType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Context menu groups 1 to 3 act only when their flag is true; the share group 4 needs
   * shareMenuEnabled both to be offered and to act.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = true;
  /**
   * Keeps the share item of the options menu shown as an action; when false the item is removed
   * from the menu.
   */
  private boolean shareActionEnabled = true;

  /**
   * Connection to service for playing the tracks.
   */
  private boolean serviceBound = false;
  /**
   * Set when bindService is called and cleared in onStop, so onStart does not bind a second time
   * while a connection is still pending.
   */
  private boolean serviceBindRequested = false;
  /**
   * Receives the audio service once bound and reconciles the service's playlist with this
   * activity's before anything plays.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder carries a reference to the service; get() on it gives the service object, which
      // is cast to AudioService.
      audioService = (AudioService)((LocalBinder)service).serviceReference.get();
      serviceBound = true;

      // Nothing is handed over until both sides exist; if the list is still loading, the manager
      // broadcast handler does the handover later.
      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          // When the service already plays an equal list, its copy replaces ours so the current
          // index and playback state shown in the rows are the service's.
          if (playlist.isSameAs(servicePlaylist)) {
            /*
             * The current playlist is playing in the service; use the
             * service's copy as our in-memory playlist.
             */
            playlist = servicePlaylist;
            audioService.playerType = 2;
            audioService.setCacheAvailable(true);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // The service has no tracks yet, so it takes this activity's list. A service that holds
          // a different, non-empty list keeps it untouched.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setCacheAvailable(true);
        }

        // Cache states depend on the service's current item, so they are resynced now that the
        // service is known.
        startCacheSync();

        if (needsInitialSync) {
          playTrack(0);
          needsInitialSync = false;
        }
      }
      // The goto current track entry depends on audioService being set, so the menu is prepared
      // again.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private boolean cacheBound;
  private boolean cacheBindRequested;
  /**
   * Receives the download cache service and hands it to the adapter and the sync task.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCache = (AudioCacheService)((LocalBinder)service).serviceReference.get();
      cacheBound = true;

      // Points the cache at this activity's own data file before anything reads states from it.
      audioCache.switchCache("Podcast28710_cache.dat");
      // Tells the service it may play cached files, but only when it is playing this activity's
      // list.
      if ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist())) {
        audioService.setCacheAvailable(true);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        // The adapter reads each row's download state and saved progress from the cache when
        // drawing.
        adapter.setCache(audioCache);
      }

      startCacheSync();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Clearing the adapter's cache stops rows from reading a service that is gone.
      cacheBound = false;
      cachedData = null;
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCache(null);
      }
    }
  };

  /**
   * Display rotation read at the end of onCreate; -1 until then or when no display is returned.
   */
  private int displayRotation = -1;

  /**
   * Visibility the time text gets on the next blink; flipped after each run.
   */
  private boolean timeBlinkVisible = false;
  /**
   * Each run toggles the current time view between visible and invisible; BlinkController decides
   * when and how often it runs.
   */
  private BlinkController blinkTask = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentView != null) {
        if (timeBlinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        }
        else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        timeBlinkVisible = !timeBlinkVisible;
      }
    }
  });
  /**
   * Updates the seek bar and time text from the service and reposts itself every second while the
   * service plays; once playback stops it ends after one last update.
   */
  private Runnable progressTask = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 means the service has no position; the bar is set to -1 and the text shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.formatMillis(position));
          }
          else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressTask, 1000L);
          }
        }
      }
    }
  };

  /**
   * Created with the activity on the main thread, so posted runnables run there; task callbacks
   * use it before touching dialogs or toasts.
   */
  private final Handler handler = new Handler();

  /**
   * Default play mode, read from PodcastPreferences on every onStart.
   */
  private PlaybackSource playbackSource = PlaybackSource.STREAM;

  /**
   * One toast reused by setRepeatMode, so quick taps replace its text instead of queueing a new
   * toast each time.
   */
  private Toast toast = null;

  /**
   * Lower-cases the type name and appends _event, giving podcast_event.
   */
  private static String getAnalyticsEventName() {
    String activityType = "Podcast";
    return "" + activityType.toLowerCase() + "_event";
  }

  /**
   * As written the result is SEQUENTIAL: the local starts with that non-null value, so the
   * playlist and the service are not consulted.
   */
  private Playlist.PlayOrder getPlayOrder() {
    Playlist.PlayOrder defaultPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
    Playlist.PlayOrder playOrder = defaultPlayOrder;
    if (playOrder == null) {
      if (playlist != null) {
        playOrder = playlist.playOrder;
      }
      else if (audioService != null) {
        playOrder = audioService.getPlayOrder();
      }
      else {
        playOrder = defaultPlayOrder;
      }
    }
    return playOrder;
  }

  /**
   * Construct a string that can be used to describe the input item in
   * this activity: its title, followed by artist, album and date where
   * known, followed by its URI.
   */
  private String describeItem(AudioItem item) {
    String trackData = "";
    if (item != null) {
      // With a title the text is the title, an optional parenthesised list of artist, album and
      // formatted date, then a space and the uri. Example: title Ep 1, artist Ann, album Live and
      // no year give Ep 1 (Ann, Live), a space, then the uri.
      if ((item.title != null) && (item.title.length() > 0)) {
        trackData = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        if (hasArtist || hasAlbum || hasYear) {
          trackData += " (";
          if (hasArtist) {
            trackData += artist;
            if (hasAlbum) {
              trackData += ", ";
              trackData += album;
            }
            if (hasYear) {
              trackData += ", ";
              // DateParser turns the year string into a date, and DateUtils shows it as a date
              // with an abbreviated month in the device's locale.
              trackData += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
          }
          else if (hasAlbum) {
            trackData += album;
            if (hasYear) {
              trackData += ", ";
              trackData += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
            }
          }
          else if (hasYear) {
            trackData += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
          }
          trackData += ")";
        }
        if (trackData.length() > 0) {
          trackData += " ";
        }
        trackData += item.uri;
      }
      else {
        // Without a title only the uri is used; a null or empty uri leaves the text empty.
        String filename = item.uri;
        if ((filename != null) && (filename.length() > 0)) {
          trackData = item.uri;
        }
        else {
          trackData = "";
        }
      }
    }
    // Every path, a null item included, ends in the listening_to format string with the built text
    // as its argument.
    return getString(R.string.listening_to, trackData);
  }

  /**
   * The type is reused as the permission request code, so onRequestPermissionsResult can tell
   * which sound to set for the saved row.
   */
  private void requestStoragePermission(int type, int trackIndex) {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // We don't have permission to write to external storage
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Explain first, then request the permission if the user agrees.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // showConfirmDialog passes this one listener to both buttons, so the which argument
            // tells OK from Cancel.
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Podcast28710.this, new
                  String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingPermissionType);
              }
              break;
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
              break;
              default: {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this, new
          String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      }
    }
    else {
      // We have permission, do the thing.
      switch (type) {
        // Types 1, 2 and 3 map to ringtone, notification and alarm; any other type does nothing
        // but still clears the pending request.
        case 1:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingPermissionType = -1;
      pendingTrackIndex = -1;
    }
  }

  private void loadPlaylist(long maxAgeMillis) {
    // Asks the manager service to load the saved JSON list, with the age limit passed as an extra.
    // Its loaded and not-loaded broadcasts are handled in PlaylistManagerReceiver.
    Intent i = new Intent("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.action.LOAD", null, this, Podcast28710_PlaylistManager.class);
    i.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.FILENAME", "Podcast28710_playlist.json");
    i.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(i);
  }

  /**
   * Called from task callbacks. Clearing the task and pending item first means a later cancel of
   * the progress dialog finds no task. The dialog work is posted so it runs on the main thread.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // The progress dialog is removed, not dismissed, so the next request builds a fresh one
          // and onPrepareDialog starts a new task for it.
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, metadata);
          // A new track's info opens at the top; only recreation restores a saved offset.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_SHOW_TRACK_INFO);
          isDifferentFromLastHtml(item.uri);
        }
      });
    }
  }

  /**
   * The steps of showTrackInfo, for TrackDetailsListener and TrackInfoRunnable: drop the running
   * task, drop the pending item, scroll the dialog to its top.
   */
  void clearTrackInfoDialog() {
    // Clears only infoTask; the pending item and scroll offset are cleared by the two methods
    // below.
    infoTask = null;
  }

  void prepareTrackInfoDialog() {
    pendingItem = null;
  }

  void refreshTrackInfoFields() {
    trackInfoScrollY = 0;
  }

  private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
    // Null and the very object empty() returns fall to the plain title; the check is by reference,
    // not equality.
    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
      String sep = System.getProperty("line.separator");
      if (metadata.getSongTitle().length() > 0) {
        // Example: item title Morning Show and song title Blue give Morning Show, two line
        // separators, then Blue.
        trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
      }
      else {
        trackInfoTitle = item.title;
      }
      // A non-zero stream status reads as online. The current, peak and max listener lines and the
      // bitrate follow, each after a line separator.
      trackInfoShoutcast = metadata.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
      trackInfoShoutcast += (sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
      trackInfoShoutcast += (sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners));
      trackInfoShoutcast += (sep + getString(R.string.metadata_max_listeners, metadata.maxListeners));
      trackInfoShoutcast += (sep + getString(R.string.metadata_bitrate, metadata.bitrate));
    }
    else {
      trackInfoTitle = item.title;
      trackInfoShoutcast = "";
    }
    // Only tag reading fills artist, album and year, so for stream info these three sections are
    // hidden.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // The same listener handles OK and Cancel; back or a touch outside the dialog goes to the
    // cancel listener.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  private boolean isCachedFileOnDisk(String uri) {
    // False with no cache service or an empty uri; otherwise checks whether the file at the
    // cache's path for that uri exists.
    return (audioCache != null) && (uri != null) && (uri.length() > 0) && new File(audioCache.getFilePath(uri)).exists();
  }

  private boolean isDifferentFromLastHtml(String htmlName) {
    // True for a non-null name that differs from the last failed stream; while lastBadHtml is null
    // any non-null name differs.
    return ((htmlName != null) && !htmlName.equals(lastBadHtml));
  }

  /**
   * From Android M writing system settings needs the user to allow it on a settings page, which
   * this explains first. Request code 50 brings the answer to onActivityResult, which then goes on
   * to the storage permission.
   */
  private void requestWriteSettingsPermission(final int type, final int trackIndex) {
    pendingPermissionType = type;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Opens the write settings page for this package.
            intent.setData(Uri.parse("package:com.mivorio.dev599241.app626400"));
            startActivityForResult(intent, 50);
          }
          break;
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
          break;
          default: {
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  /*
   * Hands the given playlist to the audio service, keeping the service's
   * current track if the service is playing the same playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing until the service and a new list exist; the handover itself happens whether or
    // not the service had a list.
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureInitialized();
        Playlist current = playlist;
        boolean isEqual;
        // current is the playlist field, which the callers have already set to newPlaylist,
        // compared field by field with the service's copy.
        if (current == servicePlaylist) {
          isEqual = true;
        }
        else if (current instanceof Playlist) {
          isEqual = ObjectUtils.equal(servicePlaylist.title, current.title) &&
            ObjectUtils.equal(servicePlaylist.itemAction, current.itemAction) &&
            ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode) &&
            ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder) &&
            ObjectUtils.equal(servicePlaylist.playOrder, current.playOrder) &&
            ObjectUtils.equal(servicePlaylist.lastModified, current.lastModified) &&
            ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) &&
            ObjectUtils.equal(servicePlaylist.maxItems, current.maxItems) &&
            ObjectUtils.equal(servicePlaylist.items, current.items) &&
            ObjectUtils.equal(servicePlaylist.name, current.name);
        }
        else {
          isEqual = false;
        }
        // When they differ but describe the same list, the service's current track is located in
        // the new list so playback keeps its place; a different list returns early and the service
        // keeps its own.
        if (!isEqual) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int trackIndex = servicePlaylist.getCurrentIndex();
          // The index the service's list reports is kept only if its item is the one the service
          // plays; otherwise the item is searched for.
          if ((trackIndex == -1) || !AudioItem.same(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
            AudioItem serviceCurrentItem = audioService.getCurrentItem();
            if (serviceCurrentItem != null) {
              trackIndex = -1;
              if ((newPlaylist.items != null) && (serviceCurrentItem != null)) {
                final int size = newPlaylist.items.size();
                for (int j = 0; j < size; j++) {
                  // Equality first, then a lookup by uri. Example: the service plays index 3 of
                  // the old list and the new list adds one episode at the top; the item is found
                  // at 4, which becomes the current index.
                  if (serviceCurrentItem.equals(newPlaylist.items.get(j))) {
                    trackIndex = j;
                    break;
                  }
                }
              }
              if (trackIndex == -1) {
                // Not found as the same object; look it up by URI.
                trackIndex = newPlaylist.indexOf(serviceCurrentItem.uri);
              }
            }
            else {
              trackIndex = -1;
            }
          }
          // -1 or an index out of range leaves the new list's current index as it was built.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // Copies the service's state so the rows show it; reached for every service playlist,
        // equal or not.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // Also reached when the service had no list at all.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  private void setStatusText(String message) {
    statusText = message;
    // Looked up lazily because playTrack and onStop drop the view reference.
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(message);
    }
  }

  private void playTrack(int trackIndex) {
    if (playlist != null) {
      // The index is set on this activity's list, but the item is taken from the adapter's list,
      // which refreshAdapter and the service connection set alongside it.
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (adapter.playlist != null) ? adapter.playlist.getItem(trackIndex) : null;
    }
    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setCacheAvailable(true);
      // The play action comes from the service, and the intent targets the service's own class.
      String action = audioService.getPlayAction();
      Intent i = new Intent(action, null, this, audioService.getClass());
      i.putExtra("com.mivorio.dev599241.app626400.extra.TRACK_INDEX", trackIndex);
      if (audioCache != null) {
        // A saved progress of 0 or more is sent as the seek target, so a partly heard episode
        // resumes where it stopped; a negative value means none is stored.
        int millis = audioCache.getProgress(item.uri);
        if (millis >= 0) {
          i.putExtra("com.mivorio.dev599241.app626400.extra.SEEK_TO", millis);
        }
      }
      startService(i);
      // Forces setStatusText to look the title view up again.
      trackTitleView = null;
      // Starting the service gives no reference to it; binding with the same intent does, and the
      // flag keeps bindAudioService from binding again.
      if (serviceBound == false) {
        serviceBindRequested = true;
        bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  private void setAsSound(int trackIndex, final int soundType) {
    String state = Environment.getExternalStorageState();
    // The request goes ahead only on mounted, writable external storage; a read-only mount fails
    // this test.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item != null) {
          // A live stream has no file that could become a sound, so a toast names the sound type
          // instead.
          if (item.type.isLiveStream()) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType)), Toast.LENGTH_LONG);
            toast.show();
          }
          else {
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            boolean hasCellular = true;
            // A phone type of NONE means no cellular radio; then ringtones are refused while
            // notification and alarm sounds still go ahead. A null TelephonyManager counts as
            // cellular.
            if ((tm != null) && (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
              hasCellular = false;
            }
            if ((hasCellular == false) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
              // The item, the playlist's audio folder and the sound type travel as extras to
              // SetRingtoneService.
              Intent i = new Intent(this, SetRingtoneService.class);
              i.putExtra("com.mivorio.dev599241.app626400.SetRingtoneService.AUDIO_ITEM", item);
              i.putExtra("com.mivorio.dev599241.app626400.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
              i.putExtra("com.mivorio.dev599241.app626400.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(i);
            }
          }
        }
        else {
          Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
          toast.show();
        }
      }
      else {
        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
        toast.show();
      }
    }
    else {
      Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType)), Toast.LENGTH_LONG);
      toast.show();
    }
  }

  private String soundTypeLabel(int soundType) {
    String label;
    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        label = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        label = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        label = getString(R.string.alarm_sound);
        break;
      default:
        // Only the three RingtoneManager types used in this class are valid; any other value
        // throws.
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return label;
  }

  private void expandPlaylist() {
    // Starts a rebuild of the list from the bundled arrays in the manager service and asks it to
    // save the result to the JSON file.
    final Intent i = new Intent("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast28710_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Podcast28710/podcast_playlist_626400_599241_28710";
    builder.expandMode = Playlist.ExpandMode.MANUAL;
    builder.playOrder = getPlayOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.itemAction = "com.mivorio.dev599241.app626400.Podcast28710_Episode";
    // An empty list carrying the name and settings goes to the manager through its static slot,
    // set before startService is called.
    Podcast28710_PlaylistManager.setCurrentPlaylist(builder.build());

    i.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28710_track_files);
    i.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28710_track_titles);
    i.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28710_track_descriptions);
    i.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28710_track_types);
    i.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.FILENAME", "Podcast28710_playlist.json");
    i.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(i);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
    // onStop.
    startRefreshAnimation();
  }

  private void refreshAdapter() {
    if (recyclerView != null) {
      /*
       * If the list already has an adapter, give it the new playlist;
       * otherwise create one.
       */
      if (recyclerView.getAdapter() == null) {
        // The adapter gets this activity as click and context menu listener, and the cache, which
        // may still be null.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCache));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
          if (audioCache != null) {
            adapter.setCache(audioCache);
          }
        }
      }

      // Scroll to the saved list position.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        // listIndex is written by savePosition; 0 when nothing was saved.
        int scrollTo = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(scrollTo);
        }
      }

      // Track 0 plays only when needsInitialSync is set and the service is stopped, or paused on
      // another list.
      if (needsInitialSync && (playlist != null) && (audioService != null)) {
        boolean servicePlaylistLoaded = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !servicePlaylistLoaded)) {
          playTrack(0);
        }
        needsInitialSync = false;
      }
    }
  }

  private void savePosition() {
    if (layoutManager != null) {
      // -1 when no row is fully visible, stored as 0.
      int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstItem == -1) {
        firstItem = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstItem);
          if (playlist != null) {
            // Playback state and current track are stored with the scroll position.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are stored before onPause returns.
          editor.commit();
        }
      }
    }
  }

  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      // Looked up lazily because the view may not have been found yet.
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * True only when both sides exist and the service plays a list equal to ours; broadcasts and the
   * prev and next buttons depend on this.
   */
  private boolean isPlayingPlaylist() {
    return
      (audioService != null) &&
      (playlist != null) &&
      playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before Android M apps may write settings without asking.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      // Expanding the refresh item's action view shows the spinner.
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinnerPending = false;
    }
    else {
      // The menu isn't ready yet; start once it is.
      refreshSpinnerPending = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Cleared even with no menu, so a later menu does not start a spinner for work that has ended.
    refreshSpinnerPending = false;
  }

  private void savePlaylist() {
    Intent i = new Intent("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.action.SAVE", null, this, Podcast28710_PlaylistManager.class);
    i.putExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.FILENAME", "Podcast28710_playlist.json");
    // The intent carries only the file name; the list itself goes through the static
    // setCurrentPlaylist, set before the service starts.
    Podcast28710_PlaylistManager.setCurrentPlaylist(playlist);
    startService(i);
  }

  private void startCacheSync() {
    // A new task per call; an earlier one keeps running, and only the newest is held for
    // cancelling in onStop.
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute(new Void[0]);
    }
  }

  private void bindAudioService() {
    // Both flags are cleared in onStop, so each start binds at most once.
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent i = new Intent("com.mivorio.dev599241.app626400.audio.action.START", null, this, AudioService.class);
      // Player type 2 is the same value this activity writes to playerType everywhere.
      i.putExtra("com.mivorio.dev599241.app626400.extra.PLAYER_TYPE", 2);
      bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    // The mode is stored under REPEAT_MODE in a named preferences file, not in this activity's
    // private preferences.
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev599241.app626400.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev599241.app626400.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // A download state changed, so every row is redrawn.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev599241.app626400.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev599241.app626400.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        // Only uris in this activity's list are acted on.
        String fromUri = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          int trackIndex = -1;
          if (playlist != null) {
            trackIndex = playlist.indexOf(fromUri);
          }
          /*
           * AUTOPLAY is set when the user chose "download and play";
           * play the file now that it is here.
           */
          if ((trackIndex != -1) && intent.getBooleanExtra("com.mivorio.dev599241.app626400.extra.AUTOPLAY", false)) {
            if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.playerType = 2;
              audioService.setCacheAvailable(true);
            }
            // The service is started to play the downloaded track, then bound so the controls get
            // a reference.
            Intent i = new Intent("com.mivorio.dev599241.app626400.audio.action.PLAY", null, Podcast28710.this, AudioService.class);
            i.putExtra("com.mivorio.dev599241.app626400.extra.TRACK_INDEX", trackIndex);
            i.putExtra("com.mivorio.dev599241.app626400.extra.PLAYER_TYPE", 2);
            startService(i);
            bindAudioService();
          }
        }
      }
      else if ("com.mivorio.dev599241.app626400.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");
        if ((fromUri != null) && (fromUri.length() > 0)) {
          if (playlist != null) {
            if (playlist.indexOf(fromUri) != -1) {
              Toast.makeText(Podcast28710.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      else if ("com.mivorio.dev599241.app626400.AudioCache.broadcast.LOADED".equals(action)) {
        String cacheName = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILENAME");
        // Only a load of this activity's own cache file triggers a resync and redraw.
        if ((cacheName != null) && cacheName.equals("Podcast28710_cache.dat")) {
          startCacheSync();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("com.mivorio.dev599241.app626400.AudioCache.broadcast.CANCELLED".equals(action)) {
      }
      else if ("com.mivorio.dev599241.app626400.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.ERROR_MESSAGE");
        if ((message != null) && (message.length() > 0)) {
          Toast.makeText(Podcast28710.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts are ignored unless the service plays this activity's list, so another list's
      // progress never shows here; the check also means audioService is non-null below.
      if (isPlayingPlaylist()) {
        if ("com.mivorio.dev599241.app626400.broadcast.STATE_CHANGED".equals(action)) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.mivorio.dev599241.app626400.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.mivorio.dev599241.app626400.extra.SEEK_POSITION", 0);
            // The position is in milliseconds, the unit of the service's duration.
            seekBar.setMax(audioService.getDuration());
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.formatMillis(seekPosition));
          }
        }
        else if ("com.mivorio.dev599241.app626400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        }
        else if ("com.mivorio.dev599241.app626400.broadcast.TRACK_CHANGED".equals(action)) {
        }
        else if ("com.mivorio.dev599241.app626400.broadcast.ERROR".equals(action)) {
          String message = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.ERROR_MESSAGE");
          if (message != null) {
            setStatusText(message);
          }
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the list is replaced: true when the service exists and has no list or
        // one equal to ours, which also means audioService is non-null where it is used.
        boolean servicePlaylistEqualsCurrent = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder playOrder = getPlayOrder();

        final Playlist loadedPlaylist = Podcast28710_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          // Repeat resets to OFF and the play order comes from getPlayOrder on each load.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          // The service keeps its place, the adapter shows the new list, and the list is written
          // back to the JSON file.
          syncServicePlaylist(playlist);
          refreshAdapter();
          savePlaylist();
          if (servicePlaylistEqualsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      }
      else if ("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved list, so it is rebuilt from the bundled arrays; the result comes back as
        // PLAYLIST_EXPANDED.
        expandPlaylist();
      }
      else if ("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean servicePlaylistEqualsCurrent = !((audioService == null) || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder playOrder = getPlayOrder();

        final Playlist loadedPlaylist = Podcast28710_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          // No save here: the expand request already set SAVE_AFTER_EXPANDING.
          syncServicePlaylist(playlist);
          refreshAdapter();
          if (servicePlaylistEqualsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        stopRefreshAnimation();
      }
      else if ("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.mivorio.dev599241.app626400.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a status name that PlaylistStatus does not
          // have.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev599241.app626400.SetRingtoneService.RINGTONE_SET".equals(action)) {

      }
      else if ("com.mivorio.dev599241.app626400.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  @Override
  public final void onEpisodeClick(int trackId) {
    // Negative ids are ignored. The list goes to the episode screen through the static slot, and
    // the screen opens through AdHelper's interstitial step.
    if (trackId >= 0) {
      Intent detailIntent = new Intent(this, Podcast28710_Episode.class);
      // CLEAR_TOP reuses an episode screen already in the task, closing the screens above it.
      detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      detailIntent.putExtra("TRACK_INDEX", trackId);
      Podcast28710_PlaylistManager.setCurrentPlaylist(playlist);
      AdHelper.showInterstitialThen(this, new IntentLauncher(this, detailIntent));
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Each entry uses the row position as its item id and a group id that onContextItemSelected
    // switches on.
    if ((playlist != null) && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      String uri;
      CacheItem.CacheState downloadState;
      boolean addContextItem;
      // Without the cache service only the share entry is offered.
      if (audioCache != null) {
        // Remote items not yet in the cache get download, cancel and stream entries; local or
        // cached items take the play branch.
        if ((item != null) && item.isRemote() && !item.isLocalFile() && (audioCache.isCached(item.uri) == false)) {
          // Not downloaded yet.
          if (downloadEnabled) {
            uri = item.uri;
            addContextItem = false;
            if (audioCache != null) {
              downloadState = audioCache.getStatus(uri);
              // Example: a QUEUED item offers no download entries, while a STOPPED one offers
              // both; download and play is dropped only while the item streams.
              addContextItem =
                (downloadState != CacheItem.CacheState.QUEUED) &&
                  (downloadState != CacheItem.CacheState.DOWNLOADING) &&
                  (downloadState != CacheItem.CacheState.DOWNLOADED) &&
                  (downloadState != CacheItem.CacheState.PLAYING);
            }
            if (addContextItem) {
              if (audioCache.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
          }
          uri = item.uri;
          // Cancel is offered only while the item is downloading.
          addContextItem = (audioCache != null) && (audioCache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);
          if (addContextItem) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
          }

          uri = item.uri;
          addContextItem = false;
          if (audioCache != null) {
            downloadState = audioCache.getStatus(uri);
            // Stream is offered unless the item is already streaming, downloading, downloaded or
            // playing.
            addContextItem =
              (downloadState != CacheItem.CacheState.STREAMING) &&
                (downloadState != CacheItem.CacheState.DOWNLOADING) &&
                (downloadState != CacheItem.CacheState.DOWNLOADED) &&
                (downloadState != CacheItem.CacheState.PLAYING);
          }
          if (addContextItem) {
            menu.add(14, position, 0, R.string.audio_context_menu_stream);
          }

          // Pause, stop and rewind for the current track read the live service state here.
          boolean isPlayingPlaylist = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
          boolean isCurrentTrack = isPlayingPlaylist && playlist.isCurrentIndex(position);
          if (isCurrentTrack && audioService.isPlaying()) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
          }
          if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCache.getProgress(item.uri) > 0) {
            // For other rows rewind shows only when the cache holds a saved position.
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
        }
        else {
          boolean isPlayingPlaylist = (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
          boolean isCurrentTrack = isPlayingPlaylist && playlist.isCurrentIndex(position);
          // This branch reads the state from the playlist, which syncServicePlaylist fills from
          // the service.
          AudioService.PlaybackState serviceState = playlist.playbackState;
          // Play shows for every row except the current one while it plays.
          if (!isCurrentTrack || (serviceState != AudioService.PlaybackState.Playing)) {
            menu.add(15, position, 0, R.string.audio_context_menu_play);
          }
          if (isCurrentTrack) {
            if ((serviceState == AudioService.PlaybackState.Playing) || (serviceState == AudioService.PlaybackState.Preparing)) {
              menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            // Stop shows for the current track unless it is already stopped.
            if (serviceState != AudioService.PlaybackState.Stopped) {
              menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if ((audioService != null) && (audioService.getCurrentPosition() > 0)) {
              menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (audioCache.getProgress(item.uri) > 0) {
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
          }
          // Delete shows only for items whose file is in the cache.
          if ((item != null) && audioCache.isCached(item.uri)) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast28710_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return helper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the settings page started by requestWriteSettingsPermission.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // We previously didn't have permission, now we do.
        if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
          // Both pending values must still be set; the storage check then runs and may set the
          // sound at once.
          requestStoragePermission(pendingPermissionType, pendingTrackIndex);
        }
      }
      else {
        // The user refused to give us permission.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      // Hands the list to the service and plays its current track, or track 0 without a list.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          String action = audioService.getPlayAction();
          Intent i = new Intent(action, null, this, audioService.getClass());
          i.putExtra("com.mivorio.dev599241.app626400.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          i.putExtra("com.mivorio.dev599241.app626400.extra.PLAYER_TYPE", 2);
          startService(i);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          String action = audioService.getPauseAction();
          Intent i = new Intent(action, null, this, audioService.getClass());
          startService(i);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          String action = audioService.getStopAction();
          Intent i = new Intent(action, null, this, audioService.getClass());
          startService(i);
        }
      }
      else if (viewId == R.id.prev) {
        // When the service plays this list the service moves back; otherwise only the highlighted
        // track in our list moves and the rows redraw.
        if (isPlayingPlaylist()) {
          String action = audioService.getPreviousAction();
          Intent i = new Intent(action, null, this, audioService.getClass());
          startService(i);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }
      }
      else if (viewId == R.id.next) {
        // Same split as prev: the service moves when it plays this list, otherwise only our list's
        // current index advances.
        if (isPlayingPlaylist()) {
          String action = audioService.getNextAction();
          Intent i = new Intent(action, null, this, audioService.getClass());
          startService(i);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
          toast.show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        Playlist.PlayOrder currentPlayOrder = getPlayOrder();
        String confirmedString = "";
        if (currentPlayOrder == Playlist.PlayOrder.SEQUENTIAL) {
          currentPlayOrder = Playlist.PlayOrder.SHUFFLE;
          confirmedString = getString(R.string.audio_shuffle_is_on);
        }
        else {
          currentPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
          confirmedString = getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for the new
        // mode; without a playlist it starts from OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode currentRepeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        String confirmedString = "";
        switch (currentRepeatMode) {
          case OFF:
            confirmedString = getString(R.string.repeating_current_song);
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, confirmedString);
            break;
          case ONE_TRACK:
            confirmedString = getString(R.string.repeating_all_songs);
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, confirmedString);
            break;
          case ALL_TRACKS:
            confirmedString = getString(R.string.repeat_is_off);
            setRepeatMode(Playlist.RepeatMode.OFF, confirmedString);
            break;
          default:
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled;
    int id = item.getItemId();
    // Id -1 is not a row position, so the item is left to the superclass.
    if (id != -1) {
      int groupId = item.getGroupId();
      // Group ids match those set in onCreateItemContextMenu, and the item id is the row position.
      switch (groupId) {
        case 1: { // set as ringtone
          if (ringtoneMenuEnabled) {
            // Setting a sound needs write settings first, then storage; each step asks the user
            // when it is missing.
            if (canWriteSettings()) {
              requestStoragePermission(1, id);
            }
            else {
              requestWriteSettingsPermission(1, id);
            }
          }
          break;
        }
        case 2: { // set as notification sound
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(2, id);
            }
            else {
              requestWriteSettingsPermission(2, id);
            }
          }
          break;
        }
        case 3: { // set as alarm sound
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestStoragePermission(3, id);
            }
            else {
              requestWriteSettingsPermission(3, id);
            }
          }
          break;
        }
        case 4: { // share
          if (shareMenuEnabled) {
            String data = "";
            Intent shareIntent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(id);
              if (audioItem != null) {
                // The share text describes the tapped item, with the app label as fallback.
                data = describeItem(audioItem);
                if (data.length() == 0) {
                  data = getString(R.string.listening_to, AppInfo.getLabel(this, themeColor));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, data);
              }
              else {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
              }
            }
            else {
              Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
              toast.show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        }
        case 6: { // track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              boolean isLiveStream = audioItem.type.isLiveStream();
              // The progress dialog's onPrepareDialog reads pendingItem and starts the info task.
              pendingItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        case 11: { // download and play
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if ((audioItem != null) && audioItem.isRemote() && (audioItem.type.isLiveStream() == false)) {
              if (audioCache != null) {
                // The third argument matches the AUTOPLAY extra sent by intent below: true here,
                // false for a plain download.
                audioCache.download(audioItem.uri, false, true);
              }
              else {
                // Without a bound cache the request goes by intent, and startService creates the
                // service if needed.
                Intent i = new Intent("com.mivorio.dev599241.app626400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI", audioItem.uri);
                i.putExtra("com.mivorio.dev599241.app626400.extra.AUTOPLAY", true);
                startService(i);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;
        }
        case 12: { // download
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if ((audioItem != null) && audioItem.isRemote() && (audioItem.type.isLiveStream() == false)) {
              if (audioCache != null) {
                audioCache.download(audioItem.uri, false, false);
              }
              else {
                Intent i = new Intent("com.mivorio.dev599241.app626400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI", audioItem.uri);
                i.putExtra("com.mivorio.dev599241.app626400.extra.AUTOPLAY", false);
                startService(i);
              }
            }
          }
          break;
        }
        case 13: { // cancel download
          if ((playlist != null) && (audioCache != null)) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              audioCache.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case 14: { // stream
          // Stream and play both go through playTrack, which resumes at the saved progress.
          playTrack(id);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 15: { // play
          playTrack(id);
          getAnalyticsEventName();
          getActivityTitleForAnalytics();
          break;
        }
        case 16: { // pause
          if ((audioService != null) && (playlist != null)) {
            // Pause and stop act only when the row is the service's current track of this list.
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
            if (isCurrentTrack) {
              audioService.playerType = 2;
              audioService.setCacheAvailable(true);
              String action = audioService.getPauseAction();
              Intent i = new Intent(action, null, this, audioService.getClass());
              startService(i);
            }
          }
          break;
        }
        case 17: { // stop
          if ((audioService != null) && (playlist != null)) {
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
            if (isCurrentTrack) {
              audioService.playerType = 2;
              audioService.setCacheAvailable(true);
              String action = audioService.getStopAction();
              Intent i = new Intent(action, null, this, audioService.getClass());
              startService(i);
            }
          }
          break;
        }
        case 18: { // rewind
          if ((audioService != null) && (playlist != null)) {
            boolean rewound;
            boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
            if (isCurrentTrack) {
              audioService.playerType = 2;
              audioService.setCacheAvailable(true);
              // Rewinding the current track seeks the player to 0 and clears the saved progress;
              // other rows only clear the progress.
              audioService.seekTo(0);
              if (audioCache != null) {
                audioCache.setProgress(playlist.getUri(id), 0);
              }
              rewound = true;
            }
            else if (audioCache != null) {
              audioCache.setProgress(playlist.getUri(id), 0);
              rewound = true;
            }
            else {
              rewound = false;
            }
            if (rewound) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: { // delete download
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(id);
            if (audioItem != null) {
              if (audioCache != null) {
                // Without a bound cache the delete goes by intent.
                audioCache.deleteFile(audioItem.uri);
              }
              else {
                Intent i = new Intent("com.mivorio.dev599241.app626400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                i.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI", audioItem.uri);
                startService(i);
              }
            }
          }
          break;
        }
        default: {
          // Unknown groups return at once so handled is not forced to true.
          return super.onContextItemSelected(item);
        }
      }
      handled = true;
    }
    else {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    setToolbarTitle(R.string.Podcast28710_activity_title);

    // Set up the recycler view
    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColor == -1) {
      themeColor = AppInfo.getLabelId(this);
    }

    boolean gettingTrackInfo = false;
    if (icicle != null) {
      // Restores what onSaveInstanceState stored; the keys match there.
      showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
      lastBadHtml = icicle.getString("LastBad7Html");
      pendingItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
      // Track info counts as in progress when a fetch was pending or the dialog was shown.
      gettingTrackInfo = (pendingItem != null) || showingTrackInfo;
      trackInfoTitle = icicle.getString("TrackInfoTitle");
      trackInfoAlbum = icicle.getString("TrackInfoAlbum");
      trackInfoArtist = icicle.getString("TrackInfoArtist");
      trackInfoYear = icicle.getString("TrackInfoYear");
      trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
      trackInfoDescription = icicle.getString("TrackInfoDescription");
      trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
      statusText = icicle.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      refreshSpinnerPending = icicle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = icicle.getBoolean("NeedRefreshAction");
      playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
    }

    needsInitialSync = false;

    // While the manager is already loading or expanding, its broadcast will deliver the list, so
    // no new request is made.
    if (Podcast28710_PlaylistManager.isLoadingOrExpanding(this) == false) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Accept any cached playlist while track info is being shown.
        loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
      }
      else {
        // Build the playlist from the bundled resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Podcast28710/podcast_playlist_626400_599241_28710";
        builder.loadState = Playlist.PlaylistBuilder.LoadState.LOADING;
        Resources resources = getResources();
        String[] files = resources.getStringArray(R.array.Podcast28710_track_files);
        String[] titles = resources.getStringArray(R.array.Podcast28710_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Podcast28710_track_descriptions);
        String[] types = resources.getStringArray(R.array.Podcast28710_track_types);
        builder.items = null;
        builder.loadState = Playlist.PlaylistBuilder.LoadState.LOADING;
        // The arrays must have equal lengths; otherwise items stays null and the list is still
        // marked loaded. Example: three entries in each array give three items in order, each type
        // parsed with valueOf, which throws for an unknown name.
        buildItems: {
          if ((files != null) && (titles != null) && (descriptions != null) && (types != null)
            && (files.length == titles.length) && (files.length == descriptions.length)
            && (files.length == types.length)) {
            builder.items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
              if (builder.loadState == Playlist.PlaylistBuilder.LoadState.CANCELLED) {
                break buildItems;
              }
              AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
              AudioItem.Builder itemBuilder = new AudioItem.Builder();
              itemBuilder.uri = files[i];
              itemBuilder.title = titles[i];
              itemBuilder.description = descriptions[i];
              itemBuilder.type = type;
              builder.items.add(itemBuilder.build());
            }
          }
          builder.timestamp = System.currentTimeMillis();
          builder.loadState = Playlist.PlaylistBuilder.LoadState.LOADED;
        }
        builder.expandMode = Playlist.ExpandMode.MANUAL;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.itemAction = "com.mivorio.dev599241.app626400.Podcast28710_Episode";
        playlist = builder.build();
        refreshAdapter();
      }
    }
    else {
      // After recreation these flags came from the bundle; on a fresh start they are read here.
      if (icicle == null) {
        playlistExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistExpandable;
      }
      if (Podcast28710_PlaylistManager.isExpanding(this)) {
        // Resumes the spinner for an expand started earlier.
        startRefreshAnimation();
      }
    }

    // The hardware volume keys adjust the music stream on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd(this, contentAdLayout);

    WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    // The rotation is read only when the window manager returns a display.
    Display disp = wm.getDefaultDisplay();
    if (disp != null) {
      displayRotation = disp.getRotation();
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_SHOW_TRACK_INFO: {
        // The inflated view is kept so onPrepareDialog fills it and onSaveInstanceState reads its
        // scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Both OK and cancel clear the flag so recreation does not show the dialog again.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // The user cancelled reading the track info; cancel the task.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    // The share item is shown as an action with its icon; otherwise it is removed from the menu.
    if (shareActionEnabled) {
      MenuItem shareActionMenuItem = menu.findItem(R.id.share);
      if (shareActionMenuItem != null) {
        shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareActionMenuItem != null) {
          shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareActionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needed, and a spinner asked for earlier starts now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinnerPending) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // A running info task is cancelled so its callback does not touch this destroyed activity.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    // Drops the service reference; the binding itself ended in onStop.
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handledLocally;

    switch (item.getItemId()) {
      case R.id.preferences: {
        startActivity(new Intent(this, PodcastPreferences.class));
        handledLocally = true;
        break;
      }

      case R.id.share: {
        // Get the text we want to share and create the intent to send it.
        String data = "";
        // While the service is active the text is its now playing text, unless that equals
        // no_track, plus the current item's uri; otherwise the current list item is described, and
        // with neither the app label is used.
        if ((audioService != null) && audioService.isActive()) {
          String nowPlaying = audioService.getNowPlayingText();
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
            data = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (data.length() > 0) {
              data += " ";
            }
            data += audioItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          data = describeItem(playlist.getCurrentItem());
        }
        if (data.length() == 0) {
          data = getString(R.string.listening_to, AppInfo.getLabel(this, themeColor));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, data);
        startActivity(shareIntent);
        handledLocally = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          String action = audioService.getStopAction();
          Intent i = new Intent(action, null, this, audioService.getClass());
          startService(i);
        }
        handledLocally = true;
        break;
      }

      case R.id.refresh: {
        // Saves the scroll position first so refreshAdapter can restore it when the expanded list
        // arrives.
        savePosition();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handledLocally = true;
        break;
      }

      case R.id.shuffle_mode_on: {
        Playlist.PlayOrder currentPlayOrder = Playlist.PlayOrder.SHUFFLE;
        handledLocally = false;
        break;
      }

      case R.id.shuffle_mode_off: {
        Playlist.PlayOrder currentPlayOrder = Playlist.PlayOrder.SEQUENTIAL;
        handledLocally = false;
        break;
      }

      case R.id.repeat_mode_off: {
        // Acts only with a playlist; otherwise the superclass gets the item.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handledLocally = true;
          break;
        }
        handledLocally = false;
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handledLocally = true;
          break;
        }
        handledLocally = false;
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handledLocally = true;
          break;
        }
        handledLocally = false;
        break;
      }

      case R.id.goto_current_track: {
        if ((playlist != null) && (audioService != null)) {
          boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
          final int currentTrackIndex = playlist.getCurrentIndex();
          // Same test as onPrepareOptionsMenu, with a toast when no current track exists.
          if (isServicePlaylist && (currentTrackIndex != -1)) {
            Intent detailIntent = new Intent(this, Podcast28710_Episode.class);
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            detailIntent.putExtra("TRACK_INDEX", currentTrackIndex);
            Podcast28710_PlaylistManager.setCurrentPlaylist(playlist);
            startActivity(detailIntent);
          }
          else {
            Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
            toast.show();
          }
        }
        else {
          Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
          toast.show();
        }
        handledLocally = true;
        break;
      }
      default: {
        handledLocally = false;
        break;
      }
    }

    // Items not handled here fall to the superclass.
    return handledLocally || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Stores the scroll position and player state each time the screen leaves the foreground.
    savePosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == DIALOG_SHOW_TRACK_INFO) {
      // The dialog is created once and reused, so its fields are filled again every time it is
      // shown.
      if (showingTrackInfo && (trackInfoView != null)) {
        TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleTextView.setText(trackInfoTitle);
          }
          else {
            // An empty or null title shows the track_has_no_title text.
            titleTextView.setText(getString(R.string.track_has_no_title));
          }
        }

        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View divider = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each section's heading, divider and text are shown together when its text is non-empty
        // and hidden with GONE otherwise, so no empty heading remains.
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (artistTextView != null) {
            artistTextView.setText(trackInfoArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (artistTextView != null) {
            artistTextView.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        divider = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (albumTextView != null) {
            albumTextView.setText(trackInfoAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (albumTextView != null) {
            albumTextView.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        divider = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (yearTextView != null) {
            yearTextView.setText(trackInfoYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (yearTextView != null) {
            yearTextView.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        divider = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackInfoShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (shoutcastTextView != null) {
            shoutcastTextView.setVisibility(View.GONE);
          }
        }
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        divider = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (divider != null) {
            divider.setVisibility(View.VISIBLE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackInfoDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            // Restore the saved scroll position once the layout is done.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (divider != null) {
            divider.setVisibility(View.GONE);
          }
          if (descriptionTextView != null) {
            descriptionTextView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      /*
       * Start the task that loads the track info here, so the progress
       * dialog is shown before it runs.
       */
      final AudioItem item = pendingItem;
      // Starts the fetch here so the progress dialog is already showing while it runs.
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream whose status page failed before is not fetched again; it shows empty metadata
          // at once.
          if (isDifferentFromLastHtml(item.uri)) {
            pendingItem = item;
            UrlInfoTask urlTask = new UrlInfoTask(new UrlInfoTask.Listener() {
              @Override
              public void onTrackInfoLoaded(TrackMetadata metadata) {
                if (metadata == null) {
                  // Remember the stream whose status page could not be read.
                  lastBadHtml = item.uri;
                }
                showTrackInfo(item, metadata);
              }
            });
            // Kept so cancelling the progress dialog can cancel the fetch.
            infoTask = urlTask;
            urlTask.execute(new String[]{item.uri});
          }
          else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        }
        else {
          pendingItem = item;
          // Tag results arrive here, and the dialog work is posted to the main thread; an empty
          // title falls back to the item's own.
          InfoLoadTask.TagListener listener = new InfoLoadTask.TagListener() {
            @Override
            public void onTagsLoaded(final String title, final String artist, final String album, final String year) {
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    trackInfoShoutcast = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                  }
                });
              }
            }
          };
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            infoTask = assetTask;
            try {
              String uri = item.uri;
              String folder = playlist.audioFolder;
              // Example: folder audio and uri ep1.mp3 give audio/ep1.mp3; with no folder the uri
              // is used alone.
              String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + uri) : uri;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            }
            catch (IOException ioe) {
              // When openFd fails the dialog still shows, with the item's own text only.
              ioe.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public final void run() {
                    showTrackInfo(item, TrackMetadata.empty());
                  }
                });
              }
            }
          }
          else {
            // Other items are read by their uri.
            BundledInfoTask bundledTask = new BundledInfoTask(listener);
            infoTask = bundledTask;
            bundledTask.execute(new String[]{item.uri});
          }
        }
      }
      else if (handler != null) {
        // No pending item is left, so a toast is posted instead of a dialog.
        handler.post(new Runnable() {
          @Override
          public final void run() {
            Toast toast = Toast.makeText(Podcast28710.this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG);
            toast.show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Only show "go to current track" while this playlist has a current track in the service.
    MenuItem gotoCurrent = menu.findItem(R.id.goto_current_track);
    if (gotoCurrent != null) {
      if ((playlist != null) && (audioService != null)) {
        final boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
        final int currentTrackIndex = playlist.getCurrentIndex();
        // Hidden while the current index is -1 or the service plays another list.
        gotoCurrent.setVisible(isServicePlaylist && (currentTrackIndex != -1));
      }
      else {
        gotoCurrent.setVisible(false);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Request codes are the sound types passed by requestStoragePermission.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
      }
      break;
      case 2: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
      }
      break;
      case 3: {
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    // Cleared for every code, granted or not.
    pendingPermissionType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // An earlier expand is run again; after a save the file is reloaded within the age limit.
    if (playlistExpandable) {
      AdHelper.onRestart();
      PlaylistStatus status = Podcast28710_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        // Loads the saved file when it is at most one day old.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is handing over state for a configuration change.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a pending fetch is stored; onCreate treats its presence as a fetch in progress.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // Read from the live scroll view, so the stored offset is current.
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Reread on every start so a changed preference takes effect.
    playbackSource = PodcastPreferences.getDefaultPlayMode(this);
    bindAudioService();
    if (!cacheBound && !cacheBindRequested) {
      // Bound with AUTO_CREATE; cacheBound is set when the connection arrives.
      cacheBindRequested = true;
      Intent i = new Intent("com.mivorio.dev599241.app626400.AudioCache.action.START", null, this, AudioCacheService.class);
      bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered once per start; onStop unregisters and nulls it so the next
    // start registers again.
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev599241.app626400.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new Podcast28710.AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        registerReceiver(cacheReceiver, filter);
      }
    }
    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev599241.app626400.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev599241.app626400.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev599241.app626400.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev599241.app626400.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev599241.app626400.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new Podcast28710.AudioServiceReceiver();
      if (audioReceiver != null) {
        registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev599241.app626400.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev599241.app626400.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new Podcast28710.SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev599241.app626400.Podcast28710.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new Podcast28710.PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saved only for manager-built lists, and skipped while the manager is saving or expanding.
    if (playlistExpandable && Podcast28710_PlaylistManager.isSavingOrExpanding(this) == false) {
      savePlaylist();
    }

    // Cancelling stops the loop at its next check and keeps onPostExecute from redrawing.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Unbinding clears both flags so the next onStart binds again. A bind that was requested but
    // never connected, or whose service disconnected, is unbound too.
    if (serviceBound || serviceBindRequested) {
      unbindService(audioConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    // Drop the adapter's reference to the cache before unbinding from it.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      adapter.setCache(null);
    }

    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioReceiver != null) {
      unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Views are looked up again on their next use.
    trackTitleView = null;
    seekBar = null;

    // Stops the spinner and clears the pending flag so it does not restart on its own.
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int swatchTextHexRgb) {
    // -1 means no swatch; the previous toolbar color is kept.
    if (swatchRgb != -1) {
      toolbarColor = swatchRgb;
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /*
   * Brings the cache state of every playlist item in line with the
   * audio service and the files on external storage.
   */
  final class CacheSyncTask extends AsyncTask {

    public CacheSyncTask() {
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Returns whether any row's cache state changed, boxed as a Boolean, so onPostExecute knows
     * whether to redraw.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      boolean refreshList = false;
      // Read once: a playlist loaded on the main thread meanwhile must not change the list that
      // the loops below walk.
      final Playlist playlist = Podcast28710.this.playlist;

      // Nothing is checked until both the playlist and the cache service exist.
      if ((playlist != null) && (audioCache != null)) {
        String state = Environment.getExternalStorageState();
        // A read-only mount still lets cached files be read, so it counts as mounted.
        boolean storageMounted = ((Environment.MEDIA_MOUNTED.equals(state)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)));
        boolean hasNetworkAccess = NetworkChecker.isConnected();

        if (audioService != null) {
          boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
          // When the service plays another list, each row is compared with AudioItem.empty()
          // instead of the service's item.
          AudioItem playlistCurrentItem = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          final int size = playlist.size();
          refreshList = false;
          // The loop stops early once the task is cancelled.
          for (int n = 0; ((n < size) && !isCancelled()); n++) {
            final AudioItem item = playlist.getItem(n);
            if (item != null) {
              String audioItemUri = item.uri;
              boolean isActiveItem = item.isSameItem(playlistCurrentItem);

              if (audioCache.contains(audioItemUri)) {
                final CacheItem audioCacheItem = audioCache.getItem(audioItemUri);
                // A download whose file is no longer on storage is no longer downloaded.
                if (audioCacheItem.downloaded && !(storageMounted && isCachedFileOnDisk(audioItemUri))) {
                  audioCache.setComplete(audioItemUri, false);
                  refreshList = true;
                }
                CacheItem.CacheState itemState = audioCacheItem.state;
                // Queued remote downloads are restarted while the network is up; live streams are
                // never downloaded.
                if (hasNetworkAccess && (itemState == CacheItem.CacheState.QUEUED)) {
                  if (item.isRemote() && (item.type.isLiveStream() == false)) {
                    audioCache.download(item.uri, false, false);
                  }
                }
                else if (((itemState == CacheItem.CacheState.PLAYING) || (itemState == CacheItem.CacheState.STREAMING)) && (!isPlayingPlaylist || !isActiveItem)) {
                  // Item is no longer playing.
                  audioCache.setStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                  refreshList = true;
                }
              }

              // Make the current item's cache state match the service.
              if (isPlayingPlaylist && isActiveItem) {
                // Playing sets STREAMING or PLAYING by how the service plays, paused sets PAUSED,
                // and other service states leave the cache state as it is.
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCache.setStatus(audioItemUri, CacheItem.CacheState.STREAMING);
                    refreshList = true;
                  }
                  else {
                    audioCache.setStatus(audioItemUri, CacheItem.CacheState.PLAYING);
                    refreshList = true;
                  }
                }
                else if (audioService.isPaused()) {
                  audioCache.setStatus(audioItemUri, CacheItem.CacheState.PAUSED);
                  refreshList = true;
                }
              }
            }
          }
        }
        else {
          // Without the service only downloaded files missing from storage are marked incomplete.
          final int size = playlist.size();
          refreshList = false;
          for (int n = 0; ((n < size) && !isCancelled()); n++) {
            final AudioItem item = playlist.getItem(n);
            if (item != null) {
              String audioItemUri = item.uri;
              if (audioCache.contains(audioItemUri) && audioCache.getItem(audioItemUri).downloaded
                && !(storageMounted && isCachedFileOnDisk(audioItemUri))) {
                audioCache.setComplete(audioItemUri, false);
                refreshList = true;
              }
            }
          }
        }
      }
      return Boolean.valueOf(refreshList);
    }

    @Override
    protected final void onPostExecute(Object result) {
      final boolean refreshList = ((Boolean)result).booleanValue();
      // A cancelled task, or one that changed nothing, leaves the list as it is.
      if (!isCancelled() && refreshList && (recyclerView != null)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
