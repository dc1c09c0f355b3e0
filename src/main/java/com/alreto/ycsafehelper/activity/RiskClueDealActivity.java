/*
 * Lets a user act on one risk record passed in through the intent: either assign it to a rectifier
 * with a remark, or, when the record is in status "4" for them, submit a rectification remark with
 * picked photos. onCreate reads the Risk, builds the shared handler, lays out one of the two
 * panels and requests the safety-officer list. Each server call runs on a thread that posts its
 * JSON reply to the handler under a code: 0 for the officer list, 9 for a status change, 5 for
 * officer handling. The handler dismisses the shared progress dialog; on success it refreshes
 * other open screens and closes this one. Selected photos live in the static
 * PhotoPickerUtil.selectedImages list shared with the picker and gallery screens, and that list is
 * cleared when this screen is destroyed.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.alreto.ycsafehelper.adapter.SelectedImageAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.domain.User;
import com.alreto.ycsafehelper.http.MultiParamRequestThread;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.util.UserParams;
import com.alreto.ycsafehelper.fragment.WorkFragment;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.photo_picker.PhotoPickerActivity;
import com.alreto.ycsafehelper.photo_picker.util.ImageItem;
import com.alreto.ycsafehelper.photo_picker.util.PhotoPickerUtil;
import com.alreto.ycsafehelper.widget.MyGridView;

import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiskClueDealActivity extends BaseActivity {

    /**
     * Static handle to the most recently created screen; it is set in onCreate and not cleared
     * anywhere in this class.
     */
    public static RiskClueDealActivity instance = null;

    TextView titleView; //标题。
    ImageView backView; //返回。
    TextView unitView; //单位名称。
    TextView remarkWarning; //剩余可输入字数。
    EditText remarkEdit; //整改记录。
    EditText rectifyPeopleEdit; //整改人员。
    Button designateButton; //  指派按钮。
    Button submitButton; //提交按钮。
    /**
     * Deserialized from the "Hidden" intent extra in onCreate. Its status, rectifyuserid and qrrid
     * choose the layout, the button text and which request is sent.
     */
    Risk risk; //隐患数据。
    /**
     * Starts as the logged-in user in onCreate. It changes when the user types in
     * rectifyPeopleEdit or picks from the assign dialog, and addRectifyParams reads it.
     */
    User rectifyUser; //要指派的整改人员。
    private TextView descView; // 描述

    /**
     * Officers keyed by trimmed display name, so typed text can be matched exactly. userList keeps
     * reply order for the pick dialog, whose item index maps straight into it.
     */
    TreeMap<String, User> userMap = new TreeMap<>();
    ArrayList<User> userList = new ArrayList<>();

    //拍照
    MyGridView imageGrid;
    SelectedImageAdapter imageAdapter;

    private void initHandler(){
        // Every reply arrives here. The parent ToastHandler runs first, then the progress dialog
        // opened by the request method is dismissed before msg.what picks the branch.
        handler = new ToastHandler(context){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                switch (msg.what) {
                    // Reply to changeStatus, for both assign and submit. On "ok" the risk list
                    // refreshes, this screen and the detail screen close, and the work fragment
                    // reloads only while it is still attached. The server's msg is toasted whether
                    // or not the change succeeded. Any parse failure is only logged, so the user
                    // sees no toast.
                    case 9: { // 更改隐患状态。
                        String result = (String) msg.obj;
                        try {
                            JSONObject object = new JSONObject(result);
                            String ok = object.getString("result");
                            String msgs = object.getString("msg");
                            if (ok.equals("ok")) {
                                // 刷新列表
                                if (RiskListActivity.instance != null) {
                                    RiskListActivity.instance.onRefresh();
                                }
                                finish();
                                if (RiskClueDetailWithDealActivity.instance != null) {
                                    // 关闭上一页面.
                                    RiskClueDetailWithDealActivity.instance.finish();
                                }
                                if (WorkFragment.instance != null && WorkFragment.instance.isAdded()) {
                                    WorkFragment.instance.loadFirstPage();
                                }
                            }
                            Toast.makeText(context, msgs, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    }

                    // Reply to requestSaferList. If two officers share a trimmed name, the later
                    // one replaces the earlier in userMap while userList keeps both. A non-"ok"
                    // result shows the server msg instead.
                    case 0:{ // 获取所有安全员
                        String result = (String) msg.obj;

                        try {
                            JSONObject jsonObject = new JSONObject(result);

                            String isok = jsonObject.getString("result");
                            String msgstr = jsonObject.getString("msg");

                            if (isok.equals("ok")) {
                                JSONArray array = jsonObject.getJSONArray("datalist");
                                // Only userMap is emptied before filling; userList is appended to
                                // as entries are read.
                                userMap.clear();

                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject info = array.getJSONObject(i);
                                    User user = new User();
                                    user.name = info.getString("othername").trim();
                                    user.userid = info.getString("userid");
                                    userMap.put(user.name, user);
                                    userList.add(user);
                                }
                            } else {
                                Toast.makeText(context, msgstr, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;
                    }
                    // Reply to requestSaferUserHandle, which the case 7 branch triggers. It takes
                    // the same success path as case 9: refresh, close both screens, reload the
                    // fragment, then toast.
                    case 5: { // 安全员处理隐患
                        String result = (String)msg.obj;
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String isOK = jsonObject.getString("result");
                            String msgstr = jsonObject.getString("msg");

                            if (isOK.equals("ok")) {

                                if (RiskListActivity.instance != null) {
                                    RiskListActivity.instance.onRefresh();
                                }
                                finish();

                                if (RiskClueDetailWithDealActivity.instance != null) {
                                    // 关闭上一页面.
                                    RiskClueDetailWithDealActivity.instance.finish();
                                }
                                if (WorkFragment.instance != null && WorkFragment.instance.isAdded()) {
                                    WorkFragment.instance.loadFirstPage();
                                }
                            }
                            Toast.makeText(context, msgstr, Toast.LENGTH_SHORT).show();

                        } catch (JSONException e) {

                            e.printStackTrace();
                        }

                        break;
                    }
                    // On "ok" this repeats the submit button's status-"4" test. When the test
                    // holds, the officer-handling request follows, and its code 5 reply does the
                    // closing. Otherwise RiskCluesListActivity refreshes (not RiskListActivity, as
                    // in cases 9 and 5) and this screen closes here. A failed result only toasts.
                    case 7: // 更改巡检隐患状态结果
                        String str = (String) msg.obj;
                        try {
                            JSONObject jsonObject = new JSONObject(str);
                            String isok = jsonObject.getString("result");
                            String msgstr = jsonObject.getString("msg");
                            if (isok.equals("ok")) {
                                // Example: status "4", role 3 and an empty rectifyuserid, so the
                                // officer-handling request is sent instead of closing.
                                if ("4".equals(risk.status) && (
                                        (UserPrefs.getUser(context).roleid == 3 && TextUtils.isEmpty(risk.rectifyuserid))
                                                || risk.qrrid.equals(risk.rectifyuserid))) {
                                    requestSaferUserHandle();
                                } else {
                                    if (RiskCluesListActivity.instance != null) {
                                        RiskCluesListActivity.instance.onRefresh();
                                    }
                                    finish();

                                    if (RiskClueDetailWithDealActivity.instance != null) {
                                        // 关闭上一页面.
                                        RiskClueDetailWithDealActivity.instance.finish();
                                    }
                                    if (WorkFragment.instance != null && WorkFragment.instance.isAdded()) {
                                        WorkFragment.instance.loadFirstPage();
                                    }
                                    Toast.makeText(context, msgstr, Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Toast.makeText(context, msgstr, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 更改隐患状态.
     * @param destStatus 隐患的目标状态。
     * @param type 类型：1 指派、2 提交整改结果及图片。
     * */
    private void changeStatus(String destStatus, int type) {
        // The handler dismisses this dialog when the reply arrives. Both types post to the same
        // path with reply code 9. A type other than 1 or 2 sends no request.
        progressDialog.setMessage(getString(R.string.loadingAddMessage));
        progressDialog.show();
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        // lid travels as "id", while risk.id goes as "riskid" in the added parameters.
        nameValuePairs.add(new BasicNameValuePair("id", "" + risk.lid));
        nameValuePairs.add(new BasicNameValuePair("status", destStatus));
        UserParams.addUserParams(this, nameValuePairs);
        // Assigning adds the remark as "qrxx" plus the chosen rectifier's name and id.
        if (type == 1) { // 巡检指派
            addRectifyParams(nameValuePairs);
            new PostThread(context, handler, 9, "http://server.example/aqyh/android/yhcl/change", nameValuePairs).start();
        } else if (type == 2){ // 提交整改结果，附带图片
            nameValuePairs.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
            nameValuePairs.add(new BasicNameValuePair("riskid", "" + risk.id));
            nameValuePairs.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
            nameValuePairs.add(new BasicNameValuePair("rectifyRemark", remarkEdit.getText().toString().trim()));
            ArrayList<NameValuePair> param=new ArrayList<>();
            // Each picked photo becomes a part named files0, files1 and so on, holding its local
            // path, in list order. With no photos the param list is empty.
            for (int i=0;i<PhotoPickerUtil.selectedImages.size();i++) {
                param.add(new BasicNameValuePair("files"+i, PhotoPickerUtil.selectedImages.get(i).imagePath));
            }
            new MultiParamRequestThread(context,handler,9, "http://server.example/aqyh/android/yhcl/change",nameValuePairs,param).start();
        }
    }

    /**
     * 指派整改时添加的参数.
     * */
    private void addRectifyParams(ArrayList<NameValuePair> nameValuePairs) {
        // rectifyUser is never null on this path because onCreate seeds it. If a typed name
        // matched no officer, it is a fresh User whose name is that text and whose userid is not
        // set in this class.
        nameValuePairs.add(new BasicNameValuePair("riskid", "" + risk.id));
        nameValuePairs.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        nameValuePairs.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        nameValuePairs.add(new BasicNameValuePair("qrxx", remarkEdit.getText().toString().trim()));
        nameValuePairs.add(new BasicNameValuePair("rectifyPeople",rectifyUser.name));
        nameValuePairs.add(new BasicNameValuePair("rectifyUserId", rectifyUser.userid));
    }

    /**
     * 安全员处理隐患.
     * */
    private void requestSaferUserHandle() {
        progressDialog.setMessage(getString(R.string.loadingAddMessage));
        progressDialog.show();
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        // Sends only the risk, school and current user ids; the reply comes back under code 5.
        nameValuePairs.add(new BasicNameValuePair("riskid", ""+risk.id));
        nameValuePairs.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        nameValuePairs.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        new PostThread(context, handler, 5, "http://server.example/aqyh/android/yhcl/saferUserHandle", nameValuePairs).start();
    }

    /**
     * 请求安全员列表.
     * */
    private void requestSaferList() {
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        // Officers are fetched for the logged-in user's school; the reply comes back as code 0.
        nameValuePairs.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        new PostThread(context, handler, 0, "http://server.example/aqyh/android/safer/getAllSaferList", nameValuePairs).start();
    }

    private void initViews() {
        // Shared by every request method and the handler. Touching outside does not dismiss it, so
        // it stays until a reply arrives.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        titleView = (TextView) findViewById(R.id.titleNameTV);
        backView = (ImageView) findViewById(R.id.titleBackIV);
        // The title comes from the caller's "titleName" extra.
        titleView.setText(getIntent().getStringExtra("titleName"));

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        unitView = (TextView) findViewById(R.id.unitName);
        descView = (TextView) findViewById(R.id.risk_desc);
        descView.setText(risk.risktitle);
        unitView.setText(risk.unitname);
        submitButton = (Button) findViewById(R.id.submitBtn);

        // 设置提交按钮的文字。
        if ("4".equals(risk.status) && (
                (UserPrefs.getUser(context).roleid == 3 && TextUtils.isEmpty(risk.rectifyuserid))
                || risk.qrrid.equals(risk.rectifyuserid))) {
            // Relabels the button for the confirm case. That case is status "4" with either a
            // role-3 user on a risk with no rectifier, or a risk whose qrrid equals its
            // rectifyuserid.
            submitButton.setText("确 认");
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt asks to confirm completion only when status is "4" and the current
                // user is the assigned rectifier. Every other case is phrased as an assignment.
                String hint = "4".equals(risk.status)
                        && risk.rectifyuserid.equals(UserPrefs.getUser(context).userid)
                        ? "确认该巡查已整改完成了吗？" : "确认指派该巡查吗？";
                new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage(hint)
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Submits results and moves the risk to "3" in two cases: status
                                // "4" with a role-3 user and no rectifier, or status "4" with the
                                // current user as rectifier. Any other case assigns and keeps "4".
                                // Example: status "2" always assigns.
                                if ("4".equals(risk.status)
                                        && ((UserPrefs.getUser(context).roleid == 3
                                        && TextUtils.isEmpty(risk.rectifyuserid)
                                ) || (risk.rectifyuserid.equals(UserPrefs.getUser(context).userid)))) {
                                    changeStatus("3", 2);
                                } else {
                                    // 巡检指派整改.
                                    changeStatus("4", 1);
                                }
                            }
                        }).setNegativeButton("取消",null).show();
            }
        });

        // 隐患指派和整改布局.
        remarkWarning = (TextView) findViewById(R.id.qrxxWarning);
        remarkEdit = (EditText) findViewById(R.id.qrxxET);
        rectifyPeopleEdit = (EditText) findViewById(R.id.rectifyPeopleET);
        designateButton = (Button) findViewById(R.id.designateBtn);

        // 整改图片
        imageGrid = (MyGridView) findViewById(R.id.hidImgGridView);

        // 根据隐患状态显示图片布局或指派布局
        if ("4".equals(risk.status)
                && (TextUtils.isEmpty(risk.rectifyuserid)
                || risk.rectifyuserid.equals(UserPrefs.getUser(context).userid))) {
            // Status "4" with no rectifier, or with the current user as rectifier, hides the
            // assign panel and shows the photo grid. Unlike the submit test, this one does not
            // check the role.
            findViewById(R.id.rectifyLayout).setVisibility(View.GONE);
            imageGrid.setVisibility(View.VISIBLE);

            // Example: with the 720 default, if dp2px maps 10 to 20 and 2 to 4, the sum is 720 -
            // 20 - 20 = 680. Dividing that by four gives each image a size of 170.
            int columnWidth = SafeHelperPrefs.getInt(context,"MOBILE_SIZE_W",720)
                    - CommonUtils.dp2px(context,10.0F) - CommonUtils.dp2px(context,2.0F)*5;
            // The adapter is given the static selectedImages list itself. Picker additions and
            // deletions therefore show up after notifyDataSetChanged.
            imageAdapter = new SelectedImageAdapter(context, PhotoPickerUtil.selectedImages, true,
                    true, columnWidth / 4);

            imageAdapter.setOnImageActionListener(new SelectedImageAdapter.OnImageActionListener() {
                @Override
                public void onAddClick() {
                    Intent i = new Intent(context, PhotoPickerActivity.class);
                    // onActivityResult matches request code 1 to redraw the grid.
                    startActivityForResult(i, 1);
                }

                @Override
                public void onImageClick(ImageItem imageItem, int position) {
                    // Opens the gallery only while at least one photo is selected.
                    if (PhotoPickerUtil.selectedImages.size() > 0) {
                        Intent intent = new Intent(context, GalleryActivity.class);
                        // "ID" tells the gallery which selected image position to open first.
                        intent.putExtra("ID", position);
                        startActivity(intent);
                    }
                }

                @Override
                public void onDeleteClick(ImageItem imageItem, int position) {
                    // Removes the photo from the shared static list, so it is also dropped from
                    // what changeStatus uploads.
                    PhotoPickerUtil.selectedImages.remove(imageItem);
                    imageAdapter.notifyDataSetChanged();
                }
            });
            imageGrid.setAdapter(imageAdapter);

        } else {
            findViewById(R.id.rectifyLayout).setVisibility(View.VISIBLE);
            imageGrid.setVisibility(View.GONE);
            remarkEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Shows 20 minus the current length. For example, 7 characters show "13" and
                    // 25 would show "-5".
                    remarkWarning.setText("" + (20 - s.length()));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            rectifyPeopleEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Matching uses the exact trimmed text. A known name selects that officer,
                    // blank text falls back to the logged-in user, and any other text becomes a
                    // User carrying only the name.
                    if (userMap.containsKey(s.toString().trim())) {
                        rectifyUser = userMap.get(s.toString().trim());
                    } else if (CommonUtils.isEmpty(s.toString().trim())) {
                        // 默认为当前用户.
                        rectifyUser = UserPrefs.getUser(context);
                    } else {
                        rectifyUser = new User();
                        rectifyUser.name = s.toString().trim();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            designateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // userList stays empty until an "ok" officer-list reply has been parsed.
                    if (userList.size() == 0) {
                        toast = Toast.makeText(context, "没有其他人员！", Toast.LENGTH_SHORT);
                        toast.show();
                    } else {
                        new AlertDialog.Builder(context).setTitle("指派人员")
                                .setItems(getUserNames(), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // which indexes userList because getUserNames keeps the
                                        // same order. setText then fires the watcher above, which
                                        // reassigns rectifyUser from userMap by name. With
                                        // duplicate names, the map's entry is the one kept.
                                        rectifyUser = userList.get(which);
                                        rectifyPeopleEdit.setText(rectifyUser.name);
                                    }
                                }).setNegativeButton("取消", null).show();
                    }
                }
            });
        }
    }

    private String[] getUserNames() {
        // Array order matches userList, so a dialog index maps back to the same user.
        String[] strs = new String[userList.size()];
        for (int i = 0; i < userList.size(); i++) {
            strs[i] = userList.get(i).name;
        }
        return strs;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 with request code 1 redraws the grid from the shared list.
        // imageAdapter exists only when the photo layout was chosen.
        if (resultCode == 1) {
            switch (requestCode) {
                case 1:
                    imageAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_risk_clue_deal);
        // Every later step reads risk, so the caller must supply this extra.
        risk = (Risk) getIntent().getSerializableExtra("Hidden");
        // The handler is built before any request. requestSaferList runs last, so the handler and
        // progressDialog already exist when it starts.
        initHandler();
        instance = this;
        // Seeding the current user before initViews means an assignment made without touching the
        // name field is sent for the logged-in user.
        rectifyUser = UserPrefs.getUser(context);
        initViews();
        requestSaferList();
    }

    @Override
    protected void onDestroy() {
        // Clears the shared static photo list so the next screen or picker session starts empty.
        PhotoPickerUtil.selectedImages.clear();
        super.onDestroy();
    }
}
