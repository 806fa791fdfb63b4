/*
 * Plays a saved video as a looping live wallpaper. setToWallPaper stores the file path in private
 * SharedPreferences and opens the system's live wallpaper chooser with this service already
 * selected. Each engine reads that path when its surface is created, then plays the video muted on
 * the surface. It pauses while the wallpaper is hidden and releases the player when the surface
 * goes away. voiceNormal sends a broadcast, and every engine whose receiver is registered sets
 * full volume when it arrives.
 */
package com.almevo.dytool;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * A live wallpaper that plays the saved video in a loop, silent until voiceNormal turns its sound on.
 */
public class VideoLiveWallpaper extends WallpaperService {

    /**
     * The static setter and the engine must use the same file and key. The engine reads the path
     * only in onSurfaceCreated, so a new path reaches an engine on its next surface.
     */
    private static final String PREFS = "video_live_wallpaper";
    private static final String KEY_PATH = "video_path";
    private static final String ACTION_VOICE_NORMAL = "com.almevo.dytool.action.VOICE_NORMAL";

    /*** 保存视频路径并打开系统的动态壁纸选择 ***/
    public static void setToWallPaper(Context context, String path) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PATH, path).apply();
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(context, VideoLiveWallpaper.class));
        context.startActivity(intent);
    }

    /*** 打开壁纸声音 ***/
    public static void voiceNormal(Context context) {
        // setPackage limits delivery to this app, so the engine's receiver gets the action and
        // other apps do not.
        context.sendBroadcast(new Intent(ACTION_VOICE_NORMAL).setPackage(context.getPackageName()));
    }

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    class VideoEngine extends Engine {

        MediaPlayer mediaPlayer;

        /**
         * This only raises the volume. The volume is back at 0 only when a new surface builds a
         * new player.
         */
        private final BroadcastReceiver voiceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(1.0f, 1.0f);
                }
            }
        };

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // This registration is paired with unregisterReceiver in onDestroy. Unregistering a
            // receiver that was never registered throws IllegalArgumentException, so the two must
            // stay matched.
            registerReceiver(voiceReceiver, new IntentFilter(ACTION_VOICE_NORMAL));
        }

        @Override
        public void onDestroy() {
            unregisterReceiver(voiceReceiver);
            super.onDestroy();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            String path = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_PATH, null);
            mediaPlayer = new MediaPlayer();
            // The surface is set before prepare, so the decoded frames are drawn on the wallpaper
            // surface.
            mediaPlayer.setSurface(holder.getSurface());
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.setLooping(true);
                // The player starts silent on both channels until voiceNormal's broadcast sets
                // 1.0.
                mediaPlayer.setVolume(0, 0);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                // When loading fails, the player is released and left null. The null checks in the
                // receiver, the visibility handler and onSurfaceDestroyed depend on this.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (mediaPlayer != null) {
                if (visible) {
                    // Calling start after pause resumes from the paused position.
                    mediaPlayer.start();
                } else {
                    mediaPlayer.pause();
                }
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            if (mediaPlayer != null) {
                // Nulling the field keeps a later visibility change or broadcast from touching a
                // released player. The next onSurfaceCreated builds a new one.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }
}
