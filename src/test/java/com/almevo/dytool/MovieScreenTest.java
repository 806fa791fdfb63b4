/*
 * Robolectric tests of the video screen's save, wallpaper and sound buttons. setUp builds
 * MovieActivity from an intent whose VideoURL points at a MockWebServer and grants storage
 * permission. saveVideo serves a 64 KiB body slowly and samples the save button on every wait
 * step. It checks that the button showed a percentage while disabled, then returns the saved
 * file's path. The wallpaper test passes that path to a VideoLiveWallpaper engine whose lifecycle
 * it drives by hand.
 */
package com.almevo.dytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MovieScreenTest {

    private final MockWebServer server = new MockWebServer();
    private MovieActivity movie;
    private Button saveButton;

    @Before
    public void setUp() throws Exception {
        server.start();
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only VideoURL is passed, so this screen depends on no other extra.
        Intent intent = new Intent(TestApp.app(), MovieActivity.class).putExtra("VideoURL", server.url("/v.mp4").toString());
        movie = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
        saveButton = movie.findViewById(R.id.save_video_button);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String saveVideo() throws Exception {
        String video = "v".repeat(64 * 1024);
        // Sending 16 KiB every 50 ms splits the 64 KiB body into about four chunks, so partial
        // progress arrives before success.
        server.enqueue(new MockResponse().setBody(video).throttleBody(16 * 1024, 50, TimeUnit.MILLISECONDS));
        saveButton.performClick();
        List<String> labels = new ArrayList<>();
        TestApp.waitFor(() -> {
            // Each poll records "enabled" or, while the button is disabled, its label.
            labels.add(saveButton.isEnabled() ? "enabled" : saveButton.getText().toString());
            return "保存成功".equals(ShadowToast.getTextOfLatestToast());
        });
        // At least one sample must be 1 to 99 percent, such as "25%". Neither 0% nor 100% matches
        // the pattern.
        assertTrue(labels.toString(), labels.stream().anyMatch(label -> label.matches("[1-9][0-9]?%")));
        assertEquals("保存视频", saveButton.getText().toString());
        assertTrue(saveButton.isEnabled());
        return TestApp.assertSavedOnce("\\d+\\.mp4", video);
    }

    @Test
    public void saveVideoShowsProgressThenSavesIt() throws Exception {
        saveVideo();
    }

    @Test
    public void saveVideoFailureEnablesTheButtonAgain() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        saveButton.performClick();
        // This is checked right after the click, before the failure arrives, so the button must be
        // disabled while the download runs.
        assertFalse(saveButton.isEnabled());
        TestApp.waitForToast("保存失败");
        assertTrue(saveButton.isEnabled());
        assertEquals("保存视频", saveButton.getText().toString());
        assertEquals(0, TestApp.savedFiles().length);
    }

    @Test
    public void savedVideoBecomesTheLiveWallpaperAndItsSoundTurnsOn() throws Exception {
        String path = saveVideo();
        movie.findViewById(R.id.set_video_desktop_button).performClick();
        Intent chooser = shadowOf(movie).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        assertEquals(new ComponentName(movie, VideoLiveWallpaper.class),
                chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // The saved path is registered with ShadowMediaPlayer so the engine's setDataSource and
        // prepare accept it. 1000 is the duration in ms and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        VideoLiveWallpaper.VideoEngine engine =
                (VideoLiveWallpaper.VideoEngine) Robolectric.setupService(VideoLiveWallpaper.class).onCreateEngine();
        SurfaceView surface = new SurfaceView(movie);
        engine.onCreate(surface.getHolder());
        engine.onSurfaceCreated(surface.getHolder());
        // mediaPlayer is package-visible, which lets the test read the engine's player.
        ShadowMediaPlayer player = Shadow.extract(engine.mediaPlayer);
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertTrue(engine.mediaPlayer.isLooping());
        assertEquals(0f, player.getLeftVolume(), 0f);

        // Hiding the wallpaper pauses the player. Showing it again must restart it before the
        // volume check.
        engine.onVisibilityChanged(false);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        engine.onVisibilityChanged(true);
        movie.findViewById(R.id.set_voice_desktop_button).performClick();
        // Idling the main looper delivers the voice broadcast to the engine's receiver.
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(1f, player.getLeftVolume(), 0f);
        assertEquals(1f, player.getRightVolume(), 0f);

        engine.onSurfaceDestroyed(surface.getHolder());
        // Destroying the surface must release the player and leave the field null.
        assertNull(engine.mediaPlayer);
    }

    @Test
    public void wallpaperBeforeAnySaveAsksToSaveFirst() {
        movie.findViewById(R.id.set_video_desktop_button).performClick();
        assertEquals("请先保存视频", ShadowToast.getTextOfLatestToast());
        // With no video saved, only the toast appears and no chooser is started.
        assertNull(shadowOf(movie).getNextStartedActivity());
    }

    @Test
    public void wxTouchMovesTheFocusOntoTheFrame() {
        WXActivity wx = Robolectric.setupActivity(WXActivity.class);
        View frame = wx.findViewById(R.id.framelayout_wx);
        assertFalse(frame.hasFocus());
        // A single ACTION_DOWN at (1, 1) must move the focus onto the frame.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(frame.isFocused());
    }
}
