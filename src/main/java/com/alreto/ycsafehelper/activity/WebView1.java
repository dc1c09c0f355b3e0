/*
 * Hosts a web page in a WebView with a title bar, and routes links, alerts, downloads and audio to
 * native handling. It also feeds the device location into the page when the page asks for it.
 * onCreate builds a message handler, the location helper and the views, then loads the URL from
 * the launching intent. A page requests location by calling getAndroidGps on the injected comment
 * object; that call posts message 0 to the handler, which on the main thread sets needLocation and
 * runs setupLocationButton. From then on each onResume asks for a new fix and onPause stops
 * updates, and every fix is passed to the page's setGpsXY function.
 */
package com.alreto.ycsafehelper.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.base.DismissHandler;
import com.alreto.ycsafehelper.data.LocationHelper;
import com.alreto.ycsafehelper.data.MsgNoticeDaoProvider;
import com.alreto.ycsafehelper.util.AudioPlayer;
import com.alreto.ycsafehelper.util.Logger;

@SuppressLint("JavascriptInterface")
public class WebView1 extends BaseActivity {
    private String titleName;// 标题
    private String url;// 网址
    private WebView webView;
    private TextView titleView;
    private ImageView backView;
    private Button rightButton;
    private String title;
    private boolean isShare = false;// 按钮--是否显示分享
    private AudioPlayer audioBridge;
    private boolean needLocation = false;
    LocationHelper locationHelper;

