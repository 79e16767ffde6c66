/*
 * Runs playback as both a started and a bound service. onStartCommand maps action strings to
 * startPlayback, pause, stop, skip, previous and rewind, and binders receive the service itself
 * through LocalBinder. Each track goes through playTrack, then load, then a new AudioPlayer
 * prepared asynchronously, then onPlayerPrepared, which starts it only if playbackRequested is
 * still set. setState is the one place that records the state, copies it into the playlist and the
 * bound cache entry, and broadcasts it. Completion, errors and seeks return through the
 * MediaPlayer listener methods.
 */
package com.mivorio.dev599241.app626400;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it, one track at a time, and reports its state by broadcast.
 * Assets play from the app's assets, downloaded items from the cache's file and other remote items
 * by streaming. While it plays it keeps a foreground notification with the now-playing text.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener,
               MediaPlayer.OnCompletionListener,
               MediaPlayer.OnErrorListener,
               MediaPlayer.OnSeekCompleteListener,
               AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing is set while a new player loads, and setState leaves the cache status alone for
     * it.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    public enum FocusState { Granted, NoFocus }

    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev599241.app626400.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev599241.app626400.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev599241.app626400.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev599241.app626400.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev599241.app626400.broadcast.ERROR";

    private static final String EXTRA_STATE = "com.mivorio.dev599241.app626400.extra.STATE";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev599241.app626400.extra.PLAYER_TYPE";
    private static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev599241.app626400.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev599241.app626400.extra.SEEK_POSITION";
    private static final String EXTRA_FILE = "com.mivorio.dev599241.app626400.extra.FILE";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev599241.app626400.extra.TRACK_INDEX";
    private static final String EXTRA_SEEK_TO = "com.mivorio.dev599241.app626400.extra.SEEK_TO";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev599241.app626400.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "com.mivorio.dev599241.app626400.audio";
    /**
     * A single id, so every updateNotification call replaces the same foreground notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * Which screen's player the playback belongs to. It goes out with every state broadcast.
     */
    public int playerType;

    /**
     * The playlist index of the loaded track, -1 when none is.
     */
    public int currentTrackIndex = -1;

    /**
     * Within this class it is written only through setState.
     */
    PlaybackState state = PlaybackState.Stopped;
    /**
     * A new one is made for each loaded item, and it is null once released.
     */
    AudioPlayer player;
    /**
     * Reset to NoFocus on focus loss or stop, so the next start requests focus again.
     */
    FocusState focus = FocusState.NoFocus;
    AudioFocusHelper focusHelper;

    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText;
    /**
     * Set by load according to the source it chose, and cleared together with the player.
     */
    private boolean streaming;
    private boolean playingCachedFile;

    /**
     * Set by a play request and cleared by a pause the user asks for, so a track still preparing
     * when the user pauses stays paused once it is ready.
     */
    private boolean playbackRequested;

    /**
     * Once true, it stays true. onDestroy reads it to decide whether to unbind.
     */
    private boolean cacheAvailable;
    /**
     * Null until the asynchronous binding completes. load and setState skip the cache while it is
     * null, so a track started before the connection plays without its cached file.
     */
    private AudioCacheService cache;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the service object out of the LocalBinder returned by the cache binding.
            cache = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, this);
        nowPlayingText = getString(R.string.no_track);
        // Starts the cache binding right away. Later calls to setCacheAvailable change nothing
        // once it is bound.
        setCacheAvailable(true);
        // Channels exist only from API 26, and low importance keeps the ongoing notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getApplicationInfo().loadLabel(getPackageManager()), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and the notification without going through stop, so no STATE_CHANGED
        // broadcast is sent on destroy.
        releasePlayer();
        stopForeground(true);
        focusHelper.abandon();
        if (cacheAvailable) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents are skipped, and unknown actions do nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            }
            else if (getPauseAction().equals(action)) {
                pause(true);
            }
            else if (getStopAction().equals(action)) {
                stop();
            }
            else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
                skip();
            }
            else if (getPreviousAction().equals(action)) {
                previous();
            }
            else if (getRewindAction().equals(action)) {
                rewind();
            }
        }
        // The system does not restart the service after killing it, and no playback state is
        // restored.
        return Service.START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev599241.app626400.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev599241.app626400.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev599241.app626400.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev599241.app626400.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev599241.app626400.audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return "com.mivorio.dev599241.app626400.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev599241.app626400.audio.action.REWIND";
    }

    /**
     * The player type a play request without a PLAYER_TYPE extra is taken to come from.
     */
    int getSourceType() {
        return playerType;
    }

    /**
     * The player type of a single url played by playUrl.
     */
    int getSourceTypeAlt() {
        return playerType;
    }

    /**
     * Empty hooks for subclasses. onTrackEvent and onUrlEvent fire before the item loads,
     * onCompleteEvent fires before the next track is chosen, and the others fire after their
     * action takes effect.
     */
    protected void onTrackEvent(String eventName, long trackid) {
    }

    protected void onUrlEvent(String eventName) {
    }

    protected void onPlayEvent() {
    }

    protected void onPauseEvent() {
    }

    protected void onStopEvent() {
    }

    protected void onCompleteEvent() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist that holds the item being played takes it as its current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Searched by uri only while active, so a stopped service never moves the new playlist's
        // position. A result of -1 leaves both indexes as they were.
        int index = (playlist != null && isActive()) ? playlist.indexOf(currentItem.uri) : -1;
        if (index != -1) {
            currentTrackIndex = index;
            playlist.setCurrentIndex(index);
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * Once the cache is available, downloaded items play from their cached file and the played
     * item's cache state follows the player. The service makes it available when it is created.
     */
    public void setCacheAvailable(boolean available) {
        // Binds at most once. Passing false never unbinds.
        if (available && !cacheAvailable) {
            // BIND_AUTO_CREATE creates the cache service if it is not already running.
            bindService(new Intent("com.mivorio.dev599241.app626400.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheAvailable = true;
        }
    }

    public void setPlaybackRequested(boolean requested) {
        playbackRequested = requested;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return player != null && player.isPrepared();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isPlayingCachedFile() {
        return playingCachedFile;
    }

    /**
     * In milliseconds; -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * In milliseconds; 0 while no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : 0;
    }

    public AudioItem getCurrentItem() {
        // Never null, so broadcasts and getTitle can always read a uri.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.PlayOrder getPlayOrder() {
        // Reports SEQUENTIAL when there is no playlist.
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void seekTo(int millis) {
        // Ignored until the track is prepared, and always ignored for live streams, through
        // AudioPlayer.supports.
        if (player != null && player.supports(AudioPlayer.Operation.SEEK_TO)) {
            player.seekTo(millis);
        }
    }

    String getTitle() {
        AudioItem item = getCurrentItem();
        // For example, an item with an empty title shows its uri. With no current item, this is
        // the empty item's empty uri.
        return (item.title != null && item.title.length() > 0) ? item.title : item.uri;
    }

    /**
     * Plays the intent's TRACK_INDEX (the playlist's current index without one, the first track in
     * play order with neither), starting at its SEEK_TO. If that track is already loaded it goes
     * on: paused it resumes, playing it is left as it is. An index outside the playlist plays
     * nothing.
     */
    void startPlayback(Intent intent) {
        // Set first, so every state broadcast this request causes carries the new player type.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, getSourceType());
        // Set before the track is chosen, so a player of the same track that is already preparing
        // starts once it is ready.
        playbackRequested = true;
        if (playlist != null) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            if (index == -1) {
                index = playlist.next(Playlist.AdvanceMode.MANUAL);
            }
            if (playlist.isValidIndex(index)) {
                // The loaded track must match by index and by address. In that case Playing or
                // Preparing falls through without any action.
                if (index == currentTrackIndex && player != null && AudioItem.same(playlist.getItem(index), currentItem)) {
                    if (state == PlaybackState.Paused && player.isPrepared()) {
                        resume();
                    }
                }
                else {
                    // SEEK_TO defaults to 0, the start of the track.
                    playTrack(index, intent.getIntExtra(EXTRA_SEEK_TO, 0));
                }
            }
        }
    }

    /**
     * Plays the intent's data uri, outside the playlist.
     */
    void playUrl(Intent intent) {
        playerType = getSourceTypeAlt();
        playbackRequested = true;
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.uri = intent.getDataString();
        // -1 marks the item as outside the playlist, so onCompletion stops instead of advancing.
        currentTrackIndex = -1;
        onUrlEvent("play");
        load(builder.build(), 0);
    }

    void pauseIfPlaying() {
        if (state == PlaybackState.Playing) {
            // Not a user pause, so playbackRequested stays set.
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (state == PlaybackState.Paused) {
            startPlayback(intent);
        }
    }

    /**
     * A pause the user asks for also keeps a track that is still preparing from starting.
     */
    void pause(boolean fromUser) {
        if (fromUser) {
            playbackRequested = false;
        }
        // A user pause during Preparing changes no state here. onPlayerPrepared then sees the
        // cleared request and moves to Paused.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            // Broadcasts the position where playback paused.
            broadcastPosition();
            updateNotification();
            onPauseEvent();
        }
    }

    void stop() {
        playbackRequested = false;
        releasePlayer();
        setState(PlaybackState.Stopped);
        updateNotification();
        focusHelper.abandon();
        focus = FocusState.NoFocus;
        onStopEvent();
        // Ends the started service. Android keeps it alive while anything is still bound.
        stopSelf();
    }

    /**
     * Plays the next track in the playlist's order. At the end of the list with repeat off it
     * stays where it is.
     */
    void skip() {
        if (playlist != null) {
            // -1 from next leaves the current track and the state unchanged.
            int index = playlist.next(Playlist.AdvanceMode.MANUAL);
            if (index != -1) {
                playbackRequested = true;
                playTrack(index, 0);
            }
        }
    }

    void previous() {
        if (playlist != null) {
            // Same rule as skip: -1 keeps the current track.
            int index = playlist.previous();
            if (index != -1) {
                playbackRequested = true;
                playTrack(index, 0);
            }
        }
    }

    void rewind() {
        // Goes through seekTo, so a live stream or an unprepared track ignores it.
        seekTo(0);
    }

    /**
     * Requests audio focus until it is granted.
     */
    void updateState() {
        if (focus != FocusState.Granted) {
            // A refused request leaves NoFocus, and playback still starts; the next start asks
            // again.
            if (focusHelper != null && focusHelper.request(AudioManager.STREAM_MUSIC)) {
                focus = FocusState.Granted;
            }
        }
    }

    /**
     * The played item's cache state is set before the broadcast, so receivers read it updated.
     */
    void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps its own copy of the state.
            playlist.playbackState = newState;
        }
        // Preparing leaves the cache status unchanged. Playing while streaming writes STREAMING,
        // Playing from a file or asset writes PLAYING, Paused writes PAUSED, and Stopped writes
        // STOPPED.
        if (cache != null && currentItem != null && newState != PlaybackState.Preparing) {
            cache.setStatus(currentItem.uri, newState == PlaybackState.Playing ? (streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING) :
                            newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED : CacheItem.CacheState.STOPPED);
        }
        Intent bIntent = new Intent(BROADCAST_STATE_CHANGED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_STATE, newState.name());
        bIntent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // Uses getCurrentItem, so this extra is never null.
        bIntent.putExtra(EXTRA_CURRENT_ITEM, getCurrentItem());
        sendBroadcast(bIntent);
    }

    void setNotificationText(String text) {
        nowPlayingText = text;
        // Carries no extra, and the new text is read through getNowPlayingText.
        Intent bIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(bIntent);
    }

    /**
     * The notification is in the foreground while a track plays, and removed otherwise.
     */
    void updateNotification() {
        if (state == PlaybackState.Playing) {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
            }
            else {
                builder = new Notification.Builder(this);
            }
            builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(nowPlayingText)
                .setOngoing(true);
            // Called again on each change while playing, and the fixed id updates the notification
            // in place.
            startForeground(NOTIFICATION_ID, builder.build());
        }
        else {
            // true also removes the notification.
            stopForeground(true);
        }
    }

    /**
     * Called by the player once it is prepared. It starts only if playback is still requested.
     */
    final void onPlayerPrepared(MediaPlayer mediaPlayer) {
        if (playbackRequested) {
            // Focus is requested but not required, and the player starts either way.
            updateState();
            player.start();
            onPrepared(mediaPlayer);
            onPlayEvent();
        }
        else {
            // Leaves a prepared track paused, and a later play request resumes it through
            // startPlayback.
            setState(PlaybackState.Paused);
        }
    }

    /**
     * The MediaPlayer's prepared listener is the AudioPlayer, so this override is reached only
     * from onPlayerPrepared.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setState(PlaybackState.Playing);

        // For example, a track titled Intro shows Intro, a space, and then the playing string
        // inside parentheses.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateNotification();
    }

    /**
     * At the end of a track the playlist's rules pick the next one; with none left it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onCompleteEvent();
        // A url played outside the playlist has index -1 and always stops here.
        int index = (playlist != null && currentTrackIndex != -1) ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
        if (index != -1) {
            // Each automatic advance starts the next track at position 0.
            playTrack(index, 0);
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // Covers both the initial seek from preparation and later seeks.
        broadcastPosition();
    }

    /**
     * Losing focus pauses playback; focus is requested again by the next start.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus-loss constants are negative, with AUDIOFOCUS_LOSS at -1, so transient and ducking
        // losses also pause.
        if (focusChange <= AudioManager.AUDIOFOCUS_LOSS) {
            focus = FocusState.NoFocus;
            pauseIfPlaying();
        }
    }

    /**
     * Reached only from startPlayback, with a prepared, paused player.
     */
    private void resume() {
        updateState();
        player.start();
        setState(PlaybackState.Playing);
        updateNotification();
        onPlayEvent();
    }

    private void playTrack(int index, int startPosition) {
        currentTrackIndex = index;
        // The playlist's index moves before loading, so a failed load still leaves the playlist on
        // this track.
        playlist.setCurrentIndex(index);
        Intent bIntent = new Intent(BROADCAST_TRACK_CHANGED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bIntent.putExtra(EXTRA_TRACK_INDEX, index);
        // TRACK_CHANGED goes out before loading, so receivers get it even if the load fails.
        sendBroadcast(bIntent);
        onTrackEvent("play", index);
        load(playlist.getItem(index), startPosition);
    }

    /**
     * Opens the item's source in a new player and prepares it. The item left is stopped in the cache.
     */
    private void load(AudioItem item, int startPosition) {
        releasePlayer();
        // The outgoing item is marked STOPPED in the cache before currentItem changes, because the
        // following setState(Preparing) never writes the cache.
        if (cache != null && currentItem != null) {
            cache.setStatus(currentItem.uri, CacheItem.CacheState.STOPPED);
        }
        currentItem = item;
        // The live-stream flag is fixed when the player is created, so AudioPlayer refuses seeks
        // for it.
        player = new AudioPlayer(this, item.type.isLiveStream());
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                // An asset is looked up inside the playlist's audioFolder when one is set. For
                // example, folder audio and uri intro.mp3 open audio/intro.mp3.
                String folder = playlist != null ? playlist.audioFolder : null;
                String path = ((folder != null) && !"".equals(folder)) ? (folder + "/" + item.uri) : item.uri;
                // openFd throws IOException for an asset it cannot open as a descriptor, such as a
                // compressed one, which fails the track.
                player.setDataSource(getAssets().openFd(path));
            }
            else if (cache != null && cache.isCached(item.uri)) {
                player.setDataSource(cache.getFilePath(item.uri));
                playingCachedFile = true;
            }
            else if (item.isRemote()) {
                player.setDataSource(item.uri);
                streaming = true;
            }
            else {
                // Every other address is parsed as a Uri and opened through the context.
                player.setDataSource(this, Uri.parse(item.uri));
            }
        }
        catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            fail();
            return;
        }
        // Asynchronous: success arrives at AudioPlayer.onPrepared, and failure arrives at onError
        // here.
        player.prepare(startPosition);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Both source flags go with the player, so they describe only the item that is loaded.
        streaming = false;
        playingCachedFile = false;
    }

    private void fail() {
        // Cleared so nothing restarts. Unlike stop, fail keeps focus and leaves the service
        // running.
        playbackRequested = false;
        releasePlayer();
        setState(PlaybackState.Stopped);
        updateNotification();
        Intent bIntent = new Intent(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // getTitle still reads the failed item, because currentItem is not cleared.
        bIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_audio, getTitle()));
        sendBroadcast(bIntent);
    }

    private void broadcastPosition() {
        Intent bIntent = new Intent(BROADCAST_POSITION_CHANGED);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // -1 when no track is prepared, as getCurrentPosition returns.
        bIntent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        bIntent.putExtra(EXTRA_FILE, getCurrentItem().uri);
        sendBroadcast(bIntent);
    }
}
