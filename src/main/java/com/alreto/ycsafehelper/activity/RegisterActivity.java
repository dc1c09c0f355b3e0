/*
 * Runs the first step of phone registration: requesting an SMS verification code, checking it with
 * the server, then opening RegisterSetPasswordActivity with the phone number. On each button
 * click, the phone and code are copied from the inputs into shared fields. sendCode or verifyCode
 * then validates them and posts them with request code 0 or 2. The handler built in onCreate
 * dispatches replies by that code. A successful send starts a 60-second timer that blocks the
 * get-code view, and a successful check moves on to the password screen.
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
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.util.ToastHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
    TextView titleTV;
    ImageView backIV;

    /**
     * Serves as both the get-code button and the countdown display.
     */
    TextView getCodeTV;
    private EditText phoneInput;
    EditText codeInput;
    Button nextBtn;

    private CodeCountDownTimer countDownTimer;
    /**
     * Seconds shown by the countdown; decremented on each tick and reset to 60 when the timer
     * finishes.
     */
    int countdownSeconds = 60;

    String phone = "";
    String unusedText = "";
    String code = "";

    User user;

    /**
     * Re-reads both inputs, but only the phone number is passed to the next screen.
     */
    private void goToSetPassword() {
        phone = phoneInput.getText().toString().trim();
        code = codeInput.getText().toString().trim();

        Intent intent = new Intent();
        intent.putExtra("phone_number", phone);
        intent.setClass(this, RegisterSetPasswordActivity.class);
        startActivity(intent);
    }


    /**
     * Relies on the click listener having refreshed phone from the input; an invalid number stops
     * here with a toast and no request.
     */
    private void sendCode() {
        if (!CommonUtils.isMobileNumber(phone)) {
            ToastHelper.showShortToast(context, "请填写正确的手机号！");
            return;
        }
        progressDialog.setMessage("正在获取，请稍候。。。");
        progressDialog.show();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile", phone));

        String url = "http://server.example/aqyh/android/login/sendYzcode";

        // Request code 0 routes the reply to case 0 of the handler.
        new PostThread(context, handler, 0, url, params).start();
    }


    private void verifyCode() {
        if (!CommonUtils.isMobileNumber(phone)) {
            ToastHelper.showShortToast(context, "请填写正确的手机号！");
            return;
        }

        // Only emptiness is checked here; the Next button itself is enabled only for a
        // six-character code.
        if (TextUtils.isEmpty(code)) {
            ToastHelper.showShortToast(context, "请填写正确验证码! ");

            return;
        }

        progressDialog.setMessage("正在验证，请稍候。。。");
        progressDialog.show();

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile", phone));
        params.add(new BasicNameValuePair("yzcode", code));

        String url = "http://server.example/aqyh/android/login/valitYzcode";

        // Request code 2 routes the reply to case 2, which opens the password screen on success.
        new PostThread(context, handler, 2, url, params).start();
    }

    private void initViews() {
        titleTV = (TextView) findViewById(R.id.titleNameTV);
        backIV = (ImageView) findViewById(R.id.titleBackIV);

        titleTV.setText("注册");
        backIV.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RegisterActivity.this.finish();
                    }
                }
        );

        progressDialog = new ProgressDialog(this.context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot dismiss it while a request is pending; the handler
        // dismisses it for every reply.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        getCodeTV = (TextView) findViewById(R.id.getyz_and_time);
        phoneInput = (EditText) findViewById(R.id.loginPhone);
        codeInput = (EditText) findViewById(R.id.yzCode);
        nextBtn = (Button) findViewById(R.id.next_Btn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        initViews();

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneInput.getText().toString().trim();
                code = codeInput.getText().toString().trim();

                verifyCode();

            }
        });

        getCodeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = phoneInput.getText().toString().trim();
                sendCode();
            }
        });

        // Assigned within onCreate, before any click can be handled, so the listeners always find
        // it set.
        handler = new ToastHandler(context) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                progressDialog.dismiss();
                switch (msg.what) {
                    case 0:
                        String result = (String) msg.obj;
                        String status = "";
                        String message = "";
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            // This endpoint reports success as flag "1"; a missing flag or msg
                            // throws JSONException, and the reply is then dropped after printing
                            // the stack trace.
                            status = jsonObj.getString("flag");
                            message = jsonObj.getString("msg");

                            if ("1".equals(status)) {
                                // The timer is created once and restarted by later successful
                                // sends.
                                if (countDownTimer == null) {
                                    countDownTimer = new CodeCountDownTimer(60000, 1000);
                                }
                                countDownTimer.start();
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();


                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }

                            // Each case ends with a break in both its try and its catch, so no
                            // case falls through to the next.
                            break;

                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }

                    case 2:  //验证验证码
                        result = (String) msg.obj;
                        status = "";
                        message = "";
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            status = jsonObj.getString("flag");
                            message = jsonObj.getString("msg");

                            if ("1".equals(status)) {
                                goToSetPassword();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }

                            break;

                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }

                    case 4: //解析返回的用户信息
                        result = (String) msg.obj;
                        status = "";
                        message = "";
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            status = jsonObj.getString("flag");
                            message = jsonObj.getString("msg");

                            // On flag "1", fills the user field from the reply's user object; the
                            // result is only kept in that field.
                            if ("1".equals(status)) {
                                user = new User();

                                JSONObject jsonUser = jsonObj.getJSONObject("user");

                                user.userid = jsonUser.getString("USERID");
                                user.mobile = jsonUser.getString("MOBILE");
                                user.name = jsonUser.getString("OTHERNAME");

                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }

                            break;

                        } catch (JSONException e) {
                            e.printStackTrace();
                            break;
                        }

                }

            }
        };

        codeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Enables Next only for exactly six characters after trimming; "12345 " trims to
                // five characters and keeps it disabled.
                String code = s.toString().trim();
                if (code.length() == 6) {
                    nextBtn.setEnabled(true);
                } else {
                    nextBtn.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling stops ticks that would otherwise update the view after the activity is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Updates getCodeTV once per second for the timer's length; the first tick shows "59s" because
     * countdownSeconds is decremented before it is displayed.
     */
    class CodeCountDownTimer extends CountDownTimer {

        public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Restores the get-code label and makes it clickable again.
            getCodeTV.setText(R.string.get_yz_code);
            getCodeTV.setClickable(true);

            countdownSeconds = 60;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            countdownSeconds--;
            getCodeTV.setText(countdownSeconds + "s");

            getCodeTV.setClickable(false);
        }

    }
}
