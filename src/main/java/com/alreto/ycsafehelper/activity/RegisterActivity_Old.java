/*
 * Runs a three-step registration wizard on one screen: phone number, then SMS verification code,
 * then password. Each press of the submit button reads the input for the current step and starts a
 * PostThread whose reply comes back to the handler tagged 0, 2 or 4. The handler parses the reply
 * as JSON and, when "flag" is "1", advances step and redraws the screen through updateStepUi. A
 * Timer posts tag 11 once a second to drive the code countdown. Reaching step 3 hands the
 * registered user back to the caller and closes the screen.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity_Old extends BaseActivity {

    TextView titleView;
    ImageView titleBackView;

    TextView step0Text;
    TextView step1Text;
    TextView step2Text;
    TextView timeText;
    EditText inputEdit;
    Button submitButton;
    CheckBox protocolCheck;

    User user;
    /**
     * Seconds left on the code countdown. countdownTask lowers it by one per tick, and the tag 11
     * handler shows it and hides the label once it drops below zero.
     */
    int countdown = 60;
    /**
     * One Timer serves the whole screen. It is cancelled when the countdown runs out or when step
     * 2 is reached, and a cancelled java.util.Timer accepts no new tasks.
     */
    Timer timer = new Timer();

    /**
     * Wizard position: 0 asks for the phone, 1 for the code, 2 for the password, and 3 means
     * registration succeeded. updateStepUi, the submit listener and the text watcher all branch on
     * it.
     */
    int step = 0;
    /**
     * phone, password and code are captured from inputEdit at submit time. phone is sent again
     * with the later verification and registration requests.
     */
    String phone = "";
    String password = "";
    String code = "";

    // Ticks the verification code countdown once per second
    TimerTask countdownTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the Timer's thread, so it touches no views. It passes tag 11 to handler,
            // which updates timeText.
            countdown--;
            Message message = new Message();
            message.what = 11;
            handler.sendMessage(message);
        }
    };

    /**
     * Checks the number locally before any request is made. A reply arrives at the handler as tag
     * 0, which dismisses the spinner shown here.
     */
    private void requestCode() {
        if (!CommonUtils.isMobileNumber(phone)) {
            ToastHelper.showShortToast(context, "请填写正确的手机号！");
        } else {
            progressDialog.setMessage("正在获取，请稍候。。。");
            progressDialog.show();
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("mobile", phone));
            new PostThread(context, handler, 0,
                    "http://server.example/aqyh/android/login/sendYzcode", params).start();
        }
    }

    /**
     * Sends the phone from step 0 together with the entered code. There is no local format check
     * here; the text watcher only enables the button for exactly six characters. The reply comes
     * back as tag 2.
     */
    private void verifyCode() {
        progressDialog.setMessage("正在验证，请稍候。。。");
        progressDialog.show();
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mobile", phone));
        params.add(new BasicNameValuePair("yzcode", code));
        new PostThread(context, handler, 2, "http://server.example/aqyh/android/login/valitYzcode",
                params).start();
    }

    /**
     * The reply comes back as tag 4, and on success it carries the "user" object that the handler
     * reads.
     */
    private void submitRegistration() {
        progressDialog.setMessage("正在注册，请稍候。。。");
        progressDialog.show();
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mobile", phone));
        params.add(new BasicNameValuePair("password", password));
        new PostThread(context, handler, 4, "https://server.example/aqyh/android/login/regist",
                params).start();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.titleNameTV);
        titleBackView = (ImageView) findViewById(R.id.titleBackIV);
        titleView.setText(R.string.register);
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // With both cancel options off, the spinner stays up until the handler dismisses it on the
        // next non-countdown message.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        step0Text = (TextView) findViewById(R.id.step0);
        step1Text = (TextView) findViewById(R.id.step1);
        step2Text = (TextView) findViewById(R.id.step2);
        timeText = (TextView) findViewById(R.id.time);
        inputEdit = (EditText) findViewById(R.id.input);
        submitButton = (Button) findViewById(R.id.submitBtn);
        protocolCheck = (CheckBox) findViewById(R.id.protocol);
    }

    /**
     * Highlights the label for the current step, clears the input and sets the hint and button
     * text for that step. Clearing the input fires the text watcher, whose length rule then
     * disables the button. On the first call from onCreate the watcher is not attached yet.
     */
    private void updateStepUi() {
        switch (step) {
            case 0:
                step0Text.setTextColor(getResources().getColor(R.color.deepskyblue));
                step1Text.setTextColor(0xff343434);
                step2Text.setTextColor(0xff343434);
                inputEdit.setText("");
                inputEdit.setHint("请输入手机号");
                submitButton.setText("获取验证码");
                break;
            case 1:
                step0Text.setTextColor(0xff343434);
                step1Text.setTextColor(getResources().getColor(R.color.deepskyblue));
                step2Text.setTextColor(0xff343434);
                inputEdit.setText("");
                inputEdit.setHint("请输入验证码");
                submitButton.setText("确认");
                break;
            case 2:
                // The code has already been accepted here, so the countdown is stopped and its
                // label hidden.
                timer.cancel();
                timeText.setVisibility(View.INVISIBLE);
                step0Text.setTextColor(0xff343434);
                step1Text.setTextColor(0xff343434);
                step2Text.setTextColor(getResources().getColor(R.color.deepskyblue));
                inputEdit.setText("");
                inputEdit.setHint("请输入密码");
                submitButton.setText("注册");
                break;
            case 3:
                // user was built from the registration reply in the tag 4 case just before step
                // became 3. Here it gets the phone and password the user entered, and is returned
                // with result code 1 under the extra "user".
                user.loginName = phone;
                user.loginPwd = password;
                Intent intent = new Intent();
                intent.putExtra("user", user);
                setResult(1, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_old);
        // handler is assigned before initViews and any click listener, so every PostThread started
        // later has it.
        handler = new ToastHandler(context) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what != 11) { // 倒计时每秒一次，不关掉等待服务器回复的加载框
                    progressDialog.dismiss();
                }
                switch (msg.what) {
                    case 0:
                        // A reply whose "flag" is "1" moves on to the code step. The "msg" text is
                        // toasted whether or not the request succeeded. A reply that fails to
                        // parse, or lacks either key, is only printed and the step stays the same.
                        String codeResponse = (String) msg.obj;
                        try {
                            JSONObject jsonObject = new JSONObject(codeResponse);
                            String flag = jsonObject.getString("flag");
                            String message = jsonObject.getString("msg");
                            if ("1".equals(flag)) {
                                step++;
                                updateStepUi();
                                // First tick after one second, then one per second. Starting from
                                // 60, the label reads 59 after the first tick.
                                timer.schedule(countdownTask, 1000, 1000);
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 11:
                        // Worked trace: the 60th tick shows "0" and keeps the label visible. The
                        // 61st tick sets countdown to -1, writes "-1", cancels the timer and hides
                        // the label.
                        timeText.setText(countdown + "");
                        if (countdown < 0) {
                            timer.cancel();
                            timeText.setVisibility(View.GONE);
                        } else {
                            timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 2:
                        // A successful verification moves to the password step without a toast.
                        // Only a failure shows "msg".
                        String verifyResponse = (String) msg.obj;
                        try {
                            JSONObject jsonObject = new JSONObject(verifyResponse);
                            String flag = jsonObject.getString("flag");
                            String message = jsonObject.getString("msg");
                            if ("1".equals(flag)) {
                                step++;
                                updateStepUi();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        String registerResponse = (String) msg.obj;
                        try {
                            JSONObject jsonObject = new JSONObject(registerResponse);
                            String flag = jsonObject.getString("flag");
                            String message = jsonObject.getString("msg");
                            if ("1".equals(flag)) {
                                // Each of USERID, MOBILE and OTHERNAME must be present. A missing
                                // key throws JSONException before step++, so the wizard stays on
                                // step 2.
                                user = new User();
                                JSONObject jsonUser = jsonObject.getJSONObject("user");
                                user.userid = jsonUser.getString("USERID");
                                user.mobile = jsonUser.getString("MOBILE");
                                user.name = jsonUser.getString("OTHERNAME");
                                step++;
                                // step is now 3, so this call returns the user and finishes the
                                // activity.
                                updateStepUi();
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

        };
        initViews();
        updateStepUi();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The agreement checkbox gates every step, not only the first.
                if (!protocolCheck.isChecked()) {
                    Toast.makeText(context, "请阅读并同意注册协议！", Toast.LENGTH_SHORT).show();
                } else {
                    // No case is needed for step 3, because reaching it finishes the activity.
                    switch (step) {
                        case 0:
                            phone = inputEdit.getText().toString().trim();
                            requestCode();
                            break;
                        case 1:
                            code = inputEdit.getText().toString().trim();
                            verifyCode();
                            break;
                        case 2:
                            password = inputEdit.getText().toString().trim();
                            submitRegistration();
                            break;
                    }
                }

            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Lengths are counted after trimming. The button is enabled for exactly 11
                // characters on the phone step, exactly 6 on the code step, and 6 or more on the
                // password step. For any other step or length it is disabled.
                if (step == 0 && s.toString().trim().length() == 11) {
                    submitButton.setEnabled(true);
                } else if (step == 1 && s.toString().trim().length() == 6) {
                    submitButton.setEnabled(true);
                } else if (step == 2 && s.toString().trim().length() >= 6) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

}
