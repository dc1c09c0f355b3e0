/*
 * Final step of password recovery: takes the phone number passed as "phone_number", lets the user
 * enter a new password twice, and posts the number with the password to the reset service. Next is
 * enabled only while both trimmed entries match, and the click checks again before sending. On an
 * "ok" reply it shows the server's message and opens LoginActivity with the phone number and new
 * password as extras.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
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
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ForgetResetPasswordActivity extends BaseActivity {
    TextView titleView;
    ImageView backButton;
    private TextView phoneView;
    private EditText password1Edit;
    private EditText password2Edit;
    private Button nextButton;
    /**
     * Read from the intent in onCreate before initViews, which shows it and sends it with the
     * reset request.
     */
    private String phoneNumber;

    private void goToLogin() {
        Intent intent = new Intent();
        intent.setClass(ForgetResetPasswordActivity.this, LoginActivity.class);
        intent.putExtra("loginName", phoneNumber);
        // The password is read from the first field again here, trimmed as when it was sent.
        intent.putExtra("loginPassword", password1Edit.getText().toString().trim());
        startActivity(intent);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.titleNameTV);
        backButton = (ImageView) findViewById(R.id.titleBackIV);
        titleView.setText("设置密码");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        password1Edit = (EditText) findViewById(R.id.password1);
        password2Edit = (EditText) findViewById(R.id.password2);
        nextButton = (Button) findViewById(R.id.next_Btn);
        phoneView = (TextView) findViewById(R.id.phone);

        // Without a number the phone field keeps its layout text.
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneView.setText(phoneNumber);
        }

        // Only the second field is watched, so editing the first one alone does not update the
        // button.
        password2Edit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (password1Edit.getText().toString().trim()
                        .equals(password2Edit.getText().toString().trim()))
                    nextButton.setEnabled(true);
                else
                    nextButton.setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Equality is checked again on click because the first field can change after the
                // watcher last ran.
                if (password1Edit.getText().toString().trim()
                        .equals(password2Edit.getText().toString().trim()))
                    resetPassword();
            }
        });
    }

    private void resetPassword() {
        String password = password1Edit.getText().toString().trim();

        progressDialog.setMessage("正在重置，请稍候。。。");
        progressDialog.show();

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("mobile", phoneNumber));
        params.add(new BasicNameValuePair("password", password));

        // Code 4 is the value the handler's case 4 matches.
        PostThread thread = new PostThread(activity, handler, 4, "https://api.example/aqyh/android/login/forget", params);
        thread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The number must come from FindPasswordActivity's "phone_number" extra.
        if (getIntent() != null) {
            phoneNumber = getIntent().getStringExtra("phone_number");
        }
        // With no number the activity is asked to finish, as it cannot send a reset without one.
        if (TextUtils.isEmpty(phoneNumber)) {
            finish();
        }
        setContentView(R.layout.activity_forget_reset_password);
        initViews();

        handler = new ToastHandler(activity) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                switch (msg.what) {
                    case 4:
                        String jsonData = (String) msg.obj;
                        try {
                            JSONObject object = new JSONObject(jsonData);
                            String result = object.getString("result");
                            String message = object.getString("msg");
                            // Only "ok" opens the login screen; any other result shows the msg
                            // text and leaves the user here to retry.
                            if ("ok".equals(result)) {
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                goToLogin();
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
}
