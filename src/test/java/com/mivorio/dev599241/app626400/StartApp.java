/*
 * Drives the app through two screens in one Robolectric run and saves what each one draws.
 * In-process cache and audio services are registered first so the screens' bindService calls reach
 * them. The list screen comes up, a row click records the next activity's intent, and the episode
 * screen is built from that intent. Robolectric neither runs started services nor launches started
 * activities by itself, so both are done by hand, and the main looper is advanced before each
 * screenshot so replies and broadcasts are on screen.
 */
package com.mivorio.dev599241.app626400;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: runs the app under Robolectric, its host here, as Android would. It sends the
 * launcher intent to Podcast28710, runs the services the screens start, opens an episode and
 * writes a PNG of each screen to target/. Run with the stubs/ server up (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that runServices sends start commands to the same instance whose binder the screens
     * were given.
     */
    private AudioService audio;

    @Test
    public void start() throws Exception {
        // The host's media: every source plays for three minutes.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // Bindings must be registered before the activity is built, because setup() runs the
        // lifecycle through resume and a bind made there would find no binder. The cache binder
        // answers only a bind with this exact action and class.
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.mivorio.dev599241.app626400.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        audio = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent()));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() also makes the window visible, so the decor view is laid out at the size set in
        // @Config. A view that was never laid out has zero size, and createBitmap would throw.
        Podcast28710 list = Robolectric.buildActivity(Podcast28710.class, launch).setup().get();
        runServices();
        screenshot(list, "Podcast28710");

        RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
        // The second row on screen. The playlist must have arrived during runServices above, or
        // getChildAt returns null.
        rows.getChildAt(1).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        Podcast28710_Episode episode = Robolectric.buildActivity(Podcast28710_Episode.class, open).setup().get();
        runServices();
        screenshot(episode, "Podcast28710_Episode");
    }

    /** Starts what the screens started, as the system would. */
    private void runServices() {
        // Drains the queue, including services started by the ones it runs; intents for any other
        // service are taken and dropped.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            String service = i.getComponent().getClassName();
            if (service.equals(Podcast28710_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Podcast28710_PlaylistManager.class, i).create().handleIntent();
            } else if (service.equals(AudioService.class.getName())) {
                audio.onStartCommand(i, 0, 1);
            }
            // Advancing the paused looper's clock runs tasks posted or due within 500 ms, so each
            // service's results land before the next intent.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: wrote " + file.getAbsolutePath());
    }
}
