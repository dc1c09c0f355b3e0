/*
 * Second half of registration: it receives a phone number in the "phone_number" extra and asks for
 * a password twice. The next button is enabled while the confirmation matches, and its click
 * checks the match again plus a minimum length before posting mobile and password. The reply comes
 * back to the handler tagged 4; when "flag" is "1" it builds a User and opens LoginActivity
 * prefilled with the phone and password. A missing or empty phone closes the screen at once.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.util.ToastHelper;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSetPasswordActivity extends BaseActivity {

    TextView titleView;
    ImageView titleBackView;

    private EditText passwordEdit;
    private EditText confirmEdit;
    private Button nextButton;
    User user;

    /**
     * Set only from the launching intent. Null and empty values both lead to finish() in onCreate.
     */
    private String phone = null;


    private void setupHandler() {
        handler = new ToastHandler(context) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Every message closes the spinner shown by register.
                progressDialog.dismiss();
                switch (msg.what) {
                case 4:
                    String registerResponse = (String) msg.obj;
                    try {
                        JSONObject jsonObject = new JSONObject(registerResponse);
                        String flag = jsonObject.getString("flag");
                        String message = jsonObject.getString("msg");
                        if ("1".equals(flag)) {
                            user = new User();
                            JSONObject jsonUser = jsonObject.getJSONObject("user");
                            user.userid = jsonUser.getString("USERID");
                            user.mobile = jsonUser.getString("MOBILE");
                            user.name = jsonUser.getString("OTHERNAME");
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            // gotoLogin starts LoginActivity but does not finish this screen, so
                            // it stays on the back stack.
                            gotoLogin();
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
    }

    private void gotoLogin() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        intent.putExtra("loginName", phone);
        // Reread from the field, so it still holds the password that was just registered.
        intent.putExtra("loginPassword", passwordEdit.getText().toString().trim());
        startActivity(intent);
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.titleNameTV);
        titleBackView = (ImageView) findViewById(R.id.titleBackIV);
        titleView.setText("设置密码");
        titleBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        passwordEdit = (EditText) findViewById(R.id.password1);
        confirmEdit = (EditText) findViewById(R.id.password2);
        nextButton = (Button) findViewById(R.id.next_Btn);

        // Only edits to the confirmation field re-run this comparison; editing the first field
        // afterwards leaves the button as it was. Two empty fields count as a match, which the
        // click handler then rejects by length.
        confirmEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (passwordEdit.getText().toString().trim().equals(confirmEdit.getText().toString().trim())) {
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
            public void onClick(View v) {
                // Both checks repeat here on trimmed text. For example, matching entries of
                // "12345" pass the comparison but fail the length test, so a toast is shown
                // instead of a request.
                if (passwordEdit.getText().toString().trim().equals(confirmEdit.getText().toString().trim())) {
                    if (passwordEdit.getText().toString().trim().length() >= 6) {
                        register();
                    } else {
                        ToastHelper.showShortToast(RegisterSetPasswordActivity.this, "设置的密码长度不低于6位!");
                    }
                } else {
                    ToastHelper.showShortToast(RegisterSetPasswordActivity.this, "确保2次输入密码一致!");
                }
            }
        });

    }

    private void register() {
        String password = passwordEdit.getText().toString().trim();
        progressDialog.setMessage("正在注册，请稍候。。。");
        progressDialog.show();
        ArrayList<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("mobile", phone));
        params.add(new BasicNameValuePair("password", password));
        // Tag 4 matches the only case in setupHandler.
        new PostThread(context, handler, 4, "https://server.example/aqyh/android/login/regist", params).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent() != null){
            phone = getIntent().getStringExtra("phone_number");
        }
        // TextUtils.isEmpty treats null as empty. finish() only schedules the close, so the layout
        // and views below are still set up.
        if(TextUtils.isEmpty(phone)){
            finish();
        }

        setContentView(R.layout.activity_register_setpassword);
        initViews();
        // The handler is in place before any click can call register.
        setupHandler();
    }


}