    /**
     * Does nothing until a page has asked for location. After that it shows the right-hand button
     * as a manual trigger and also requests a fix immediately, so each call from onResume, the
     * handler or onActivityResult starts a new request.
     */
    private void setupLocationButton() {
        if (needLocation) {
            rightButton.setText("定位");
            rightButton.setVisibility(View.VISIBLE);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestLocation();
                }
            });
            requestLocation();
        }
    }

    private void enableJavaScript(WebSettings settings) {
        settings.setJavaScriptEnabled(true);
    }

    private void stopLocation() {
        locationHelper.onDestroy();
    }

    /**
     * Stops updates only once location has been requested; teardown in onDestroy goes through
     * stopLocation in every case.
     */
    private void pauseLocation() {
        if (needLocation) locationHelper.stopLocation();
    }

    /**
     * Each fix is handed to the page by loading a javascript: URL that calls setGpsXY with
     * longitude, latitude and address as three string arguments. Failures are only logged, and the
     * page receives nothing.
     */
    private void requestLocation() {
        locationHelper.startLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onLocationSuccess(AMapLocation amapLocation) {
                if (amapLocation != null) {
                    Logger.info("WebView1", "经度：" + amapLocation.getLongitude() + "\n" +
                            "纬度：" + amapLocation.getLatitude() + "\n" +
                            "海拔：" + amapLocation.getAltitude() + "\n" +
                            "地址：" + amapLocation.getAddress());

                    webView.loadUrl("javascript:setGpsXY('" + amapLocation.getLongitude() + "'," + "'" + amapLocation.getLatitude() + "'," + "'" + amapLocation.getAddress() + "')");
                } else {
                    Logger.info("WebView1", "定位失败！" + "amapLocation != null");
                }
            }

            @Override
            public void onLocationError(AMapLocation amapLocation) {
                Logger.info("WebView1", "定位失败！" + "errorListener");
            }
        });
    }

    private void initViews() {
        titleName = getIntent().getStringExtra("titleName");
        url = getIntent().getStringExtra("url");

        // The share button stays hidden unless the intent sets isShare.
        isShare = getIntent().getBooleanExtra("isShare", false);
        title = getIntent().getStringExtra("title");

        titleView = (TextView) findViewById(R.id.titleNameTV);
        backView = (ImageView) findViewById(R.id.titleBackIV);
        rightButton = (Button) findViewById(R.id.titleRightBtn);
        rightButton.setText("分享");
        if (isShare) {// 分享
            rightButton.setVisibility(View.VISIBLE);
        }
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        titleView.setText(titleName);
        // The title bar's back arrow walks back through page history first and closes the screen
        // only when no history is left; any audio is stopped in both cases.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!webView.canGoBack()) {
                    finish();
                } else {
                    webView.goBack();
                }
                audioBridge.stopAudio();
            }
        });

        webView = (WebView) findViewById(R.id.webView);

        // The player is exposed to page scripts as OpenNativeMethod. The same instance plays audio
        // links and is stopped on back navigation and in onDestroy.
        audioBridge = new AudioPlayer(getApplication());
        webView.addJavascriptInterface(audioBridge, "OpenNativeMethod");

        // progressDialog is an inherited field; it is shown when a page starts loading and
        // dismissed when it finishes.
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        enableJavaScript(webView.getSettings());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final
            JsResult result) {
                Logger.info("WebView1", "onJsAlert");
                boolean handled;
                // Page alerts are shown as a native dialog whose OK button confirms the result so
                // the script can continue. Returning true tells the WebView not to show its own
                // alert, and without a result object the default handling is used.
                if (result != null) {
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.prompt)
                            .setMessage(message)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                            .show();

                    handled = true;
                } else {
                    handled = super.onJsAlert(view, url, message, result);
                }

                return handled;
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                Logger.info("WebView1", "onReceivedIcon");
                // Every page's icon is replaced with the launcher icon; if decoding that icon
                // fails, the page's own icon is passed on.
                Bitmap fallback = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
                if (fallback != null) {
                    icon = fallback; // Use app icon on all URLs.
                }

                super.onReceivedIcon(view, icon);
            }

            @Override
            public void onReceivedTitle(WebView view, String inTitle) {
                Logger.info("WebView1", "onReceivedTitle");
                // The page title is ignored and the app name is passed on instead.
                super.onReceivedTitle(view, getString(R.string.app_name));
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressDialog.dismiss();// 取消
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressDialog.setMessage("正在加载，请稍等。。。");// 设置内容
                // The dialog is not shown once the activity is finishing, so no dialog is attached
                // to a window that is going away.
                if (!isFinishing()) {
                    progressDialog.show();// 显示
                }

                // 提醒中心界面清空提醒数
                if (url.startsWith("https://portal.example/oka_center/alarmNoticeApi/listNoticePage")) {
                    // Opening the alarm notice list page clears the stored alarm notice count.
                    MsgNoticeDaoProvider.getDao(WebView1.this).cancelMsgNotice("msg_alarms_notice_id");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Routing order matters: tel: links open the dialer, .amr and .mp3 links play
                // natively, links with the same host as the starting URL load here, and all others
                // go to an external app. For example, with a start URL on host a.example, a link
                // to a.example/news loads in this view while b.example opens outside. Two URLs
                // that both lack a host compare equal, so they also load here. Returning true
                // means the WebView never loads a link by itself.
                if (url.startsWith("tel:")) {// 本界面处理拨号的动作
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (url.endsWith(".amr") || url.endsWith(".mp3")) {
                    audioBridge.startAudio(url);
                } else if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(WebView1.this.url).getHost())) {// 本应用网页在本界面打开
                    view.loadUrl(url);
                } else {// 其他网站交给系统浏览器打开
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }
        });
        // Downloads are not fetched here; the URL is handed to whatever app handles ACTION_VIEW
        // for it.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 with RESULT_OK re-runs the location setup, which only acts if a page has
        // already asked for location.
        switch (requestCode) {
            case 0:
                if (RESULT_OK == resultCode) {
                    setupLocationButton();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview1);

        // The handler has to exist before the page loads, because getAndroidGps posts to it from
        // the JavaScript bridge thread. Message 0 moves that request onto the main thread, where
        // views may be touched.
        handler = new DismissHandler(this) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        needLocation = true;
                        setupLocationButton();
                        break;
                }
            }
        };

        // Created here in onCreate, before onResume first calls setupLocationButton.
        locationHelper = new LocationHelper(context);

        initViews();
        webView.loadUrl(url);
        Logger.info("WebView1", "webView:" + url);

        // 注入js , 指定要注入的java对象名
        webView.addJavascriptInterface(new JsObject(), "comment");
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
        }
        stopLocation();
        audioBridge.stopAudio();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // The hardware back key steps back through page history and stops audio. It falls back to
        // normal handling, which closes the screen, only when there is no history.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            audioBridge.stopAudio();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseLocation();
    }

    // 添加方法，需添加注释“@JavascriptInterface”
    class JsObject {
        /**
         * Page scripts call this through the comment object on a background thread, so it only
         * posts message 0 and leaves the UI work to the handler.
         */
        @JavascriptInterface
        public void getAndroidGps() {
            Logger.info("WebView1", "getAndroidGps()");
            handler.sendEmptyMessage(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once a page has asked for location, a new fix is requested each time the screen returns
        // to the foreground; this pairs with pauseLocation in onPause.
        setupLocationButton();
    }

}
