/*
 * Lets the user type feedback and post it with their school and user ids, app version and a fixed
 * phone type to the feedback service. A text watcher shows how many of 200 characters remain and
 * enables submit only once the trimmed text is at least 10 characters. On submit the trimmed text
 * is copied into content and sent; the handler closes the screen on an "ok" result and always
 * shows the server's msg text.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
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
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBack extends BaseActivity {
    TextView titleView;
    ImageView backButton;
    Button submitButton;
    EditText contentEdit;
    TextView warningText;
    /**
     * Filled from the edit box only when submit is pressed, then read by sendFeedback.
     */
    String content = "";

    private void sendFeedback() {
        progressDialog.setMessage(getString(R.string.loadingAddMessage));
        progressDialog.show();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(activity).schoolid));
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(activity).userid));
        params.add(new BasicNameValuePair("content", content));
        // Phone type is sent as the fixed value "1", and the contact field is sent empty.
        params.add(new BasicNameValuePair("phoneType", "1"));
        params.add(new BasicNameValuePair("appVersion", CommonUtils.getVersionName(activity)));
        params.add(new BasicNameValuePair("contactWay", ""));

        // Code 0 is the value the handler's case 0 matches.
        PostThread thread = new PostThread(activity, handler, 0, "http://api.example/aqyh/android/feedback/addFeedback", params);
        thread.start();
    }

    private void initViews() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        titleView = (TextView) findViewById(R.id.titleNameTV);
        backButton = (ImageView) findViewById(R.id.titleBackIV);
        submitButton = (Button) findViewById(R.id.titleRightBtn);

        titleView.setText(getIntent().getExtras().getString("titleName"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setText("提交");

        warningText = (TextView) findViewById(R.id.contentWarning);
        contentEdit = (EditText) findViewById(R.id.content);
        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts down from 200 using the trimmed length, e.g. 15 typed characters show
                // "185"; the number goes negative past 200.
                warningText.setText((200 - s.toString().trim().length()) + "");
                // Submit is enabled only from 10 trimmed characters up, e.g. "  hello   " trims to
                // 5 and keeps it disabled.
                if (s.toString().trim().length() < 10) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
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
                            String result = object.getString("result");
                            String message = object.getString("msg");
                            // On "ok" the activity finishes, but the server's msg is still toasted
                            // in both branches, so success text also appears.
                            if ("ok".equals(result)) {
                                finish();
                            }
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        initViews();

        // The listener is bound after initViews because submitButton is null until then.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content = contentEdit.getText().toString().trim();
                sendFeedback();
            }
        });

    }
}
