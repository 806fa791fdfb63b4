/*
 * Takes a pasted short-video link, sends it as JSON to a parsing endpoint, keeps the parsed
 * DouYinBean, and lets the user save its cover image or background music or open MovieActivity to
 * play it. onViewCreated binds the notice and ad views and shows them from the imageURL, clickURL
 * and notice fields. initView then wires the buttons and creates the permission helper and
 * progress dialog. The parse button runs jiexiDouyin and requstDouyin, whose OkHttp callbacks post
 * back through the main-thread handler to store douYinInfo and show jiexiSuccess. The save buttons
 * need douYinInfo set, then go through a storage-permission request to downloadFile, which writes
 * into the DOWNLOADPATH folder. The three setters only take effect if called before the view is
 * created or followed by another showConfigViews call.
 */
package com.almevo.dytool;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.almevo.dytool.Bean.DouYinBean;
import com.almevo.dytool.Bean.DouYinParamsBean;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.socks.okhttp.plus.OkHttpProxy;
import com.socks.okhttp.plus.listener.DownloadListener;
import com.socks.okhttp.plus.model.Progress;
import com.socks.okhttp.plus.parser.OkJsonParser;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MainFragment extends Fragment {

    private EditText urlText;

    /**
     * The last successful parse result. It is null until the first success, and saveImage and
     * saveAudio refuse to download while it is null; each later success replaces it.
     */
    private DouYinBean douYinInfo;

    /**
     * Created once in initView and reused for every request: shown before a request is enqueued
     * and dismissed in each callback path.
     */
    private ProgressDialog pd;

    /**
     * Static and bound to the main looper, because OkHttp invokes its callbacks on a worker thread
     * and views, dialogs and toasts must be touched on the main thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private RxPermissions rxPermissions;

    private LinearLayout noticeLayout;
    private TextView noticeTV;
    private ImageView adImageView;

    /**
     * Configuration read by showConfigViews, where null or empty hides the matching view. clickURL
     * is also read at tap time by OnAdClickedListener.
     */
    private String imageURL;
    private String clickURL;
    private String notice;

    /**
     * Folder name appended to the external storage root; public so MovieActivity saves into the
     * same folder.
     */
    public static final String DOWNLOADPATH = "/抖音嗨";

    public MainFragment() {
    }

    /**
     * Stores the given text in the arguments under the key "text"; PureActivity passes an empty
     * string.
     */
    public static MainFragment newInstance(String text) {

        Bundle args = new Bundle();
        args.putString("text", text);

        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The notice and ad views must be bound before showConfigViews runs, since it dereferences
        // all three.
        noticeTV = view.findViewById(R.id.tv_boardcast);
        adImageView = view.findViewById(R.id.im_ad);
        noticeLayout = view.findViewById(R.id.ly_notice);

        showConfigViews();

        initView(view);
    }

    /*** 显示公告和广告 ***/
    public void showConfigViews() {

        // The ad shows only for a non-empty imageURL, and Picasso loads it asynchronously with 5dp
        // rounded, non-oval corners. A click listener is attached only when clickURL is non-empty
        // too, so an ad without a link does nothing on tap.
        if (imageURL != null && imageURL.length() > 0) {
            adImageView.setVisibility(View.VISIBLE);
            Transformation transformation = new RoundedTransformationBuilder()
                    .cornerRadiusDp(5)
                    .oval(false)
                    .build();
            Picasso.with(getContext()).load(imageURL).transform(transformation).into(adImageView);
            if (clickURL != null && clickURL.length() > 0) {
                adImageView.setOnClickListener(new OnAdClickedListener());
            }
        } else {
            adImageView.setVisibility(View.GONE);
        }

        // The notice row is likewise hidden when the text is null or empty.
        if (notice != null && notice.length() > 0) {
            noticeLayout.setVisibility(View.VISIBLE);
            noticeTV.setText(notice);
        } else {
            noticeLayout.setVisibility(View.GONE);
        }
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getClickURL() {
        return clickURL;
    }

    public void setClickURL(String clickURL) {
        this.clickURL = clickURL;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    /***初始化所有点击事件***/
    private void initView(View view) {
        // Finds the input and the four buttons. Each click handler only delegates, so the real
        // checks live in the called methods.
        urlText = view.findViewById(R.id.douyinUrlText);
        Button jiexiButton = view.findViewById(R.id.jiexi_button);
        Button saveImageButton = view.findViewById(R.id.save_image_button);
        Button saveAudioButton = view.findViewById(R.id.save_audio_button);
        Button helpButton = view.findViewById(R.id.help_button);
        jiexiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jiexiDouyin();
            }
        });
        saveImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage();
            }
        });
        saveAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAudio();
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help dialog. Its positive button has an empty listener, so tapping it just
                // closes the dialog, and setCancelable lets back or outside taps close it as well.
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setTitle("使用帮助")
                        .setMessage("输入抖音短视频的连接，点击 一键解析 ，即可获取视频、封面和背景音乐\n" +
                                "下载好的图片、视频和音乐在根目录下的 抖音嗨 文件夹下\n\n" +
                                "本软件仅限用于测试与交流学习，切勿用于其他任何商业用途")
                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                dialog.setCancelable(true);
                dialog.show();
            }
        });

        // Both helpers are created before any click can be handled, so the handlers can rely on
        // them.
        rxPermissions = new RxPermissions(getActivity());
        pd = new ProgressDialog(getContext());
    }

    /***保存封面图片***/
    private void saveImage() {
        // Three cases: no parse yet, a parse whose result has no cover URL, or a cover URL that
        // goes on to the permission request with isImage true.
        if (douYinInfo == null) {
            Toast toast = Toast.makeText(getContext(), "请先解析", Toast.LENGTH_SHORT);
            toast.show();
        } else if (TextUtils.isEmpty(douYinInfo.getData().getCoverURL())) {
            Toast toast = Toast.makeText(getContext(), "输入正确的抖音短视频连接", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            checkDownloadPermission(true);
        }
    }

    /***保存背景音乐***/
    private void saveAudio() {
        // Same checks as saveImage, applied to the music URL, ending in the permission request
        // with isImage false.
        if (douYinInfo == null) {
            Toast toast = Toast.makeText(getContext(), "请先解析", Toast.LENGTH_SHORT);
            toast.show();
        } else if (TextUtils.isEmpty(douYinInfo.getData().getMusicURL())) {
            Toast toast = Toast.makeText(getContext(), "输入正确的抖音短视频连接", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            checkDownloadPermission(false);
        }
    }

    /***开始解析抖音***/
    private void jiexiDouyin() {
        String url = urlText.getText().toString();
        // An empty input shows a toast and sends no request; any other text is sent as is, without
        // local validation.
        if (TextUtils.isEmpty(url)) {
            Toast toast = Toast.makeText(getContext(), "请输入抖音短视频的连接", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            requstDouyin(url);
        }
    }

    private void requstDouyin(String douyinUrl) {
        try {
            // A fresh client per request; nothing is shared between parses.
            OkHttpClient client = new OkHttpClient();

            // The request body is the Gson JSON form of a DouYinParamsBean holding the pasted
            // link.
            DouYinParamsBean douYinParamsBean = new DouYinParamsBean();
            douYinParamsBean.setSourceURL(douyinUrl);
            Gson gson = new Gson();
            String json = gson.toJson(douYinParamsBean);

            pd.setMessage("正在解析...");
            pd.show();

            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
            // The endpoint comes from the default shared preferences under "api_url", falling back
            // to the built-in default when that key is unset.
            Request request = new Request.Builder().url(PreferenceManager.getDefaultSharedPreferences(getContext())
                    .getString("api_url", "https://api.service.example/douyin")).post(requestBody).build();
            Call call = client.newCall(request);
            // enqueue returns at once, and the callbacks below run on an OkHttp worker thread.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Failure work is posted to the main thread. After dismissing the dialog, the
                    // getContext check skips the toast when the fragment has been detached in the
                    // meantime.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            if (getContext() == null) return;
                            Toast toast = Toast.makeText(getContext(), "连接失败", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    pd.dismiss();
                    // Only HTTP 200 counts as success. Its body is parsed here on the worker
                    // thread, and only the resulting object is handed to the main thread.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        OkJsonParser<DouYinBean> jsonParser = new OkJsonParser<DouYinBean>() {
                        };
                        final DouYinBean result = jsonParser.parseResponse(response);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                                if (getContext() == null) return;
                                // douYinInfo is written on the main thread and only while
                                // attached, so the save handlers read it from the same thread.
                                douYinInfo = result;
                                jiexiSuccess();
                            }
                        });
                    } else {
                        // Any other status closes the response without reading the body, releasing
                        // the connection, then shows a failure toast.
                        response.close();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pd.dismiss();
                                if (getContext() == null) return;
                                Toast toast = Toast.makeText(getContext(), "解析失败", Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        });
                    }
                }
            });
        } catch (Exception e1) {
            // Catches errors thrown while building or enqueuing the request, such as an invalid
            // api_url, which Request.Builder rejects with an exception.
            Toast toast = Toast.makeText(getContext(), "请求失败", Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /***解析成功后的提示***/
    private void jiexiSuccess() {
        // Non-cancelable, so the user must pick a button. The positive button passes the ID and
        // three URLs as extras whose keys must match MovieActivity.initData.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("结果")
                .setMessage("解析成功,是否查看视频，可以设置为动态壁纸")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton("查看", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getActivity(), MovieActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("VideoID", douYinInfo.getVideoID());
                        intent.putExtra("VideoURL", douYinInfo.getData().getVideoURL());
                        intent.putExtra("MusicURL", douYinInfo.getData().getMusicURL());
                        intent.putExtra("CoverURL", douYinInfo.getData().getCoverURL());
                        startActivity(intent);
                    }
                }).create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /***检查下载权限***/
    private void checkDownloadPermission(final boolean isImage) {
        // RxPermissions emits whether WRITE_EXTERNAL_STORAGE is granted. isImage then picks the
        // cover or the music download, and a refusal only shows a toast.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            if (isImage) {
                                downloadImage();
                            } else {
                                downloadAudio();
                            }
                        } else {
                            Toast toast = Toast.makeText(getContext(), "没有下载权限，无法完成现在！", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                });
    }

    /***获取下载路径(文件夹)***/
    private String getDownloadPath() {
        // Builds the folder path under the external storage root. exists short-circuits mkdir, and
        // mkdir makes only the last level, so a missing or unwritable root yields null, as does
        // any exception.
        String path = Environment.getExternalStorageDirectory().getPath() + DOWNLOADPATH;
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

    private void downloadImage() {
        String url = douYinInfo.getData().getCoverURL();
        // The extension runs from the last dot of the URL's last path segment, e.g.
        // ".../cover.jpeg?x=1" gives ".jpeg"; a segment without a dot gives ".jpeg".
        String name = Uri.parse(url).getLastPathSegment();
        // A segment ending in a dot, such as "cover.", yields just ".", which is not empty and is
        // kept.
        String ext = name == null || !name.contains(".") ? "" : name.substring(name.lastIndexOf("."));
        if (TextUtils.isEmpty(ext)) {
            ext = ".jpeg";
        }
        // The file name is the current time in milliseconds plus the extension, so saves made in
        // different milliseconds get different names.
        downloadFile(url, System.currentTimeMillis() + ext);
    }

    private void downloadAudio() {
        String url = douYinInfo.getData().getMusicURL();
        // Music is always saved with .mp3, whatever the URL ends with.
        downloadFile(url, System.currentTimeMillis() + ".mp3");
    }

    private void downloadFile(String url, String fileName) {
        // A null folder stops the save with a toast; otherwise OkHttpProxy downloads url into that
        // folder under fileName.
        String mDestFileDir = getDownloadPath();
        if (mDestFileDir == null) {
            Toast toast = Toast.makeText(getContext(), "创建文件失败", Toast.LENGTH_SHORT);
            toast.show();
        } else {
            OkHttpProxy.download(url, new DownloadListener(mDestFileDir, fileName) {

                @Override
                public void onSuccess(File file) {
                    // Both result callbacks check getContext, so no toast is built after the
                    // fragment has been detached.
                    if (getContext() == null) return;
                    Toast toast = Toast.makeText(getContext(), "保存成功", Toast.LENGTH_SHORT);
                    toast.show();
                }

                // Left empty, so no download progress is shown on this screen.
                @Override
                public void onUIProgress(Progress progress) {
                }

                @Override
                public void onFailure(Exception e) {
                    if (getContext() == null) return;
                    Toast toast = Toast.makeText(getContext(), "保存失败", Toast.LENGTH_SHORT);
                    toast.show();
                }
            });
        }
    }

    /**
     * Reads clickURL when the ad is tapped, not when the listener is attached, and opens it with
     * an ACTION_VIEW intent.
     */
    class OnAdClickedListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Uri uri = Uri.parse(clickURL);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

}
