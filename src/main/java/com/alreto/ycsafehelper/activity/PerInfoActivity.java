/*
 * Shows and edits a user's nickname, mobile number and avatar. On start it reads the user id from
 * the launching Intent, then requests the avatar and the profile. Each request is handed the
 * shared ToastHandler with a code (0 avatar, 2 profile, 4 update), and that code picks the handler
 * branch that parses its JSON reply. The profile reply fills the user field, which becomes the
 * baseline both for enabling the 完成 button in InputWatcher and for deciding whether a mobile
 * change needs confirmation. A new avatar comes from the camera or the gallery, passes through
 * CutImageActivity, and is shown when the result comes back carrying an image URL.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.http.RequestThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Logger;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.fragment.WorkFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PerInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static handle to the live instance, assigned in onCreate; the Glide loads and several toasts
     * go through it rather than through this.
     */
    public static PerInfoActivity instance = null;

    TextView titleText;
    ImageView backIcon;
    Button rightButton;
    private String userId;

    private ImageView avatarView;
    private EditText nameEdit, mobileEdit;
    /**
     * Trimmed values captured when 完成 is tapped; submitUserInfo sends them, and the update branch
     * stores these same values, not whatever the fields hold when the reply arrives.
     */
    private String otherName, mobile;
    /**
     * Target of a camera capture. It is kept as a field, and saved across recreation, so
     * onActivityResult can find what the camera wrote.
     */
    private File imageFile;

    private TextView accountView;

    /**
     * Values last loaded from the server. Its name and mobile stay unset until the profile reply
     * arrives, so before then any non-empty typed mobile counts as changed.
     */
    private User user = new User();

    /**
     * Must run before any load, because it creates the progressDialog that loadUserInfo and
     * submitUserInfo show. The 完成 button starts disabled, and only InputWatcher enables it.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.titleNameTV);
        titleText.setText(R.string.perInfo);
        backIcon = (ImageView) findViewById(R.id.titleBackIV);
        rightButton = (Button) findViewById(R.id.titleRightBtn);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setEnabled(false);
        rightButton.setText("完成");

        avatarView = (ImageView) findViewById(R.id.imgViAvatar);
        nameEdit = (EditText) findViewById(R.id.edtTxtUserName);
        mobileEdit = (EditText) findViewById(R.id.edtTxtMobile);
        // Both fields get the same check, since enabling depends on the pair of values, not on one
        // field alone.
        nameEdit.addTextChangedListener(new InputWatcher());
        mobileEdit.addTextChangedListener(new InputWatcher());
        accountView = (TextView) findViewById(R.id.account);

        backIcon.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /**
     * Uses the path cached in UserPrefs when it is non-empty and loads it from the service host.
     * An empty cache triggers a getUserFaceImage request instead, and its code-0 reply displays
     * and caches the path.
     */
    private void loadAvatar() {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", userId));

        String faceImagePath = UserPrefs.getUser(this).faceImagePath;
        if (!faceImagePath.equals("")) {
            Glide.with(instance)
                    .load("http://service.example" + faceImagePath)
                    .dontAnimate()
                    .placeholder(R.drawable.em_default_avatar)
                    .into(avatarView);
        } else {
            new RequestThread(this, handler, 0,
                    "http://service.example/aqyh/android/user/getUserFaceImage", params).start();
        }
    }

    /**
     * Shows the spinner, which the handler dismisses on the code-2 reply; the school id comes from
     * the stored user, not from the Intent.
     */
    private void loadUserInfo() {
        progressDialog.setMessage("正在加载，请稍后....");
        progressDialog.show();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", userId));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(this).schoolid));
        new RequestThread(this, handler, 2,
                "http://service.example/aqyh/android/user/showInfo", params).start();
    }

    /**
     * Posts the otherName and mobile captured at tap time; the code-4 reply decides whether to
     * save them locally and close.
     */
    private void submitUserInfo() {
        progressDialog.setMessage("正在提交，请稍后....");
        progressDialog.show();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("otherName", otherName));
        params.add(new BasicNameValuePair("mobile", mobile));
        params.add(new BasicNameValuePair("userid", userId));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(this).schoolid));
        new RequestThread(this, handler, 4,
                "http://service.example/aqyh/android/user/updateUser", params).start();
    }

    private void showAvatarDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(PerInfoActivity.this);
        // The item order fixes the which index: 0 starts the camera, 1 the gallery.
        final String[] items = {"拍照", "从相册选择"};
        builder.setTitle("更改头像")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        switch (which) {
                            case 0:// 拍照
                                // Capture needs mounted external storage, because the photo is
                                // written under the public DCIM/Camera folder.
                                if (Environment.getExternalStorageState().equals(
                                        Environment.MEDIA_MOUNTED)) {
                                    SimpleDateFormat format = new SimpleDateFormat(
                                            "yyyyMMddHHmmss");
                                    // A yyyyMMddHHmmss stamp gives a 14-digit file name, so each
                                    // second gets its own file.
                                    String timestamp = format.format(new Date(System.currentTimeMillis()));
                                    File dcimDir = Environment
                                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                                    // The same file is stored in imageFile and passed as
                                    // EXTRA_OUTPUT, so the existence check on return looks at
                                    // exactly where the camera was told to write.
                                    imageFile = new File(dcimDir.getPath() + "/Camera", timestamp + ".jpg");
                                    intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                            Uri.fromFile(imageFile));
                                    // 0x65 marks the camera return in onActivityResult; 0x66 below
                                    // marks the gallery return.
                                    startActivityForResult(intent, 0x65);
                                } else {
                                    Toast.makeText(PerInfoActivity.instance,
                                            "SD卡不可用，请检查SD卡状态", Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case 1:// 从本地选取图片
                                intent.setAction(Intent.ACTION_PICK);
                                intent.setType("image/*");
                                startActivityForResult(intent, 0x66);
                                break;
                            default:
                        }
                    }
                });
        builder.show();
    }

    /**
     * Called before leaving or submitting so the soft keyboard does not stay up over the next
     * screen or dialog.
     */
    private void hideKeyboard() {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x65) {// 拍照
            // Decides on the file the camera was told to write rather than on resultCode.
            if (imageFile.exists()) {
                Intent intent = new Intent(PerInfoActivity.this, CutImageActivity.class);
                intent.putExtra("path", imageFile.getPath());
                intent.putExtra("imgType", 0);
                startActivityForResult(intent, 0);
            }
        } else if (requestCode == 0x66) {// 从相册中选取图片
            if (data != null) {
                Uri imageUri = data.getData();
                // 解析图片url为路径
                String path = CommonUtils.getFilePathFromUri(this, imageUri);
                // An empty resolved path or a missing file leaves the avatar unchanged without any
                // message.
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    if (file != null && file.exists()) {
                        Intent intent = new Intent(PerInfoActivity.this,
                                CutImageActivity.class);
                        intent.putExtra("path", path);
                        intent.putExtra("imgType", 0);
                        startActivityForResult(intent, 0);
                    }
                }
            }
        } else {
            if (resultCode == 702) {
                // Loaded as given, without the service host prefix that stored face paths need.
                String imgUrl = data.getStringExtra("imgUrl");
                Glide.with(instance)
                        .load(imgUrl)
                        .into(avatarView);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titleBackIV:
                hideKeyboard();
                finish();
                break;
            case R.id.titleRightBtn:
                hideKeyboard();
                // Trimmed, so surrounding spaces neither fail the pattern nor count as a change.
                otherName = nameEdit.getText().toString().trim();
                mobile = mobileEdit.getText().toString().trim();

                // Requires eleven digits: a 1, then 3, 5, 7 or 8, then nine more. 13800000000
                // passes; 12800000000 and the ten-digit 1380000000 fail.
                if (!mobile.matches("^[1][3578][0-9]{9}$")) {
                    Toast.makeText(this, "手机号码格式不正确", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A mobile that differs from the loaded one asks for confirmation first, and
                // choosing 否 sends nothing; an unchanged mobile submits at once.
                if (!mobile.equals(user.mobile)) {
                    new AlertDialog.Builder(this)
                            .setMessage("\n手机号修改后会同时更改已绑定的手机号码，是否继续？\n")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // userId comes from the Intent extras and may be absent, in
                                    // which case nothing is sent.
                                    if (userId != null) {
                                        submitUserInfo();
                                    }
                                }
                            }).setNegativeButton("否", null).show();
                } else {
                    if (userId != null) {
                        submitUserInfo();
                    }
                }

                break;
            case R.id.imgViAvatar:
                showAvatarDialog();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perinfo);
        // Set before initViews and the loads, because later Glide calls and toasts read instance.
        instance = this;
        initViews();
        // Restores the capture target after recreation, so the 0x65 return can still check the
        // file.
        if (savedInstanceState != null) {
            imageFile = (File) savedInstanceState.getSerializable("imageFile");
        }

        // Created before the loads at the end of onCreate, which hand this handler to their
        // request threads.
        handler = new ToastHandler(context) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what != 0) { // 头像的回复可能先于基本信息到达，加载框等基本信息
                    PerInfoActivity.this.progressDialog.dismiss();
                }
                JSONObject json;
                switch (msg.what) {
                    case 0://加载头像
                        String avatarResponse = (String) msg.obj;
                        try {
                            json = new JSONObject(avatarResponse);
                            // A result other than ok shows the server's msg; an unparsable reply
                            // shows a fixed failure toast instead.
                            if (json.getString("result").equals("ok")) {
                                String imagePath = json.getString("imagePath");
                                if (!imagePath.equals("")) {
                                    Glide.with(instance)
                                            .load("http://service.example" + imagePath)
                                            .dontAnimate()
                                            .placeholder(R.drawable.em_default_avatar)
                                            .into(avatarView);
                                }
                                // The path is cached even when empty, so an empty result means the
                                // next loadAvatar asks the server again.
                                UserPrefs.saveString(instance, "login", "faceImagePath", imagePath);
                            } else {
                                String message = json.getString("msg");
                                Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(PerInfoActivity.this, "获取头像失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 2://加载基本信息
                        String infoResponse = (String) msg.obj;
                        Logger.logError("UserInfo", infoResponse);
                        try {
                            json = new JSONObject(infoResponse);
                            if (json.getString("result").equals("ok")) {
                                // user is filled before the setText calls. Each call fires
                                // InputWatcher, which then sees the still-empty mobile field or
                                // the loaded pair, and keeps 完成 disabled.
                                user.name = json.getString("othername");
                                user.mobile = json.getString("mobile");
                                String userName = "";
                                // username is optional; without it the account line is blank.
                                if (json.has("username")) {
                                    userName = json.getString("username");
                                }
                                nameEdit.setText(user.name);
                                mobileEdit.setText(user.mobile);
                                accountView.setText(userName);
                                // Puts the cursor after the loaded name.
                                nameEdit.setSelection(user.name.length());
                            } else {
                                String message = json.getString("msg");
                                Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(PerInfoActivity.this, "加载信息失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case 4://提交修改后的信息
                        String updateResponse = (String) msg.obj;
                        Logger.logError("UpdateUserInfo", updateResponse);
                        try {
                            json = new JSONObject(updateResponse);
                            if (json.getString("result").equals("ok")) {
                                // Stores the tap-time values under the login preferences, then
                                // reports result 701 to the caller before closing.
                                UserPrefs.saveString(instance, "login", "name", otherName);
                                UserPrefs.saveString(instance, "login", "mobile", mobile);
                                setResult(701); // 更改个人信息成功后的结果码
                                // The work screen's user info is refreshed only if that fragment
                                // exists and the stored roleid is not 4.
                                if (WorkFragment.instance != null && 4 != UserPrefs.getUser(instance).roleid) {
                                    WorkFragment.instance.refreshUserInfo();
                                }
                                String message = json.getString("msg");
                                Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                String message = json.getString("msg");
                                Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(PerInfoActivity.this, "修改个人信息失败", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };

        // Without a userid extra nothing is loaded, and the fields stay empty.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            userId = bundle.getString("userid");
            Logger.logError("USERID", userId);
            if (userId != null) {
                loadAvatar();
                loadUserInfo();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("imageFile", imageFile); // 拍照时相机在前台，本页可能被系统重建
    }

    private class InputWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Example: with a loaded name abc, typing "abc " trims back to abc and leaves the pair
            // equal, so 完成 stays off. Changing either value to something non-empty turns it on,
            // while an empty field turns it off.
            String name = nameEdit.getText().toString().trim();
            String mobile = mobileEdit.getText().toString().trim();

            if ((name.equals(user.name) && mobile.equals(user.mobile))
                    || TextUtils.isEmpty(name) || TextUtils.isEmpty(mobile)) {
                rightButton.setEnabled(false);
            } else {
                rightButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
