/*
 * Checks that choosing the notification-sound menu item on the list screen starts
 * SetRingtoneService. For a bundled asset, the service copies it into MediaStore and makes the
 * copy the system notification sound. For an asset that cannot be found, it broadcasts an error
 * and leaves the settings unchanged. setAsNotificationSound chooses the item through the
 * TrackInfoTest helpers, runs the started service synchronously, and returns the last broadcast as
 * the service's answer.
 */
package com.mivorio.dev599241.app626400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.mivorio.dev599241.app626400.";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the screen the "set as notification sound" item, runs the service it starts. */
    private Intent setAsNotificationSound(Podcast28710 screen, int position) {
        // Passes group 2 and the row position to the screen's context-item handling.
        TrackInfoTest.selectMenuItem(screen, 2, position);
        Intent started;
        // Skips intents queued by other services until the SetRingtoneService start is reached.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
        // onHandleIntent runs on the test thread, so the work and its broadcast are done when it
        // returns.
        Robolectric.buildService(SetRingtoneService.class, started).create().get().onHandleIntent(started);
        // Idling the looper lets posted work and broadcast delivery finish before the broadcasts
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void bundledItemBecomesNotificationSoundAndMissingFileAnswersError() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage and write permission let the service add the MediaStore entry.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Podcast28710 screen = TrackInfoTest.screen(TrackInfoTest.item("episode_01.wav", "Episode 1", AudioItem.TrackType.FILE),
                                                   TrackInfoTest.item("missing.wav", "Missing", AudioItem.TrackType.FILE));
        // The screen's flags keep the sound items off; the test turns the notification item on.
        ReflectionHelpers.setField(screen, "notificationMenuEnabled", true);

        Intent set = setAsNotificationSound(screen, 0);
        assertEquals(P + "SetRingtoneService.RINGTONE_SET", set.getAction());
        // The sound is the MediaStore's copy of the asset, marked as a notification sound.
        Uri sound = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        try (Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The row is flagged as a notification sound (1) and not a ringtone (0), and its
            // display name is the asset's file name.
            assertEquals("1 0 episode_01.wav", row.getInt(0) + " " + row.getInt(1) + " " + row.getString(2));
        }
        try (InputStream copy = app.getContentResolver().openInputStream(sound)) {
            // The stored copy has exactly the asset's length in bytes.
            assertEquals(app.getAssets().openFd("episode_01.wav").getLength(), copy.readAllBytes().length);
        }

        // The second item's asset does not exist, so the service broadcasts ERROR with a message
        // naming the file. The notification sound keeps the first value, and no ringtone is ever
        // set.
        Intent error = setAsNotificationSound(screen, 1);
        assertEquals(P + "SetRingtoneService.ERROR", error.getAction());
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("missing.wav"));
        assertEquals(sound.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }
}
