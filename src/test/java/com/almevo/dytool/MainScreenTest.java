/*
 * Robolectric tests of the main screen. One MockWebServer stands in for both the parse service and
 * the file host. setUp stores the server's /douyin address as the app's api_url and launches the
 * launcher activity. MockWebServer answers requests with the queued responses in order, so each
 * test's enqueue calls must line up with the clicks that send requests. The parse helpers queue a
 * DouYinBean JSON whose addresses point back at the server, type a link and click parse. The save
 * helper then queues the file bytes and checks the single file saved.
 */
package com.almevo.dytool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import okio.Buffer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets its own server, port and
     * response queue.
     */
    private final MockWebServer server = new MockWebServer();
    private PureActivity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The address is stored before launch, so it is already in place whenever the app reads
        // it.
        TestApp.setApiUrl(server.url("/douyin").toString());
        activity = (PureActivity) TestApp.launch();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void parse(String videoId) throws Exception {
        // The cover path follows the id: "v42" gives /v42.jpeg, which the result test expects back
        // as CoverURL.
        parse(videoId, "/" + videoId + ".jpeg");
    }

    private void parse(String videoId, String coverPath) throws Exception {
        String base = server.url("/" + videoId).toString();
        // For "v42", base is the server's /v42, so the body names .../v42.mp4 and .../v42.mp3 plus
        // the given cover path. The response is queued before the click so the parse request
        // receives it.
        server.enqueue(new MockResponse().setBody("{\"videoID\":\"" + videoId + "\",\"data\":{\"videoURL\":\"" + base
                + ".mp4\",\"musicURL\":\"" + base + ".mp3\",\"coverURL\":\"" + server.url(coverPath) + "\"}}"));
        ((EditText) activity.findViewById(R.id.douyinUrlText)).setText("https://v.example.com/" + videoId + "/");
        // The answer arrives on another thread, so callers wait for the dialog or toast it
        // produces.
        activity.findViewById(R.id.jiexi_button).performClick();
    }

    @Test
    public void startShowsMainFragmentInItsContainer() {
        // The launcher activity is PureActivity, and it must host MainFragment in pure_container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.pure_container) instanceof MainFragment);
        assertNotNull(activity.findViewById(R.id.douyinUrlText));
    }

    @Test
    public void helpButtonShowsHelpDialog() throws Exception {
        activity.findViewById(R.id.help_button).performClick();
        TestApp.waitForDialog("使用帮助");
    }

    @Test
    public void noticeAndAdShowWhenSetBeforeTheViewAndTheAdOpensItsLink() throws Exception {
        View root = activity.findViewById(R.id.pure_container);
        // With no notice and no ad set, both views stay GONE.
        assertEquals(View.GONE, root.findViewById(R.id.ly_notice).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.im_ad).getVisibility());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 8x8 PNG gives the ad request bytes that decode, so the ImageView gets a drawable.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        MainFragment fragment = MainFragment.newInstance("");
        // The setters run before commitNow creates the fragment's view, which is the case this
        // test covers.
        fragment.setNotice("新版本上线");
        fragment.setImageURL(server.url("/ad.png").toString());
        fragment.setClickURL("https://ad.example.com/landing");
        // commitNow replaces the fragment at once, so its views are in the container before the
        // asserts. root stays valid because it is the container itself.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.pure_container, fragment).commitNow();

        assertEquals(View.VISIBLE, root.findViewById(R.id.ly_notice).getVisibility());
        assertEquals("新版本上线", ((TextView) root.findViewById(R.id.tv_boardcast)).getText().toString());
        ImageView ad = root.findViewById(R.id.im_ad);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The image loads in the background, so the main looper is pumped until the drawable
        // appears. Only after that is the request read.
        TestApp.waitFor(() -> ad.getDrawable() != null);
        // This test sends no other request, so the first recorded request is the ad image.
        assertEquals("/ad.png", server.takeRequest().getPath());
        ad.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://ad.example.com/landing"), intent.getData());
    }

    @Test
    public void parseShowsResultAndViewOpensTheVideo() throws Exception {
        parse("v42");
        // The 5-second timeout covers the request sent from the background. Its body must be
        // exactly the DouYinParamsBean JSON holding the typed link.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("{\"sourceURL\":\"https://v.example.com/v42/\"}", request.getBody().readUtf8());

        AlertDialog result = TestApp.waitForDialog("结果");
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the button's handler before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("v42", intent.getStringExtra("VideoID"));
        assertEquals(server.url("/v42.mp3").toString(), intent.getStringExtra("MusicURL"));
        assertEquals(server.url("/v42.jpeg").toString(), intent.getStringExtra("CoverURL"));

        // MovieActivity is built from the captured intent, so the video path checked below comes
        // through the extras taken from the parse answer.
        ActivityController<MovieActivity> movie = Robolectric.buildActivity(MovieActivity.class, intent).setup();
        VideoView video = movie.get().findViewById(R.id.video_view);
        assertEquals(server.url("/v42.mp4").toString(), shadowOf(video).getVideoPath());
        movie.get().findViewById(R.id.back_button).performClick();
        assertTrue(movie.get().isFinishing());
    }

    @Test
    public void parseErrorsShowTheirToasts() throws Exception {
        activity.findViewById(R.id.jiexi_button).performClick();
        // An empty field gives its toast at once and sends nothing. That is why this check needs
        // no wait and the request count is 0.
        assertEquals("请输入抖音短视频的连接", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        // A 201 status carrying an empty object is an answer the app reports as 解析失败, which is
        // distinct from the connection failure tested below.
        server.enqueue(new MockResponse().setResponseCode(201).setBody("{}"));
        ((EditText) activity.findViewById(R.id.douyinUrlText)).setText("https://v.example.com/x/");
        activity.findViewById(R.id.jiexi_button).performClick();
        TestApp.waitForToast("解析失败");

        // Once the server is down, the next parse cannot connect, and that gives 连接失败.
        server.shutdown();
        activity.findViewById(R.id.jiexi_button).performClick();
        TestApp.waitForToast("连接失败");
    }

    @Test
    public void parseAnswerAfterTheScreenIsRecreatedShowsNothing() throws Exception {
        ((EditText) activity.findViewById(R.id.douyinUrlText)).setText("https://v.example.com/r1/");
        activity.findViewById(R.id.jiexi_button).performClick();
        activity.recreate();
        // The response is queued only after recreate. MockWebServer's queue holds the request
        // until then, so the answer reaches a screen that has already been destroyed.
        server.enqueue(new MockResponse().setBody("{}"));
        // The test waits for the old screen's dialog to close, then sleeps and idles so any late
        // callback has run. Afterwards no alert may be showing.
        TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertNull(TestApp.latestAlertTitle());
    }

    private void save(int button, String coverPath, String namePattern) throws Exception {
        // Granting storage permission first lets the save go straight to the download, without the
        // permission request.
        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        parse("s1", coverPath);
        TestApp.waitForDialog("结果");
        // This is queued after the parse answer has been used, so it becomes the download's
        // response.
        server.enqueue(new MockResponse().setBody("file-bytes"));
        activity.findViewById(button).performClick();
        TestApp.waitForToast("保存成功");
        TestApp.assertSavedOnce(namePattern, "file-bytes");
    }

    @Test
    public void saveCoverDownloadsItWithItsExtension() throws Exception {
        // The extension comes from the path, ignoring the query: /s1.webp?x=1.5 gives .webp, not
        // .5.
        save(R.id.save_image_button, "/s1.webp?x=1.5", "\\d+\\.webp");
    }

    @Test
    public void saveCoverWithoutExtensionSavesItAsJpeg() throws Exception {
        // In /v1.2/s1?x=1 the only dots are in a folder and the query, and the last segment s1 has
        // none, so the file falls back to .jpeg.
        save(R.id.save_image_button, "/v1.2/s1?x=1", "\\d+\\.jpeg");
    }

    @Test
    public void saveMusicDownloadsItAsMp3() throws Exception {
        // Music is saved as .mp3 whatever the cover path is.
        save(R.id.save_audio_button, "/s1.jpeg", "\\d+\\.mp3");
    }

    @Test
    public void saveErrorsShowTheirToasts() throws Exception {
        activity.findViewById(R.id.save_image_button).performClick();
        // Before any parse, saving shows 请先解析 at once.
        assertEquals("请先解析", ShadowToast.getTextOfLatestToast());

        parse("e1");
        TestApp.waitForDialog("结果");
        activity.findViewById(R.id.save_audio_button).performClick();
        // Permission is not granted in this test, so the click asks for WRITE_EXTERNAL_STORAGE.
        // The test answers that request as denied itself.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        TestApp.waitForToast("没有下载权限，无法完成现在！");

        shadowOf(TestApp.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A 404 on the download gives 保存失败 and must leave no file in the download folder.
        server.enqueue(new MockResponse().setResponseCode(404));
        activity.findViewById(R.id.save_image_button).performClick();
        TestApp.waitForToast("保存失败");
        assertEquals(0, TestApp.savedFiles().length);
    }
}
