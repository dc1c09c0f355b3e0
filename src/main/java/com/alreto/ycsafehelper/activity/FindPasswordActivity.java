/*
 * First step of password recovery: requests an SMS code for a phone number, then checks the
 * entered code with the server. Both requests send type "2" and use a shared handler, which tells
 * them apart by code 0 for sending and 2 for checking; a "flag" of "1" means success. A sent code
 * starts a 60-second countdown on the get-code button, which is unclickable while it runs. A
 * verified code opens ForgetResetPasswordActivity with the phone number. onCreate looks up the
 * views before binding listeners, since the listeners use them.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FindPasswordActivity extends BaseActivity {
    TextView titleView;
    ImageView backButton;
    private EditText phoneEdit;
    TextView getCodeButton;
    EditText codeEdit;
    Button nextButton;
    private CodeCountDownTimer countDownTimer;
    /**
     * Seconds shown on the button; onTick lowers it and onFinish resets it to 60.
     */
    int countdownSeconds = 60;
    String phone = "";
    /**
     * The phone and code fields are refreshed from the inputs before each request.
     */
    String phoneBackup = "";
    String code = "";

    private void initHandler() {
        handler = new ToastHandler(activity) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                switch (msg.what) {
                    case 0:
                        String jsonData = (String) msg.obj;
                        try {
                            JSONObject object = new JSONObject(jsonData);
                            String flag = object.getString("flag");
                            String message = object.getString("msg");
                            if ("1".equals(flag)) {
                                // The timer is created on the first successful send and reused for
                                // later ones.
                                if (countDownTimer == null) {
                                    countDownTimer = new CodeCountDownTimer(60000, 1000);
                                }
                                countDownTimer.start();
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        // jsonData is declared in case 0 and reassigned here, since switch cases
                        // share one scope.
                        jsonData = (String) msg.obj;
                        try {
                            JSONObject object = new JSONObject(jsonData);
                            String flag = object.getString("flag");
                            String message = object.getString("msg");
                            if ("1".equals(flag)) {
                                // Only a flag of "1" moves on; the msg text is shown just on
                                // failure.
                                goToResetPassword();
                            } else {
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
    }

    private void goToResetPassword() {
        phone = phoneEdit.getText().toString().trim();
        code = codeEdit.getText().toString().trim();
        Intent intent = new Intent();
        // "phone_number" is the key ForgetResetPasswordActivity reads; the code itself is not
        // passed on.
        intent.putExtra("phone_number", phone);
        intent.setClass(FindPasswordActivity.this, ForgetResetPasswordActivity.class);
        startActivity(intent);
    }

    private void bindListeners() {
        codeEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Next is enabled only for exactly 6 trimmed characters; e.g. 5 or 7 keep it
                // disabled.
                if (s.toString().trim().length() == 6) {
                    nextButton.setEnabled(true);
                } else {
                    nextButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                phone = phoneEdit.getText().toString().trim();
                code = codeEdit.getText().toString().trim();
                verifyCode();
            }
        });
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                phone = phoneEdit.getText().toString().trim();
                sendCode();
            }
        });
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.titleNameTV);
        backButton = (ImageView) findViewById(R.id.titleBackIV);
        titleView.setText("重置密码");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Unlike the other screens, the dialog also ignores the back key, so it closes only when
        // the handler dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        getCodeButton = (TextView) findViewById(R.id.getyz_and_time);
        phoneEdit = (EditText) findViewById(R.id.loginPhone);
        codeEdit = (EditText) findViewById(R.id.yzCode);
        nextButton = (Button) findViewById(R.id.next_Btn);
    }

    private void sendCode() {
        // The number is checked locally first; an invalid one gets a toast and no request.
        if (!CommonUtils.isMobileNumber(phone)) {
            ToastHelper.showShortToast(activity, "请填写正确的手机号！");
        } else{
            progressDialog.setMessage("正在获取，请稍候。。。");
            progressDialog.show();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("mobile", phone));
            params.add(new BasicNameValuePair("type", "2"));

            // Code 0 routes the reply to the handler case that starts the countdown.
            PostThread thread = new PostThread(activity, handler, 0, "http://api.example/aqyh/android/login/sendYzcode", params);
            thread.start();
        }
    }

    private void verifyCode() {
        if (!CommonUtils.isMobileNumber(phone)) {
            ToastHelper.showShortToast(activity, "请填写正确的手机号！");
        } else if (TextUtils.isEmpty(code)) {
            ToastHelper.showShortToast(activity, "请填写正确验证码! ");
        } else {
            progressDialog.setMessage("正在验证，请稍候。。。");
            progressDialog.show();

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("mobile", phone));
            params.add(new BasicNameValuePair("yzcode", code));
            params.add(new BasicNameValuePair("type", "2"));

            // Code 2 routes the reply to the handler case that opens the reset screen.
            PostThread thread = new PostThread(activity, handler, 2, "http://api.example/aqyh/android/login/valitYzcode", params);
            thread.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_reset_password);
        initViews();
        // Listeners are bound after initViews because they use the views it looks up.
        bindListeners();
        initHandler();
    }

    /**
     * Counts down on the get-code button; with 60000 ms and a 1000 ms step each tick lowers the
     * shown number by one, e.g. the first tick turns 60 into "59s".
     */
    class CodeCountDownTimer extends CountDownTimer {
        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getCodeButton.setText(R.string.get_xy_code);
            getCodeButton.setClickable(true);
            countdownSeconds = 60;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            countdownSeconds--;
            getCodeButton.setText(countdownSeconds + "s");
            getCodeButton.setClickable(false);
        }
    }
}
