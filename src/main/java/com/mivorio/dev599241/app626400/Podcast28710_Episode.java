/*
 * Shows one episode of a playlist and controls its playback and download. On start it binds an
 * audio playback service and an audio cache service. It also registers three broadcast receivers,
 * one each for player, cache and file-download events; on stop it undoes all of this and saves the
 * cache. The shown episode is chosen by trackIndex, which showTrack sets from saved state, the
 * launch intent, onNewIntent, the options menu or a track-change broadcast. getCurrentFile turns
 * that index into the item's uri, which keys every cache lookup and filters every download and
 * cache broadcast. User actions reach the services by direct calls when bound, or by start-service
 * intents when not; the seek bar, time labels, status text and menu items are refreshed from
 * service state on connect and on each broadcast.
 */
package com.mivorio.dev599241.app626400;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast28710_Episode extends MivorioActivity {
    /**
     * Static, so it is shared by every instance; it gates the download entries in both the context
     * menu and the options menu. It is assigned only here in the shown class.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared helper that isParentReachable asks, passing this activity and the key "material".
     */
    private static MivorioActivity.NavigationHelper reachabilityChecker = new MivorioActivity.NavigationHelper();
    /**
     * Position of this screen's class name inside R.array.activity_000_classes, found in onCreate
     * and passed to ResourceHelper.getActivityName in showTrack. It stays -1 when no entry
     * matches.
     */
    int classIndex = -1;
    /**
     * The bound playback service. onServiceConnected sets it; onServiceDisconnected and onStop
     * clear it. Every use checks it for null first, because binding is asynchronous.
     */
    private AudioService audioService;
    private boolean audioConnected;
    /**
     * Set before bindService and cleared only in onStop, so onStart does not issue a second bind
     * while the first connection is still pending.
     */
    private boolean audioBindRequested;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheService cacheService;
    /**
     * Set in onServiceConnected even when the binder's reference is gone; onStop uses it together
     * with cacheBindRequested to decide whether to unbind.
     */
    private boolean cacheConnected;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;
    private Playlist playlist;
    /**
     * Index of the shown item in playlist; -1 means nothing is shown yet. Only showTrack changes
     * it, and only for an index that yields an item. It is saved under "Track" in
     * onSaveInstanceState.
     */
    private int trackIndex = -1;
    private int swatchColor;
    private boolean showShareAction = true;
    /**
     * Preferred source for the play button and context item 15; onStart overwrites it from
     * PodcastPreferences.getDefaultPlayMode. startPlayback uses it only for remote items that are
     * not cached.
     */
    private PlaybackSource playbackMode = PlaybackSource.STREAM;
    /**
     * The four option-menu items are captured in onCreateOptionsMenu and stay null until the menu
     * exists, which is why every updater null-checks them.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private TextView statusText;
    private ProgressBar downloadProgress;
    /**
     * Runs the delayed status refresh that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Default tint for the player controls; applyToolbarColor replaces it from the theme or from
     * the toolbar swatch.
     */
    private int tintColor = 0xdfffffff;
    private SeekBar seekBar;
    /**
     * Reacts only to drags by the user, and only while the audio service is bound. It seeks the
     * service only when this screen's playlist and shown track are what the service is playing. In
     * every other case it just moves the time label and stores the position in the cache, so a
     * later play starts there through getSeekPosition. For example, dragging to 90000 on a track
     * that is not playing stores 90000 for its uri and seeks nothing.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
                boolean isCurrentPlaylist = playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean isCurrentTrack = isCurrentPlaylist && audioService.currentTrackIndex == trackIndex;
                if (isCurrentTrack) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.formatMillis(progress));

                if (cacheService != null) {
                    cacheService.setProgress(getCurrentFile(), progress);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Shared listener instances; updatePlayPauseButtons swaps them on the buttons container so
     * that tapping the container toggles play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Starts the shown track using the preferred playback source from playbackMode.
     */
    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Delegates to pausePlayback, which acts only when the shown track is the service's current
     * track.
     */
    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * The order matters. First the playlist is resolved, then the track is shown, then the mode is
     * read, then the binds are requested and the receivers registered, and finally the UI is
     * synced. Services connect later, and their callbacks repeat the sync with live state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // A playlist kept from an earlier start is reused; otherwise the manager's current
        // playlist is taken. The playlist can still be null, in which case no track is shown.
        if (this.playlist == null) {
            this.playlist = Podcast28710_PlaylistManager.getCurrentPlaylist();
        }

        if (this.playlist != null) {
            // A trackIndex restored in onCreate or kept from an earlier start takes precedence
            // over the intent's TRACK_INDEX extra.
            if (this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            } else {
                Intent intent = this.getIntent();

                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        this.showTrack(index);
                    }
                }
            }
        }
        // Read on every start, so changes made on the preferences screen apply when the user
        // returns.
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // onStop resets both flags, so each start binds afresh. After onServiceDisconnected,
        // audioBindRequested stays true, and no new bind happens here until onStop has run.
        if (!this.audioConnected && !this.audioBindRequested) {
            this.audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev599241.app626400.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The value 2 is the player type used throughout this screen. It goes on every play
            // intent, is assigned to audioService.playerType, is required in STATE_CHANGED
            // broadcasts, and is required before the service's playlist is adopted.
            intent.putExtra("com.mivorio.dev599241.app626400.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheConnected && !this.cacheBindRequested) {
            this.cacheBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev599241.app626400.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            this.bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver field is nulled in onStop, so the receivers are registered once per start
        // and unregistered once per stop.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev599241.app626400.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev599241.app626400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev599241.app626400.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev599241.app626400.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev599241.app626400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev599241.app626400.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev599241.app626400.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev599241.app626400.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev599241.app626400.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.registerReceiver(this.fileDownloaderReceiver, filter);
            }
        }

        // The cache receiver listens for eight actions; AudioCacheServiceReceiver filters each one
        // by the current file, or by cache name for LOADED.
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev599241.app626400.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev599241.app626400.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.registerReceiver(this.cacheReceiver, filter);
            }
        }

        // Right after the bind requests, audioService is null unless a connection already exists,
        // so this mostly just finds the seek bar again. The full sync runs from
        // onServiceConnected.
        this.syncPlayerUi();
    }

    /**
     * When the service connects, this decides whose playlist the service keeps and adopts the
     * service's state into this screen.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the AudioService instance
            LocalBinder binder = (LocalBinder) service;
            // The binder holds a reference whose get() can return null. In that case nothing below
            // runs and audioConnected stays false.
            Podcast28710_Episode.this.audioService = (AudioService) binder.serviceReference.get();

            if (Podcast28710_Episode.this.audioService != null) {
                Podcast28710_Episode.this.audioConnected = true;

                Podcast28710_Episode.this.syncPlayerUi();

                if (Podcast28710_Episode.this.playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // There are four outcomes. If the service has no items, it gets this playlist.
                    // If it holds the same playlist, this screen adopts the service's instance, so
                    // the current index and playback state are shared. If it holds a different but
                    // idle playlist, it is replaced. If it holds a different playlist that is
                    // preparing, playing or paused, it is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        Podcast28710_Episode.this.audioService.setPlaylist(Podcast28710_Episode.this.playlist);
                        Podcast28710_Episode.this.audioService.playerType = 2;
                    } else if (Podcast28710_Episode.this.playlist.isSameAs(servicePlaylist)) {
                        Podcast28710_Episode.this.playlist = servicePlaylist;
                    } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                        // only override the service's playlist when it is not active
                        Podcast28710_Episode.this.audioService.setPlaylist(Podcast28710_Episode.this.playlist);
                        Podcast28710_Episode.this.audioService.playerType = 2;
                    }

                    // Makes onPrepareOptionsMenu run again, so the go-to-current-track item
                    // reflects the playlist the service now holds.
                    Podcast28710_Episode.this.supportInvalidateOptionsMenu();

                    // When reconnecting to a paused service whose current item is the shown track,
                    // the time label starts blinking again, just as a Paused broadcast would make
                    // it.
                    if (Podcast28710_Episode.this.audioService != null && (Podcast28710_Episode.this.playlist.getCurrentIndex() == Podcast28710_Episode.this.trackIndex && Podcast28710_Episode.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        AudioItem ai = Podcast28710_Episode.this.playlist.getCurrentItem();
                        if (ai != null && ai.isSameItem(Podcast28710_Episode.this.audioService.getCurrentItem())) {
                            Podcast28710_Episode.this.startBlinking();
                        }
                    }
                } else {
                    // This screen has no playlist of its own. It takes over the service's playlist
                    // only when that playlist is non-empty, uses player type 2, and names this
                    // class as its owner, either by exact class name or because ownerName occurs
                    // in it. It then shows the playlist's current track.
                    Playlist servicePlaylist = audioService.getPlaylist();

                    if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                        String classString = Podcast28710_Episode.this.getClass().getName();

                        if (classString.equals(servicePlaylist.ownerClassName) || classString.contains(servicePlaylist.ownerName)) {
                            Podcast28710_Episode.this.playlist = servicePlaylist;
                            Podcast28710_Episode.this.showTrack(Podcast28710_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Podcast28710_Episode.this.audioConnected = false;
            Podcast28710_Episode.this.audioService = null;
        }
    };

    /**
     * On connect, this selects the cache file used by this screen and restores the shown track's
     * status and saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cast the IBinder and get the AudioCacheService instance
            LocalBinder binder = (LocalBinder) service;
            Podcast28710_Episode.this.cacheService = (AudioCacheService) binder.serviceReference.get();

            Podcast28710_Episode.this.cacheConnected = true;

            if (Podcast28710_Episode.this.cacheService != null) {
                // This is the same file name that onStop saves and that the LOADED broadcast is
                // matched against.
                Podcast28710_Episode.this.cacheService.switchCache("Podcast28710_cache.dat");
                if (Podcast28710_Episode.this.playlist != null) {
                    // trackIndex can be -1 here; the item null-check covers any index that getItem
                    // does not resolve.
                    AudioItem item = Podcast28710_Episode.this.playlist.getItem(Podcast28710_Episode.this.trackIndex);
                    if (item != null) {
                        Podcast28710_Episode.this.refreshCacheState(item.uri);

                        // When the audio service is playing this exact track, its live position
                        // wins through syncPlayerUi and seekBarUpdater. The cache's stored
                        // progress is applied only when the track is not current.
                        boolean isCurrentTrack = false;

                        if (Podcast28710_Episode.this.audioService != null) {
                            isCurrentTrack =
                                    Podcast28710_Episode.this.playlist.isSameAs(Podcast28710_Episode.this.audioService.getPlaylist()) &&
                                            (Podcast28710_Episode.this.audioService.currentTrackIndex == Podcast28710_Episode.this.trackIndex);
                        }

                        if (!isCurrentTrack) {
                            Podcast28710_Episode.this.restoreProgress(item.uri);
                        }
                    }
                    Podcast28710_Episode.this.updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Podcast28710_Episode.this.cacheConnected = false;
            Podcast28710_Episode.this.cacheService = null;
        }
    };

    /**
     * Each run shows the current-time label if blinkOn was true and hides it otherwise, then flips
     * blinkOn. This gives the paused-state blink. startBlinking and stopBlinking schedule the
     * runnable and cancel it through the controller's handler.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (Podcast28710_Episode.this.currentTimeText != null) {
                if (Podcast28710_Episode.this.blinkOn) {
                    Podcast28710_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Podcast28710_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
                }

                Podcast28710_Episode.this.blinkOn = !Podcast28710_Episode.this.blinkOn;
            }
        }
    });

    private boolean blinkOn;

    /**
     * Polls the service once per second while this screen's track is playing. It stops
     * rescheduling itself once the service is no longer playing, or once onStop has nulled
     * seekBar. A position of 0 or less is shown as 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (Podcast28710_Episode.this.seekBar != null &&
                    Podcast28710_Episode.this.audioService != null &&
                    (Podcast28710_Episode.this.audioService.isPlaying() || Podcast28710_Episode.this.audioService.isPaused())) {
                boolean isCurrentPlaylist = Podcast28710_Episode.this.playlist != null &&
                        Podcast28710_Episode.this.playlist.isSameAs(Podcast28710_Episode.this.audioService.getPlaylist());
                // A different track of the same playlist, or a different playlist, leaves the bar
                // untouched. Polling still continues while the service plays.
                boolean isCurrentTrack = isCurrentPlaylist && Podcast28710_Episode.this.audioService.currentTrackIndex == Podcast28710_Episode.this.trackIndex;

                if (isCurrentTrack) {
                    int position = Podcast28710_Episode.this.audioService.getCurrentPosition();

                    if (position > 0) {
                        Podcast28710_Episode.this.seekBar.setProgress(position);
                        Podcast28710_Episode.this.setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        Podcast28710_Episode.this.seekBar.setProgress(0);
                        Podcast28710_Episode.this.setCurrentTime("0:00");
                    }
                }

                if (Podcast28710_Episode.this.audioService.isPlaying()) {
                    // Posting through the seek bar ties the callback to that view. syncPlayerUi
                    // starts the first run.
                    Podcast28710_Episode.this.seekBar.postDelayed(seekBarUpdater, 1000);
                }
            }
        }
    };

    /**
     * Wires the play and pause buttons, and registers them and their container for the long-press
     * context menu built in onCreateContextMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Podcast28710_activity_title);

        this.playButton = (ImageButton) this.findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(playClickListener);
            this.registerForContextMenu(this.playButton);
        }

        this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(pauseClickListener);
            this.registerForContextMenu(this.pauseButton);
        }

        this.buttonsView = this.findViewById(R.id.buttons);
        if(this.buttonsView != null) {
            this.registerForContextMenu(this.buttonsView);
        }

        // The index is looked up once. Each entry of R.array.activity_000_classes is prefixed with
        // the package name and a dot, then compared with this screen's full class name. For
        // example, if entry 3 matches, classIndex becomes 3. The outer check stops scanning
        // further arrays once a positive index is found.
        if(this.classIndex == -1) {
            int[] classArrays = { R.array.activity_000_classes };

            for(int array : classArrays) {
                if(this.classIndex > 0) {
                    break;
                }

                String[] classArray = this.getResources().getStringArray(array);
                String packageName = this.getPackageName() + ".";

                for (int j = 0, len = classArray.length; j < len; j++) {
                    String thisClassName = packageName + classArray[j];

                    if ("com.mivorio.dev599241.app626400.Podcast28710".equals(thisClassName)) {
                        this.classIndex = j;
                        break;
                    }
                }
            }
        }

        // The index saved under "Track" is restored here. No code before this point assigns
        // playlist, so on a fresh instance the display branches below are skipped and onStart
        // shows the restored track.
        if(savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");

            if(this.playlist != null && this.trackIndex != -1) {
                this.showTrack(this.trackIndex);
            }
        }

        if(this.playlist != null && this.trackIndex == -1) {
            Intent intent = this.getIntent();

            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast28710_PlaylistManager.getCurrentPlaylist();
                this.showTrack(index);
            }
        }

        // Volume keys control the music stream while this screen is in front. Passing -1 to
        // applyToolbarColor makes it take the tint from the theme until the toolbar swatch
        // arrives.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu from numeric ids that onContextItemSelected maps to actions: 11
     * download and play, 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind,
     * 19 delete. Nothing is added unless both the cache service and a playlist exist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if(this.cacheService != null && this.playlist != null) {
            AudioItem ai = this.playlist.getItem(this.trackIndex);
            // One branch serves remote episodes that are not cached yet, which can be downloaded
            // or streamed. The other branch serves local, resource or already cached items, which
            // only get play, pause and stop.
            boolean canDownload = ai != null && ai.isRemote() && !this.cacheService.isCached(getCurrentFile());

            if (canDownload) {
                if (downloadEnabled) {
                    if (this.canDownload(this.getCurrentFile())) {
                        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }
                }

                // Cancel is offered while the cache reports QUEUED or DOWNLOADING, even when
                // downloadEnabled is false.
                if (this.isDownloadPending(this.getCurrentFile())) {
                    addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                String filename = this.getCurrentFile();
                CacheItem.CacheState state;

                // Stream is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused, so an active session is not restarted from this
                // menu.
                if (this.cacheService != null &&
                        (state = this.cacheService.getStatus(filename)) != CacheItem.CacheState.STREAMING &&
                        state != CacheItem.CacheState.DOWNLOADING &&
                        state != CacheItem.CacheState.DOWNLOADED &&
                        state != CacheItem.CacheState.PLAYING &&
                        state != CacheItem.CacheState.PAUSED) {
                    addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                }

                if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                }

                if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                if (this.audioService != null) {
                    if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind appears whenever the bar shows progress above zero, even if the track is not
            // the one playing; the handler then acts only when the service holds this playlist.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (this.cacheService.isCached(this.getCurrentFile())) {
                addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds the entry only when no item with that id exists yet, so an id appears at most once in a
     * menu. The parameter is used as the item id, with group 0 and order 0.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int groupId, int titleId) {
        if(menu.findItem(groupId) == null) {
            menu.add(0, groupId, 0, titleId);
        }
    }

    /**
     * Carries out the context-menu ids listed in onCreateContextMenu and returns true for each of
     * them; any other id goes to the base class. Download, delete and download-and-play call the
     * bound cache service directly, or fall back to start-service intents carrying the file uri.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case 11:
            // download and play
            if(this.cacheService != null) {
                // The third argument requests autoplay. When the download finishes,
                // AudioCacheServiceReceiver sees AUTOPLAY and sends the PLAY intent for the shown
                // track.
                this.cacheService.download(this.getCurrentFile(), false, true);
            } else {
                Intent downloadIntent = new Intent("com.mivorio.dev599241.app626400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI", this.getCurrentFile());
                downloadIntent.putExtra("com.mivorio.dev599241.app626400.extra.AUTOPLAY", true);
                this.startService(downloadIntent);
            }
            this.getActivityTitleForAnalytics();
            break;

        case 12:
            // download
            if(this.cacheService != null) {
                this.cacheService.download(this.getCurrentFile(), false, false);
            } else {
                Intent downloadIntent = new Intent("com.mivorio.dev599241.app626400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI", this.getCurrentFile());
                downloadIntent.putExtra("com.mivorio.dev599241.app626400.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
            }
            break;

        // Cancel has no intent fallback, so it does nothing while the cache service is unbound.
        case 13:
            if(this.cacheService != null) {
                this.cacheService.cancelDownload(this.getCurrentFile());
            }
            break;

        // Forces streaming whatever the saved preference is.
        case 14:
            this.startPlayback(PlaybackSource.STREAM);
            this.getActivityTitleForAnalytics();
            break;

        case 15:
            this.startPlayback(this.playbackMode);
            this.getActivityTitleForAnalytics();
            break;

        case 16:
            if(this.isCurrentTrackActive()) {
                this.pausePlayback();
            }
            break;

        // Stop goes out as an intent to the service rather than a direct call. It fires whenever
        // the service holds this playlist, whichever track is playing.
        case 17:
            if(isPlayingCurrentPlaylist()) {
                Intent stopIntent = new Intent("com.mivorio.dev599241.app626400.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                this.startService(stopIntent);
            }
            break;

        // The service seeks to 0, and the stored progress of the playlist's current item, the one
        // being played, is zeroed. The visible bar is reset only when that item is also the shown
        // track.
        case 18:
            if(isPlayingCurrentPlaylist()) {
                this.audioService.seekTo(0);

                if(this.cacheService != null && this.playlist != null) {
                    AudioItem ai = this.playlist.getCurrentItem();

                    if(ai != null) {
                        this.cacheService.setProgress(ai.uri, 0);
                    }
                }

                if(this.getSeekBar() != null && isCurrentTrackActive()) {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            }
            break;

        case 19:
            // delete
            if(this.cacheService != null) {
                this.cacheService.deleteFile(this.getCurrentFile());
            } else {
                Intent deleteIntent = new Intent("com.mivorio.dev599241.app626400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI", this.getCurrentFile());
                this.startService(deleteIntent);
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Prefers the cache service's status and falls back to the given state when the service
     * reports NONE or is unbound. For example, with the service unbound and a fallback of PLAYING,
     * the state becomes NONE and then PLAYING. A fallback of NONE leaves NONE.
     */
    private CacheItem.CacheState resolveCacheState(String filename, CacheItem.CacheState fallbackState) {
        CacheItem.CacheState state = CacheItem.CacheState.NONE;

        if(this.cacheService != null) {
            state = this.cacheService.getStatus(filename);
        }

        if(state == CacheItem.CacheState.NONE && fallbackState != CacheItem.CacheState.NONE) {
            state = fallbackState;
        }

        return state;
    }

    /**
     * Delegates to the shared NavigationHelper with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isParentReachable(this, "material");
    }

    /**
     * finish() is called before the default handling, so the activity closes even if the base
     * class would have navigated elsewhere.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_episode_main);
    }

    /**
     * Mirrors the playback service's broadcasts onto this screen. Most of its branches act only
     * when the event concerns the track being shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev599241.app626400.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev599241.app626400.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev599241.app626400.extra.CURRENT_ITEM");

                // State changes count only when they are for player type 2, the shown track is the
                // playlist's current index, and the broadcast's item matches that entry. Any other
                // state change, such as another track starting, resets the bar, shows the play
                // button and stops blinking.
                if(playerType == 2 && playlist != null && currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex && currentItem.isSameItem(playlist.getCurrentItem())) {
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the STATE extra is missing, so the service must
                    // send an exact PlaybackState name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

                    // Playing re-syncs the bar, which restarts the once-per-second poll, and stops
                    // blinking. Paused blinks the time label. Stopped zeroes the progress.
                    // Preparing shows "buffering", but only for remote items with no cached copy.
                    if(playbackState == AudioService.PlaybackState.Playing) {
                        syncPlayerUi();
                        stopBlinking();

                        showCacheStatus(resolveCacheState(getCurrentFile(),
                                CacheItem.CacheState.PLAYING));
                    } else if(playbackState == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if(playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();

                        showCacheStatus(resolveCacheState(getCurrentFile(),
                                CacheItem.CacheState.STOPPED));
                    } else if(playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if(playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if(item != null) {
                                if (item.isRemote()) {
                                    if (cacheService == null ||
                                            !cacheService.isCached(item.uri)) {
                                        showStatus(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }

                    // Once playback starts, the go-to-current-track item may need to appear or
                    // disappear.
                    if(playbackState == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if("com.mivorio.dev599241.app626400.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are filtered by file rather than by track index, and each accepted
                // position is also stored in the cache. That lets a later visit restore it through
                // restoreProgress.
                String filename = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILE");

                if(isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.mivorio.dev599241.app626400.extra.SEEK_POSITION", 0);

                    if(getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }

                    if(cacheService != null) {
                        cacheService.setProgress(filename, position);
                    }
                }
            } else if("com.mivorio.dev599241.app626400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // nothing to do for now-playing text changes
            } else if("com.mivorio.dev599241.app626400.broadcast.TRACK_CHANGED".equals(action)) {
                // A changed index makes this screen follow the service to the new track. The -1
                // default is passed on to showTrack, which ignores indexes that yield no item.
                int track = intent.getIntExtra("com.mivorio.dev599241.app626400.extra.TRACK_INDEX", -1);

                if(track != trackIndex) {
                    showTrack(track);
                }
            } else if("com.mivorio.dev599241.app626400.broadcast.ERROR".equals(action)) {
                // Shown only while the audio service is bound. The error text comes from the ERROR
                // cache state's label.
                if(audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Mirrors the cache service's broadcasts. Each branch except LOADED acts only when the event's
     * uri equals getCurrentFile.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev599241.app626400.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheName = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILENAME");

                // LOADED names a cache file, not an episode; only the file selected in
                // onServiceConnected triggers a menu refresh.
                if(cacheName != null && cacheName.equals("Podcast28710_cache.dat")) {
                    updateMenuItems();
                }
            } else if("com.mivorio.dev599241.app626400.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");
                if(filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev599241.app626400.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                      "com.mivorio.dev599241.app626400.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        if(downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if(downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();

                        boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev599241.app626400.extra.AUTOPLAY", false);

                        if(autoPlay) {
                            Intent playIntent = new Intent("com.mivorio.dev599241.app626400.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);

                            showCacheStatus(CacheItem.CacheState.PLAYING);

                            if(filename != null && cacheService != null && playlist != null) {
                                // The position stays -1 while the audio service is unbound, in
                                // which case only the status is stored. Otherwise the service's
                                // current position is stored along with the status.
                                int position = -1;

                                if(audioService != null) {
                                    position = audioService.getCurrentPosition();
                                }

                                if(position != -1) {
                                    cacheService.setProgressStatus(filename, position, CacheItem.CacheState.PLAYING);
                                } else {
                                    cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                }
                            }

                            playIntent.putExtra("com.mivorio.dev599241.app626400.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev599241.app626400.extra.PLAYER_TYPE", 2);

                            // startAudioService also binds when no connection exists, so the UI is
                            // synced once the service connects.
                            startAudioService(playIntent);
                        } else {
                            showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                            if(filename != null && cacheService != null && playlist != null) {
                                int position = -1;

                                if(audioService != null) {
                                    position = audioService.getCurrentPosition();
                                }

                                if(position != -1) {
                                    cacheService.setProgressStatus(filename, position, CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(filename, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev599241.app626400.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        // The "deleted" text is shown at once. After 4500 ms it is replaced by the
                        // live status: PLAYING or PAUSED from the player, otherwise the cache's
                        // status for the shown file. The menus are refreshed at that point.
                        showStatus(context.getString(R.string.status_deleted));

                        if(handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if(audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheState.PAUSED);
                                        } else if(cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if(cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentFile()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast appears immediately, independent of the delayed status
                        // refresh.
                        Toast.makeText(Podcast28710_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if("com.mivorio.dev599241.app626400.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev599241.app626400.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if(filename.equals(getCurrentFile())) {
                        String msg = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.ERROR_MESSAGE");

                        // A non-empty message from the service is preferred; otherwise the ERROR
                        // state's generic label is shown.
                        if(msg != null && msg.length() > 0) {
                            showStatus(context.getString(R.string.error_message, msg));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev599241.app626400.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries its file under the FILE extra, not FROM_URI. Its STATUS must
                // be an exact CacheState name, because valueOf throws for any other name.
                String filename = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FILE");

                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String statusName = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.STATUS");

                        if(statusName != null) {
                            CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(statusName);

                            showCacheStatus(cacheState);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows byte-level download progress for the shown file and hides the progress bar when the
     * download is cancelled or fails.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev599241.app626400.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {

                        // also update the text description
                        long progress = intent.getLongExtra("com.mivorio.dev599241.app626400.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev599241.app626400.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows progress against the total, and the
                        // bar is scaled in kilobytes so that long files fit an int. For example,
                        // kbProgress 500 of kbTotal 1000 shows the bar at half. Once kbProgress
                        // reaches kbTotal, the bar is hidden.
                        if (total > 0) {
                            showStatus(TimeFormatter.formatProgress(context, progress, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            int kbProgress = TimeFormatter.toKilobytes(progress);
                            int kbTotal = TimeFormatter.toKilobytes(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(kbTotal);
                                downloadProgress.setProgress(kbProgress);
                                downloadProgress.setVisibility((kbProgress < kbTotal) ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // An unknown total, 0 or negative, gives only a size text; the bar
                            // keeps whatever state it had.
                            showStatus(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev599241.app626400.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        showCacheStatus(CacheItem.CacheState.CANCELLED);

                        // The bar is looked up lazily, because this broadcast can arrive before
                        // any progress broadcast has found it.
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();
                    }
                }
            } else if("com.mivorio.dev599241.app626400.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.FROM_URI");

                if(filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String msg = intent.getStringExtra("com.mivorio.dev599241.app626400.extra.ERROR_MESSAGE");

                        if (msg != null && msg.length() > 0) {
                            showStatus(context.getString(R.string.error_message, msg));
                        } else {
                            showCacheStatus(CacheItem.CacheState.ERROR);
                        }

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }

                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Inflates the options menu and keeps references to the items that onPrepareOptionsMenu,
     * updateGotoItem and updateMenuItems show and hide. The share item is pinned to the toolbar
     * with a share icon, or removed when showShareAction is false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);

        if(this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The base class's three-argument overload finishes the menu; its result is returned as
        // this method's result.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the toolbar actions, which mirror the context menu: rewind, delete, cancel,
     * download, go to current track, stop, share and preferences. Download here never requests
     * autoplay.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.rewind:
            if(this.isPlayingCurrentPlaylist()) {
                this.audioService.seekTo(0);

                if(this.cacheService != null && this.playlist != null) {
                    AudioItem ai = this.playlist.getCurrentItem();

                    if (ai != null) {
                        this.cacheService.setProgress(ai.uri, 0);
                    }
                }

                if(this.getSeekBar() != null && this.isCurrentTrackActive()) {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
            }
            break;

        case R.id.delete:
            if(this.cacheService != null) {
                this.cacheService.deleteFile(this.getCurrentFile());
            } else {
                Intent deleteIntent = new Intent("com.mivorio.dev599241.app626400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI", this.getCurrentFile());
                this.startService(deleteIntent);
            }
            break;

        case R.id.cancel_download:
            if(this.cacheService != null) {
                this.cacheService.cancelDownload(this.getCurrentFile());
            }
            break;

        case R.id.download:
            if(this.cacheService != null) {
                this.cacheService.download(this.getCurrentFile(), false, false);
            } else {
                Intent downloadIntent = new Intent("com.mivorio.dev599241.app626400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev599241.app626400.extra.FROM_URI", this.getCurrentFile());
                downloadIntent.putExtra("com.mivorio.dev599241.app626400.extra.AUTOPLAY", false);
                this.startService(downloadIntent);
            }
            break;

        // Jumps to the playlist's current index, which may differ from the shown track. A toast
        // reports when there is no current track or no playlist.
        case R.id.goto_current_track:
            if(this.playlist != null) {
                int currentTrack = this.playlist.getCurrentIndex();

                if (currentTrack != -1) {
                    this.showTrack(currentTrack);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.stop:
            if(isPlayingCurrentPlaylist()) {
                Intent stopIntent = new Intent("com.mivorio.dev599241.app626400.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                this.startService(stopIntent);
            }
            break;

        // The share text is built as title, then any author, album and publication date in
        // parentheses, then the uri. For example, title "Ep 5" with album "Show" and no author
        // gives "Ep 5 (Show, <date>) <uri>". When only an unparsable date exists, the parentheses
        // stay empty.
        case R.id.share:
            String shareString = "";
            String activityTitle = this.getTitle().toString();

            if(this.playlist != null) {
                AudioItem ai = playlist.getItem(this.trackIndex);

                if(ai != null) {
                    String author = ai.author;
                    String album = ai.album;
                    String pubDate = ai.pubDate;
                    boolean hasAuthor = false;
                    boolean hasAlbum = false;
                    boolean hasDate = false;
                    shareString = ai.title;

                    if(author != null && author.length() > 0) {
                        hasAuthor = true;
                    }

                    if(album != null && album.length() > 0) {
                        hasAlbum = true;
                    }

                    if(pubDate != null && pubDate.length() > 0) {
                        hasDate = true;
                    }

                    if(hasAuthor || hasAlbum || hasDate) {
                        shareString += " (";

                        if(hasAuthor) {
                            shareString += author;

                            if(hasAlbum) {
                                shareString += ", " + album;
                            }

                            if (hasDate) {
                                Date date = DateParser.parse(pubDate);

                                if(date != null) {
                                    shareString += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if(hasAlbum) {
                            shareString += album;

                            if(hasDate) {
                                Date date = DateParser.parse(pubDate);

                                if(date != null) {
                                    shareString += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                        } else if (hasDate) {
                            Date date = DateParser.parse(pubDate);

                            if(date != null) {
                                shareString += DateUtils.formatDateTime(this, date.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                            }
                        }

                        shareString += ")";
                    }

                    shareString += " ";
                    shareString += ai.uri;
                }
            } else {
                // Without a playlist the activity title is shared. With a playlist but no item at
                // trackIndex, the text stays empty.
                shareString = activityTitle;
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The composed text is wrapped in the R.string.listening_to template before being
            // handed to the system share chooser.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareString));

            startActivity(shareIntent);

            break;

        case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            break;

        default:
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only when this playlist is the service's, a current index
        // exists, and it differs from the shown track.
        if(this.gotoCurrentTrackItem != null) {
            if(this.playlist != null && this.audioService != null) {
                boolean isCurrentList = this.playlist.isSameAs(this.audioService.getPlaylist());
                int currentTrack = this.playlist.getCurrentIndex();

                if(isCurrentList && currentTrack != -1 && currentTrack != this.trackIndex) {
                    this.gotoCurrentTrackItem.setVisible(true);
                } else {
                    this.gotoCurrentTrackItem.setVisible(false);
                }
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }

        // Download requires a remote, uncached file whose status allows a new download. Cancel
        // requires QUEUED or DOWNLOADING. Delete requires a cached remote file. When downloads are
        // disabled or a service is missing, all three are hidden.
        if (downloadEnabled && this.cacheService != null && this.playlist != null) {
            String url = this.getCurrentFile();
            AudioItem ai = this.playlist.getItem(this.trackIndex);
            boolean canDownload = ai != null && ai.isRemote() && !cacheService.isCached(url);

            if (this.downloadItem != null) {
                this.downloadItem.setVisible(canDownload && this.canDownload(url));
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(canDownload && this.isDownloadPending(url));
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(ai != null && ai.isRemote() && this.cacheService.isCached(getCurrentFile()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }

            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }

            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Tears down what onStart set up, in that order. The cache is saved first, while the service
     * may still be bound; without a binding, a SAVE_CACHE intent is sent instead. Then both
     * services are unbound and all three receivers unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.cacheService != null) {
            this.cacheService.saveCache("Podcast28710_cache.dat");
        } else {
            Intent intent = new Intent("com.mivorio.dev599241.app626400.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.mivorio.dev599241.app626400.extra.FILENAME", "Podcast28710_cache.dat");
            startService(intent);
        }

        // Each service whose bind was requested is unbound, connected or not. The flags and the
        // reference are cleared so that onStart binds again.
        if (this.audioConnected || this.audioBindRequested) {
            this.unbindService(this.audioConnection);
            this.audioConnected = false;
            this.audioBindRequested = false;
            this.audioService = null;
        }

        if (this.cacheConnected || this.cacheBindRequested) {
            this.unbindService(this.cacheConnection);
            this.cacheConnected = false;
            this.cacheBindRequested = false;
            this.cacheService = null;
        }

        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.fileDownloaderReceiver != null) {
            this.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }

        if (this.cacheReceiver != null) {
            this.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }

        // The cached views are nulled so that they are found again after the next start. A null
        // seekBar also ends the seekBarUpdater loop at its next run.
        this.statusText = null;
        this.seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreate and shown again by onStart.
        outState.putInt("Track", this.trackIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * The intent is replaced so that later getIntent calls see the new TRACK_INDEX. The manager's
     * current playlist replaces the old one only when it is non-null.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if(intent != null) {
            this.setIntent(intent);

            Playlist list = Podcast28710_PlaylistManager.getCurrentPlaylist();

            if(list != null) {
                this.playlist = list;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if(index != -1) {
                this.showTrack(index);
            }
        }
    }

    /**
     * Fills every detail view for one playlist item and aligns the seek bar, status and buttons
     * with the service. An index that yields no item is ignored, and trackIndex is left unchanged.
     */
    private void showTrack(int index) {
        if(this.playlist != null) {
            AudioItem ai = this.playlist.getItem(index);

            if(ai != null) {
                this.trackIndex = index;

                String title = ai.title;
                String desc = ai.description;
                String date = "";

                if(ai.pubDate != null && ai.pubDate.length() > 0) {
                    Date theDate = DateParser.parse(ai.pubDate);
                    Date now = new Date();

                    if(theDate != null) {
                        // A parsable date becomes relative text such as a few minutes or days ago,
                        // measured from now in minute resolution. An unparsable date is shown as
                        // the raw string.
                        date = DateUtils.getRelativeTimeSpanString(theDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = ai.pubDate;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if(titleText != null)
                    titleText.setText(title);

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if(this.trackIndex != -1 && this.playlist != null) {
                    // The label uses a 1-based position; for example, index 2 in a 10-item
                    // playlist formats as 3 of 10.
                    String trackText = this.getString(R.string.x_of_y,
                            this.trackIndex + 1, this.playlist.size());

                    if(trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if(date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }

                TextView descText = (TextView) findViewById(R.id.description_text);
                if(descText != null) {
                    if (desc != null) {
                        descText.setText(desc);
                    } else {
                        descText.setText(this.getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // author is set to an empty string here, so the artist heading, line and text are
                // hidden for every episode.
                String author = "";

                if (author.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(author);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status and stored progress come from the cache first. The service-state mirror
                // below can then override them when playback is active.
                this.refreshCacheState(ai.uri);
                this.restoreProgress(ai.uri);

                if(ai.duration > 0) {
                    // The item's duration is in seconds and the bar works in milliseconds; for
                    // example, 1800 s gives a maximum of 1800000. The bar keeps its previous
                    // maximum when the duration is 0.
                    setTotalTime(TimeFormatter.formatSeconds(ai.duration));

                    if(this.getSeekBar() != null) {
                        seekBar.setMax(ai.duration * 1000);
                    }
                }

                this.updateGotoItem();
                this.updateMenuItems();

                // The same per-state handling as a STATE_CHANGED broadcast is applied here, based
                // on the service's current state.
                if(this.audioService != null) {
                    updatePlayPauseButtons(this.audioService.isPlaying());

                    AudioService.PlaybackState playback = this.audioService.getPlaybackState();

                    if (playback == AudioService.PlaybackState.Playing) {
                        this.syncPlayerUi();
                        this.stopBlinking();

                        this.showCacheStatus(this.resolveCacheState(this.getCurrentFile(),
                                CacheItem.CacheState.PLAYING));
                    } else if (playback == AudioService.PlaybackState.Paused) {
                        this.startBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (playback == AudioService.PlaybackState.Stopped) {
                        this.resetProgress();
                        this.stopBlinking();

                        this.showCacheStatus(this.resolveCacheState(this.getCurrentFile(),
                                CacheItem.CacheState.STOPPED));
                    } else if (playback == AudioService.PlaybackState.Preparing) {
                        this.stopBlinking();

                        if(this.playlist != null) {
                            AudioItem item = this.playlist.getItem(this.trackIndex);

                            if(item != null) {
                                if (item.isRemote()) {
                                    if (this.cacheService == null ||
                                            !this.cacheService.isCached(item.uri)) {
                                        showStatus(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ResourceHelper.getActivityName(Podcast28710_Episode.this, classIndex)).append(")");
            }
        }
    }

    /**
     * True when the service holds this playlist, whatever track is current and whether or not it
     * is playing. The stop and rewind actions depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isSame = false;

        if(this.audioService != null) {
            if(this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
                isSame = true;
            }
        }

        return isSame;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Podcast28710_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }

    /**
     * Recomputes the go-to-current-track visibility and invalidates the options menu only when
     * that visibility actually changes, which avoids needless menu rebuilds on every playing
     * broadcast.
     */
    private void updateGotoItem() {
        if(this.gotoCurrentTrackItem != null) {
            boolean wasVisible = this.gotoCurrentTrackItem.isVisible();
            boolean isVisible = false;

            if(this.audioService != null && this.trackIndex != -1) {               // is there something playing and are we not showing the current item?
                if (this.isPlayingCurrentPlaylist()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != this.trackIndex) {
                        isVisible = true;
                    }
                }
            }

            if(wasVisible != isVisible) {
                this.gotoCurrentTrackItem.setVisible(isVisible);
                this.supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same download, cancel and delete visibility rules as onPrepareOptionsMenu, but
     * changes only items whose visibility differs and invalidates the menu at most once. Unlike
     * onPrepareOptionsMenu, cancel here requires DOWNLOADING and does not count QUEUED.
     */
    private void updateMenuItems() {
        boolean optionsChanged = false;
        String filename = "";

        if(this.cacheService != null && this.playlist != null) {
            filename = this.getCurrentFile();

            AudioItem ai = this.playlist.getItem(this.trackIndex);
            boolean canDownload = ai != null && ai.isRemote() && !this.cacheService.isCached(filename);

            if (this.downloadItem != null) {
                boolean wasVisible = this.downloadItem.isVisible();
                boolean isVisible = canDownload && this.canDownload(filename);

                if (wasVisible != isVisible) {
                    this.downloadItem.setVisible(isVisible);
                    optionsChanged = true;
                }
            }

            if (this.cancelDownloadItem != null) {
                boolean wasVisible = this.cancelDownloadItem.isVisible();
                boolean isVisible = canDownload && this.cacheService != null && this.cacheService.getStatus(filename) == CacheItem.CacheState.DOWNLOADING;

                if (wasVisible != isVisible) {
                    this.cancelDownloadItem.setVisible(isVisible);
                    optionsChanged = true;
                }
            }

            if (this.deleteItem != null) {
                boolean wasVisible = this.deleteItem.isVisible();
                boolean isVisible = ai != null && ai.isRemote() && this.cacheService.isCached(this.getCurrentFile());

                if (wasVisible != isVisible) {
                    this.deleteItem.setVisible(isVisible);
                    optionsChanged = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                optionsChanged = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                optionsChanged = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                optionsChanged = true;
            }
        }

        if(optionsChanged) {
            this.supportInvalidateOptionsMenu();
        }
    }

    /**
     * False while the cache service is unbound. Otherwise true for any status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR allow a new download.
     */
    private boolean canDownload(String file) {
        boolean download = false;
        CacheItem.CacheState status = CacheItem.CacheState.NONE;

        if (this.cacheService != null) {
            status = this.cacheService.getStatus(file);

            if(status != CacheItem.CacheState.QUEUED &&
               status != CacheItem.CacheState.DOWNLOADING &&
               status != CacheItem.CacheState.DOWNLOADED &&
               status != CacheItem.CacheState.PLAYING) {
                download = true;
            }
        }

        return download;
    }

    /**
     * Pending means the cache service reports QUEUED or DOWNLOADING; with no service bound,
     * nothing counts as pending.
     */
    private boolean isDownloadPending(String file) {
        boolean pending = false;

        if(this.cacheService != null) {
            CacheItem.CacheState status = this.cacheService.getStatus(file);

            if(status == CacheItem.CacheState.QUEUED ||
               status == CacheItem.CacheState.DOWNLOADING) {
                pending = true;
            }
        }

        return pending;
    }

    /**
     * Finds the bar again after onStop has nulled the field.
     */
    private SeekBar getSeekBar() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return this.seekBar;
    }

    /**
     * Exactly one of play and pause is visible, and a tap on the container does the opposite of
     * the current state. The buttons are looked up again if they were not found in onCreate.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if(this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }

        if(this.buttonsView != null) {
            this.buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if(this.playButton != null) {
            this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setTotalTime(String time) {
        if(this.totalTimeText == null) {
            this.totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if(this.totalTimeText != null) {
            this.totalTimeText.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if(this.currentTimeText == null) {
            this.currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if(this.currentTimeText != null) {
            this.currentTimeText.setText(time);
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps its previous
     * value.
     */
    private void refreshCacheState(String filename) {
        if(this.cacheService != null) {
            this.showCacheStatus(this.cacheService.getStatus(filename));
        }
    }

    /**
     * Used when playback stops or moves to another track, so the bar and label show the start
     * again.
     */
    private  void resetProgress() {
        if(this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if(this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    /**
     * Picks one of two sources for the bar. When the service is prepared on this exact track, the
     * live duration and position are used and, while playing, the once-per-second poll is started.
     * Otherwise the cache's stored progress is used. The seek listener and button state are set
     * only while the service is bound.
     */
    private void syncPlayerUi() {
        // Looked up unconditionally, because onStop nulls the field and the layout view is needed
        // again.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if(this.seekBar != null) {
            boolean isCurrentTrack = false;

            if(this.audioService != null) {
                if (this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())) {
                    if (this.audioService.currentTrackIndex == this.trackIndex) {
                        isCurrentTrack = true;
                    }
                }

                if (this.audioService.isPrepared() && isCurrentTrack) {
                    int length = this.audioService.getDuration();
                    this.seekBar.setMax(length);

                    int position = this.audioService.getCurrentPosition();

                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int total = this.audioService.getDuration();

                    if (total > 0) {
                        this.setTotalTime(TimeFormatter.formatMillis(total));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekBarUpdater, 1000);
                    }
                } else {
                    AudioItem item = null;

                    if(this.playlist != null) {
                        item = this.playlist.getItem(this.trackIndex);
                    }

                    if(this.cacheService != null && item != null) {
                        int progress = this.cacheService.getProgress(item.uri);

                        if (progress > 0) {
                            this.seekBar.setProgress(progress);
                            this.setCurrentTime(TimeFormatter.formatMillis(progress));
                        } else {
                            this.seekBar.setProgress(0);
                            this.setCurrentTime("0:00");
                        }
                    } else {
                        // With no cache service or no item, only the bar is zeroed and the time
                        // label keeps its text.
                        this.seekBar.setProgress(0);
                    }
                }

                this.seekBar.setOnSeekBarChangeListener(this.seekBarListener);

                // The pause button shows only when the service is playing this exact track;
                // playback of another track leaves play visible.
                this.updatePlayPauseButtons(this.audioService.isPlaying() && isCurrentTrack);
            }
        }
    }

    /**
     * Null and empty names never match, so broadcasts without a file are ignored even when no
     * track is shown.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(this.getCurrentFile());
    }

    /**
     * True only when the service is bound, holds this playlist, and its current index is the shown
     * track, whatever its play state.
     */
    private boolean isCurrentTrackActive() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                this.audioService.currentTrackIndex == this.trackIndex;
    }

    /**
     * Returns an empty string when there is no playlist or no item at the track index.
     */
    private String getCurrentFile() {
        AudioItem item = this.playlist != null ? this.playlist.getItem(this.trackIndex) : null;
        return item != null ? item.uri : "";
    }

    /**
     * Only positive stored positions are applied; 0 or an unbound cache leaves the bar as it was.
     */
    private void restoreProgress(String filename) {
        if(this.cacheService != null) {
            int progress = this.cacheService.getProgress(filename);

            if(progress > 0) {
                if(this.getSeekBar() != null) {
                    this.seekBar.setProgress(progress);
                    this.setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * STOPPED and READY blank the status line; every other state shows its own label.
     */
    private void showCacheStatus(CacheItem.CacheState state) {
        if(this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            if(state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(state.getLabel(this));
            }
        }
    }

    private void showStatus(String msg) {
        if(this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }

        if(this.statusText != null) {
            this.statusText.setText(msg);
        }
    }

    /**
     * The bar's progress is in milliseconds, and it becomes the SEEK_TO extra and the stored
     * progress when playback starts. It is 0 if the bar cannot be found.
     */
    private int getSeekPosition() {
        int seekTo = 0;
        SeekBar seek = this.getSeekBar();

        if (seek != null) {
            seekTo = this.seekBar.getProgress();
        }

        return seekTo;
    }

    /**
     * Acts only on the shown track while the service is playing it. The cache is marked PAUSED
     * before the PAUSE intent goes out, so the stored state matches when the Paused broadcast
     * arrives.
     */
    private void pausePlayback() {
        if(this.audioService != null && this.playlist != null &&
           this.playlist.isSameAs(this.audioService.getPlaylist()) &&
           this.audioService.currentTrackIndex == this.trackIndex) {
            if(this.cacheService != null) {
                this.cacheService.setStatus(this.getCurrentFile(), CacheItem.CacheState.PAUSED);
            }

            Intent pauseIntent = new Intent("com.mivorio.dev599241.app626400.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            this.startService(pauseIntent);
        }
    }

    /**
     * Plays the shown track. If selectTrack refuses the index, nothing happens. The playlist is
     * then handed to a bound service before any intent is sent, so the PLAY intent's TRACK_INDEX
     * refers to this list.
     */
    private void startPlayback(PlaybackSource mode) {
        if(this.playlist != null && this.playlist.selectTrack(this.trackIndex)) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setPlaybackRequested(true);
            }

            AudioItem item = this.playlist.getItem(this.trackIndex);

            if(item != null) {
                // Local files and resources play at once from the bar's position, which is also
                // stored in the cache.
                if (item.isLocalFile() || item.isResource()) {
                    Intent playIntent = new Intent("com.mivorio.dev599241.app626400.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev599241.app626400.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("com.mivorio.dev599241.app626400.extra.PLAYER_TYPE", 2);

                    int seekTo = this.getSeekPosition();

                    playIntent.putExtra("com.mivorio.dev599241.app626400.extra.SEEK_TO", seekTo);

                    if (this.cacheService != null) {
                        this.cacheService.setProgress(item.uri, seekTo);
                    }

                    this.showCacheStatus(CacheItem.CacheState.PLAYING);
                    this.startAudioService(playIntent);
                } else if (!item.type.isLiveStream() && item.isRemote()) {
                    if (this.cacheService != null) {
                        // A cached copy plays directly. The status reads STREAMING only when the
                        // service is already streaming this same file; otherwise it reads PLAYING.
                        if (this.cacheService.isCached(item.uri)) {
                            Intent playIntent = new Intent("com.mivorio.dev599241.app626400.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            playIntent.putExtra("com.mivorio.dev599241.app626400.extra.TRACK_INDEX", this.trackIndex);
                            playIntent.putExtra("com.mivorio.dev599241.app626400.extra.PLAYER_TYPE", 2);
                            int seekTo = this.getSeekPosition();
                            playIntent.putExtra("com.mivorio.dev599241.app626400.extra.SEEK_TO", seekTo);
                            this.cacheService.setProgress(item.uri, seekTo);
                            if (this.audioService != null) {
                                if (isCurrentFile(this.audioService.getCurrentItem().uri) &&
                                        this.audioService.isStreaming()) {
                                    this.showCacheStatus(CacheItem.CacheState.STREAMING);
                                } else {
                                    this.showCacheStatus(CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                this.showCacheStatus(CacheItem.CacheState.PLAYING);
                            }
                            this.startAudioService(playIntent);
                        } else {
                            // In stream mode, an uncached remote file plays over the network. The
                            // status reads PLAYING only when the service is already playing a
                            // cached copy of this file.
                            if (mode == PlaybackSource.STREAM) {
                                Intent playIntent = new Intent("com.mivorio.dev599241.app626400.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.mivorio.dev599241.app626400.extra.TRACK_INDEX", this.trackIndex);
                                playIntent.putExtra("com.mivorio.dev599241.app626400.extra.PLAYER_TYPE", 2);
                                int seekTo = this.getSeekPosition();
                                playIntent.putExtra("com.mivorio.dev599241.app626400.extra.SEEK_TO", seekTo);
                                this.cacheService.setProgress(item.uri, seekTo);
                                if (this.audioService != null) {
                                    if (isCurrentFile(this.audioService.getCurrentItem().uri) &&
                                            this.audioService.isPlayingCachedFile()) {
                                        this.showCacheStatus(CacheItem.CacheState.PLAYING);
                                    } else {
                                        this.showCacheStatus(CacheItem.CacheState.STREAMING);
                                    }
                                } else {
                                    this.showCacheStatus(CacheItem.CacheState.STREAMING);
                                }
                                this.startAudioService(playIntent);
                            } else {
                                // In download mode, the seek position is stored and a download
                                // with autoplay is started. Playback begins later, in the
                                // DOWNLOADED broadcast handler. A download is only attempted when
                                // canDownload allows it and storage is available; otherwise a
                                // toast explains the failure.
                                if (this.canDownload(item.uri)) {
                                    String filename = item.uri;

                                    if (filename != null && filename.length() > 0) {
                                        if (NetworkChecker.isStorageAvailable()) {
                                            this.cacheService.setProgress(item.uri, this.getSeekPosition());
                                            if (!cacheService.download(filename, false, true)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote playback needs the cache service to decide between cached and
                        // network sources, so it stops here with a toast while the service is
                        // unbound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Starting the service keeps it alive independent of this binding. A missing connection is
     * requested again so that onServiceConnected syncs the UI; an existing one syncs immediately.
     */
    private void startAudioService(Intent playIntent) {
        this.startService(playIntent);

        if (!this.audioConnected) {
            this.audioBindRequested = true;
            this.bindService(playIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlayerUi();
        }
    }

    /**
     * The running flag keeps repeated Paused events from posting the blink task more than once.
     * The first toggle happens after the controller's interval.
     */
    private void startBlinking() {
        if(this.blinker != null) {
            BlinkController controller = this.blinker;

            if (!controller.running) {
                controller.handler.postDelayed(controller.task, controller.interval);
                controller.running = true;
            }
        }
    }

    /**
     * Cancels the pending toggle and makes the label visible again, so it cannot be left hidden
     * mid-blink. It does nothing until currentTimeText has been found by setCurrentTime.
     */
    private void stopBlinking() {
        if(this.blinker != null && this.currentTimeText != null) {
            BlinkController controller = this.blinker;
            controller.handler.removeCallbacks(controller.task);
            controller.running = false;
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A swatch of -1 means no colour, and the backgrounds keep their colours. darkColor still goes
     * to applyToolbarColor, where -1 falls back to the theme tint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int darkColor) {
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout musicControl = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControl != null) {
                musicControl.setBackgroundColor(this.swatchColor);
            }

            LinearLayout episodeInfo = (LinearLayout) findViewById(R.id.episode_header);
            if(episodeInfo != null) {
                episodeInfo.setBackgroundColor(this.swatchColor);
            }
        }

        applyToolbarColor(darkColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * With -1, the tint is the contrast colour of the toolbar theme's primary colour; if the theme
     * defines no toolbar_theme attribute, the previous tint stays. Otherwise the given colour is
     * used.
     */
    private void applyToolbarColor(int darkColor) {
        if(darkColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.tintColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        } else {
            this.tintColor = darkColor;
        }

        // The play and pause icons use SRC_IN, so only their shape keeps its alpha and the tint
        // replaces their colour.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(this.tintColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if(status != null) {
            status.setTextColor(this.tintColor);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(this.tintColor);
        }

        TextView textView = (TextView) findViewById(R.id.track_text);
        if(textView != null) {
            textView.setTextColor(this.tintColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if(textView != null) {
            textView.setTextColor(this.tintColor);
        }
    }

    /**
     * The same array that onCreate searches for classIndex is offered to the base class as the set
     * of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
}
