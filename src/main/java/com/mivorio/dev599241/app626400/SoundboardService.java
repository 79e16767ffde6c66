/*
 * An AudioService for soundboard sounds. onStartCommand maps the soundboard action strings to
 * playback calls. A play request while already playing first seeks back to the start. Once the
 * MediaPlayer is prepared, the state becomes Playing and the notification shows the title with a
 * playing label.
 */
package com.mivorio.dev599241.app626400;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	@Override
	final void startPlayback(Intent intent) {
		// Rewinding before the base call makes a repeated play restart the sound instead of going
		// on from where it is.
		if(state == PlaybackState.Playing && player != null && player.supports(AudioPlayer.Operation.SEEK_TO)) {
			player.seekTo(0);
		}
		super.startPlayback(intent);
	}

	@Override
	protected final void onTrackEvent(String eventName, long trackid) {

	}

	@Override
	final int getSourceType() {
		return 1;
	}

	@Override
	final int getSourceTypeAlt() {
        return 2;
	}

	@Override
	protected final void onUrlEvent(String eventName) {

	}

	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev599241.app626400.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev599241.app626400.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev599241.app626400.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev599241.app626400.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev599241.app626400.soundboard.action.REWIND";
	}

	@Override
	protected final void onCompleteEvent() {

	}

	@Override
	protected final void onStopEvent() {

	}

	@Override
	protected final void onPauseEvent() {

	}

	@Override
	protected final void onPlayEvent() {

	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder that wraps this service.
		return new LocalBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setState(PlaybackState.Playing);

		// For example, a title of Rain gives "Rain (" plus the playing string plus ")".
		setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing)+ ")");
		updateNotification();
	}

	@Override
	final void updateState() {
		// Focus for the music stream is requested only while it isn't held; a refusal leaves focus
		// unchanged, and a null focusHelper skips the request.
		if(focus != FocusState.Granted) {
			if(focusHelper != null && focusHelper.request(AudioManager.STREAM_MUSIC)) {
				focus = FocusState.Granted;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, which the platform can deliver, runs nothing, and an action not listed
		// below is ignored.
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev599241.app626400.soundboard.action.PLAY".equals(action)) {
				startPlayback(intent);
			}
			else if("com.mivorio.dev599241.app626400.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			}
			else if("com.mivorio.dev599241.app626400.soundboard.action.SKIP".equals(action)) {
				skip();
			}
			else if("com.mivorio.dev599241.app626400.soundboard.action.STOP".equals(action)) {
				stop();
			}
			else if("com.mivorio.dev599241.app626400.soundboard.action.REWIND".equals(action)) {
				rewind();
			}
			else if("com.mivorio.dev599241.app626400.soundboard.action.URL".equals(action)) {
				playUrl(intent);
			}
			else if("com.mivorio.dev599241.app626400.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				pauseIfPlaying();
			}
			else if("com.mivorio.dev599241.app626400.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				playIfPaused(intent);
			}
		}

		// If the process is killed, the system won't recreate the service until a new start intent
		// arrives.
		return Service.START_NOT_STICKY;
	}
}
