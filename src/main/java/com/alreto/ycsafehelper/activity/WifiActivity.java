/*
 * Shows campus Wi-Fi status and help text, and starts Wi-Fi authentication from the title bar's
 * right button. onCreate registers for EventBus events, builds the views (which also computes the
 * first status), then checks the login state and either warns the user or offers school binding.
 * refreshStatus rebuilds the HTML status text from WifiAutoManager and enables the authenticate
 * button only for a nonzero Wi-Fi type. It runs on create, when the refresh icon is tapped, and on
 * each Event_WIFI_AUTO event. Registration in onCreate is matched by unregistration in onDestroy.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.domain.EventBus_Event;
import com.alreto.ycsafehelper.util.Navigator;
import com.alreto.ycsafehelper.util.ToastHelper;
import com.alreto.ycsafehelper.wifi.DialogUtils;
import com.alreto.ycsafehelper.wifi.LoginStateChecker;
import com.alreto.ycsafehelper.wifi.WifiAutoManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WifiActivity extends BaseActivity implements View.OnClickListener {

    TextView titleView;
    ImageView backView;
    Button rightButton;
    TextView statusText;
    TextView functionText;
    TextView methodText;
    TextView commonProblemText;
    ImageView refreshButton;
    TextView autoInfoText;
    /**
     * Both dialogs are built on first use and cached, so repeated refreshes or checks reuse one
     * instance.
     */
    AlertDialog wifiDialog;
    AlertDialog unschoolDialog;
    Animation rotateAnimation;

    private void initViews() {
        autoInfoText = (TextView) findViewById(R.id.wifiAutoInfoTV);

        titleView = (TextView) findViewById(R.id.titleNameTV);
        backView = (ImageView) findViewById(R.id.titleBackIV);
        rightButton = (Button) findViewById(R.id.titleRightBtn);
        statusText = (TextView) findViewById(R.id.wifiStatusText);
        functionText = (TextView) findViewById(R.id.functionText);
        methodText = (TextView) findViewById(R.id.methodText);
        commonProblemText = (TextView) findViewById(R.id.commonProblemText);
        refreshButton = (ImageView) findViewById(R.id.wifiStatusRefreshBtn);

        // Must come after every findViewById above, since refreshStatus uses refreshButton and
        // statusText.
        refreshStatus();
        setupProblemText();

        rightButton.setVisibility(View.VISIBLE);
        // The label reflects the auto state only at creation; refreshStatus changes the enabled
        // state but not this text.
        if (WifiAutoManager.isWifiAutoed(this)) rightButton.setText(getString(R.string.wifi_autued_btn_text));
        else rightButton.setText(getString(R.string.wifi_autu_btn_text));
        titleView.setText(getIntent().getExtras().getString("titleName"));

        backView.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        functionText.setOnClickListener(this);
        methodText.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
    }

    private void updateRightButton() {
        // A Wi-Fi type of 0 disables the authenticate button; any other value enables it.
        rightButton.setEnabled(WifiAutoManager.getWifiType(this) != 0);
    }

    private void checkLoginState() {
        int status = LoginStateChecker.getLoginStatus(this);

        // Status 1 shows a not-logged-in toast and status 2 shows a dialog leading to school
        // binding; any other value shows nothing.
        switch (status) {
            case 1:
                ToastHelper.showLongToast(this, getString(R.string.wifi_toast_unlogin));
                break;
            case 2:
                if (unschoolDialog == null) {
                    unschoolDialog = DialogUtils.createDialog(this, getString(R.string.wifi_toast_unschool), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Navigator.openBindSchoolCertify(WifiActivity.this);
                        }
                    });
                    // Touches outside the dialog do not dismiss it.
                    unschoolDialog.setCanceledOnTouchOutside(false);
                }
                unschoolDialog.show();
                break;
        }
    }

    public void refreshStatus() {
        // The refresh icon's rotation is loaded once, restarted on each refresh, and cleared at
        // the end of this method.
        if (rotateAnimation == null) {
            rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.locating_rotate);
        }
        refreshButton.startAnimation(rotateAnimation);
        if (wifiDialog == null) {
            wifiDialog = DialogUtils.createDialog(context, "请打开wifi", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    context.startActivity(intent);
                }
            });
            wifiDialog.setCanceledOnTouchOutside(false);
        }

        /* 查询WIFI */
        String ssid = WifiAutoManager.findXytjyWifi(context, wifiDialog);

        // An empty or null SSID shows 无; any SSID that is found is shown as the fixed network
        // name, not as the SSID itself.
        String hasWifi = TextUtils.isEmpty(ssid) ? "无" : "CAMPUS_WIFI";
        String connectionStatus = WifiAutoManager.getWifiType(this) > 0 ? "已连接" : "未连接";
        // The format string takes two HTML fragments, each colored and enlarged, and Html.fromHtml
        // turns the result into styled text.
        String text = String.format(getString(R.string.wifi_connect_status_text),
                "<font color='#4fc1e9'><big>" + hasWifi + "</big></font><br/><br/>",
                "<font color='#4fc1e9'><big>" + connectionStatus + "</big></font>");
        statusText.setText(Html.fromHtml(text));
        updateRightButton();
        refreshButton.clearAnimation();
    }

    public void setupProblemText() {
        // The help text is fixed HTML with colored question headings, converted once when the
        // views are built.
        StringBuffer result = new StringBuffer();
        result.append("<font color='#4fc1e9'>• 如何申请无线认证帐号？</font><br/><br/>");
        result.append("注册示例校园帐号，登录示例校园app，并申请认证学校，即可享受免费校园WIFI体验<br/><br/>");
        result.append("<font color='#4fc1e9'>• 到其他学校是否还能上网？</font><br/><br/>");
        result.append("有示例校园WIFI（CAMPUS_WIFI）覆盖范围内的学校，都可以通过本APP使用相同的账号上网<br/><br/>");
        result.append("<font color='#4fc1e9'>• 如何保持CAMPUS_WIFI无线连接不中断？</font><br/><br/>");
        result.append("如果不能上网，请打开本APP——我的——我要上网——点击上网或重新认证，认证成功，即可重新上网！");
        commonProblemText.setText(Html.fromHtml(result.toString()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBackIV:
                finish();
                break;
            case R.id.titleRightBtn:
                // Clears the previous authentication message before starting a new attempt.
                autoInfoText.setText("");
                WifiAutoManager.authenticateWifi(WifiActivity.this);
                break;
            case R.id.wifiStatusRefreshBtn:
                refreshStatus();
                ToastHelper.showShortToast(this, "刷新成功");
                break;
            case R.id.functionText:
                Navigator.openWebView(this, getString(R.string.wifi_function_text), "http://wifi.campus.example/page/intro.html");
                break;
            case R.id.methodText:
                Navigator.openWebView(this, getString(R.string.wifi_method_text), "http://wifi.campus.example/page/use.html");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);

        // Registration here is undone in onDestroy so that events stop reaching the activity once
        // it is destroyed.
        EventBus.getDefault().register(this);

        initViews();

        checkLoginState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(EventBus_Event event) {
        switch (event.getWhat()) {
            case EventBus_Event.Event_WIFI_AUTO:
                refreshStatus();
                break;
        }
    }
}
