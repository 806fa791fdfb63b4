/*
 * Plays a video streamed from the URL passed in the launching intent. The user can save it into
 * the shared download folder, with percent progress shown on the save button, and then set the
 * saved file as a live wallpaper through VideoLiveWallpaper. onCreate must run initData before
 * initView, because the video view is given videoUrl while the views are set up. The wallpaper
 * button depends on localVideoPath, which only a successful download fills in, so saving has to
 * come first.
 */
package com.almevo.dytool;

import android.Manifest;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.socks.okhttp.plus.OkHttpProxy;
import com.socks.okhttp.plus.listener.DownloadListener;
import com.socks.okhttp.plus.model.Progress;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;

public class MovieActivity extends AppCompatActivity {

    private boolean canVoice;

    private String videoUrl;
    private String musicUrl;
    private String coverUrl;
    private String videoId;
    /**
     * Absolute path of the last saved video. It is null until a download succeeds, and the
     * wallpaper button refuses to act while it is null.
     */
    private String localVideoPath;

    private RxPermissions rxPermissions;

    private Button saveVideoButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.colorToolbar));
        setContentView(R.layout.activity_movie_layout);
        initData();
        initView();
    }

    private void initData() {
        videoId = getIntent().getStringExtra("VideoID");
        videoUrl =  getIntent().getStringExtra("VideoURL");
        musicUrl = getIntent().getStringExtra("MusicURL");
        coverUrl = getIntent().getStringExtra("CoverURL");
    }

    private void initView() {
        Button button = findViewById(R.id.back_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        saveVideoButton = findViewById(R.id.save_video_button);
        Button desktopVideoButton = findViewById(R.id.set_video_desktop_button);
        Button desktopAudioButton = findViewById(R.id.set_voice_desktop_button);

        rxPermissions = new RxPermissions(this);

        saveVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkDownloadPermission();
            }
        });

        desktopVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localVideoPath == null) {
                    Toast toast = Toast.makeText(getApplicationContext(), "请先保存视频", Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    setting(localVideoPath);
                }
            }
        });

        desktopAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoLiveWallpaper.voiceNormal(MovieActivity.this);
            }
        });

        final VideoView videoView = findViewById(R.id.video_view);
        // The video streams straight from the remote URL; the saved copy is not used for playback.
        videoView.setVideoPath(videoUrl);
        videoView.setMediaController(new MediaController(this));
        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Seeks to 1 ms once prepared without starting playback; starting is left to the
                // MediaController.
                mp.seekTo(1);

                // 第一帧开始渲染后去掉背景色
                mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            videoView.setBackgroundColor(Color.TRANSPARENT);
                        }
                        // Returning true marks every info event as handled, not only the
                        // rendering-start one.
                        return true;
                    }
                });
            }
        });
    }

    private void setting(String filePath) {
        VideoLiveWallpaper.setToWallPaper(this, filePath);
    }

    private void checkDownloadPermission() {
        // Same permission request as in MainFragment: only a grant leads to downloadVideo,
        // otherwise a toast is shown.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            downloadVideo();
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), "没有下载权限，无法完成现在！", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
    }

    /***获取下载路径(文件夹)***/
    private String getDownloadPath() {
        // Same folder as MainFragment. A null return when the folder cannot be made makes
        // downloadVideo skip the download.
        String path = Environment.getExternalStorageDirectory().getPath() + MainFragment.DOWNLOADPATH;
        try {
            File file = new File(path);
            if (!file.exists() && !file.mkdir()) {
                path = null;
            }
        } catch (Exception e) {
            path = null;
        }
        return path;
    }

    private void downloadVideo() {
        String mDestFileDir = getDownloadPath();
        if(mDestFileDir == null) {
            Toast toast = Toast.makeText(this, "创建文件失败", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            // The button stays disabled for the whole download so a second tap cannot start a
            // parallel one. onSuccess and onFailure both re-enable it and restore its label.
            saveVideoButton.setEnabled(false);
            // Named by the current time in milliseconds with .mp4.
            String mDestFileName = System.currentTimeMillis() + ".mp4";
            OkHttpProxy.download(videoUrl, new DownloadListener(mDestFileDir, mDestFileName) {

                @Override
                public void onSuccess(File file) {
                    localVideoPath = file.getAbsolutePath();
                    saveVideoButton.setEnabled(true);
                    saveVideoButton.setText("保存视频");
                    Toast toast = Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_SHORT);
                    toast.show();
                }

                @Override
                public void onUIProgress(Progress progress) {
                    // Percent done, truncated: 512 of 2048 bytes gives 0.25 * 100 = 25, shown as
                    // "25%" on the button.
                    int pro = (int) (progress.getCurrentBytes() * 1.0 / progress.getTotalBytes() * 100);
                    saveVideoButton.setText(pro+"%");
                }

                @Override
                public void onFailure(Exception e) {
                    saveVideoButton.setEnabled(true);
                    saveVideoButton.setText("保存视频");
                    Toast toast = Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }
}
