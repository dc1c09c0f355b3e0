/*
 * Shows one hazard record fetched from the service and lets the current user open the
 * rectification screen or mark the hazard abolished. onCreate stores the activity in the static
 * instance, builds the message handler, binds the views and starts a background post whose reply
 * is routed to handleDetailResult. That method parses the reply into the risk field and the two
 * image URL lists, and showRiskInfo then fills the views and decides which action buttons appear.
 * The abolish button sends a second request whose reply goes to handleAbolishResult, which
 * refreshes the list screen if it exists and closes this one. The shared progress dialog is shown
 * before each request and dismissed on every handler message.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.ImageUrlAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.domain.XcBean;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.http.RequestThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.Navigator;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.widget.MyGridView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RiskDetailWithDealActivity extends BaseActivity {
    // UI References
    private LinearLayout contentLayout, emptyLayout;
    /**
     * showRiskInfo makes this visible only for an open, non-abolished hazard added by the user's
     * own unit; its click opens RiskRemoveActivity with the parsed Risk.
     */
    private Button dealButton;
    // Id
    private long riskId;

    TextView titleText;
    ImageView titleBackImage;
    Button titleRightButton, abolishButton;
    /**
     * Null until a successful detail reply. showRiskInfo, the deal click and requestAbolish all
     * read it, so they only run after handleDetailResult assigns it.
     */
    Risk risk;

    TextView unitNameView, checkUnitNameView, typeNameView, processWayView, reservedView, riskDetailView,
            checkPersonView, processDayView, managePersonView, riskTitleView, leadPersonView, gradeView,
            addDayView, stateView, finishDetailView, finishDayView, abolishTypeView;

    LinearLayout finishDetailLayout, finishDayLayout, picLayout;

    MyGridView picGridView, extraPicGridView;
    ImageUrlAdapter picAdapter, extraPicAdapter;

    /**
     * picUrls holds URLs built from fileid, and extraPicUrls those from fileid1, shown in the
     * section visible only for closed hazards. Each list is given to its adapter in initViews
     * while still empty, filled later by handleDetailResult, and then showRiskInfo notifies the
     * adapters.
     */
    ArrayList<String> picUrls = new ArrayList<String>();
    ArrayList<String> extraPicUrls = new ArrayList<String>();


    /**
     * Assigned in onCreate before the handler and dialog are built; used as the Context for the
     * handler, toasts, dialogs and UserPrefs lookups in this class.
     */
    public static RiskDetailWithDealActivity instance = null;

    /**
     * Order matters: instance must be set before initHandler passes it to ToastHandler, and
     * initViews creates the progressDialog that loadRiskDetail shows.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_risk_detail);
        instance = this;
        initHandler();
        initViews();
        loadRiskDetail();
    }

    /**
     * 加载Risk详情
     */
    private void loadRiskDetail() {
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();

        // The starting intent must carry an XcBean under "Hidden"; its id names the hazard to
        // load.
        XcBean bean = (XcBean) getIntent().getSerializableExtra("Hidden");
        riskId = bean.getId();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        // Concatenating with "" turns the long into its decimal string, e.g. 1024 becomes "1024".
        params.add(new BasicNameValuePair("riskid", riskId + ""));
        // The 2 passed here matches case 2 in initHandler, which hands the reply to
        // handleDetailResult.
        PostThread thread = new PostThread(context, handler, 2, "http://risk-service.example/aqyh/android/risk/info", params);
        thread.start();
    }


    /**
     * Expects msg.obj to be a JSON string with result and msg. On "ok" it shows msg, asks
     * RiskListActivity to refresh if that instance exists, and finishes; any other result only
     * shows msg and keeps this screen open. A parse failure, including a missing key, shows a
     * fixed parse-error toast.
     */
    private void handleAbolishResult(Message msg) {

        String jsonData = (String) msg.obj;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String result = jsonObject.getString("result");
            String message = jsonObject.getString("msg");
            if (result.equals("ok")) {
                Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
                if(RiskListActivity.instance!=null) {
                    RiskListActivity.instance.onRefresh();
                }
                finish();
            } else {
                Toast.makeText(instance, message, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(instance, "解析数据出错", Toast.LENGTH_SHORT).show();
        }

    }


    private void initHandler() {
        // ToastHandler is built with instance, so this must run after onCreate assigns it.
        handler = new ToastHandler(instance) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Dismissed for every message whatever its what, so both request paths close the
                // dialog they opened.
                progressDialog.dismiss();
                switch (msg.what) {
                    case 0:// 废除
                        handleAbolishResult(msg);
                        break;
                    case 2:
                        handleDetailResult(msg);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Keys read with getString and no has check are required: if any is missing, the JSONException
     * sends control to the catch, which hides the content and shows the empty layout. Keys behind
     * has checks keep Risk's defaults when absent. A non-ok result only toasts the server message
     * and leaves layout visibility unchanged.
     */
    private void handleDetailResult(Message msg) {
        String jsonData = (String) msg.obj;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String result = jsonObject.getString("result");
            String message = jsonObject.getString("msg");
            if ("ok".equals(result)) {
                // The hazard fields sit in a nested "datalist" object; the outer object is
                // replaced so every later read uses it.
                jsonObject = jsonObject.getJSONObject("datalist");
                Risk item = new Risk();
                item.unitname = jsonObject.getString("unitname");
                item.risktitle = jsonObject.getString("risktitle");
                item.riskcheckperson = jsonObject.getString("riskcheckperson");
                item.riskaddday = jsonObject.getString("riskaddday").trim();
                if (jsonObject.has("checkUnitName")) {
                    item.checkunitname = jsonObject.getString("checkUnitName");
                }
                if (jsonObject.has("fileid")) {
                    item.fileid = jsonObject.getString("fileid");
                    // fileid is copied into both fileid and fileUrl; fileUrl is the one that
                    // drives the image list below.
                    item.fileUrl = jsonObject.getString("fileid");
                }
                if (jsonObject.has("fileid1")) {
                    item.fileUrl1 = jsonObject.getString("fileid1");
                }


                item.id = jsonObject.getString("id");
                if (jsonObject.has("lid"))
                    item.lid = jsonObject.getString("lid");
                item.reserved1 = jsonObject.getString("reserved1");
                item.riskaddresscode = jsonObject.getString("riskaddresscode");
                item.riskatunitid = jsonObject.getString("riskatunitid");
                item.riskcheckperson = jsonObject.getString("riskcheckperson");
                item.riskdetail = jsonObject.getString("riskdetail");
                item.riskfinishday = jsonObject.getString("riskfinishday");
                item.riskfinishdetail = jsonObject.getString("riskfinishdetail");
                item.riskfirstname = jsonObject.getString("riskfirstname");
                item.riskfirsttype = jsonObject.getString("riskfirsttype");
                item.riskgrade = jsonObject.getString("riskgrade");
                item.riskleadperson = jsonObject.getString("riskleadperson");
                item.riskmanageperson = jsonObject.getString("riskmanageperson");
                item.riskprocessday = jsonObject.getString("riskprocessday");
                item.riskprocessway = jsonObject.getString("riskprocessway");
                item.risksecondetype = jsonObject.getString("risksecondetype");
                item.riskstate = jsonObject.getString("riskstate");
                if (jsonObject.has("riskstatename"))
                    item.riskstatename = jsonObject.getString("riskstatename");
                item.risktitle = jsonObject.getString("risktitle");
                if (jsonObject.has("suozaidi"))
                    item.suozaidi = jsonObject.getString("suozaidi");
                if (jsonObject.has("typename"))
                    item.typename = jsonObject.getString("typename");

                if (jsonObject.has("riskaddunitid")) {
                    item.riskaddunitid = jsonObject.getString("riskaddunitid");
                }
                if (jsonObject.has("riskAddPersonId")) {
                    item.riskAddPersonId = jsonObject.getString("riskAddPersonId");
                }
                if (jsonObject.has("abolish")) {
                    item.abolish = jsonObject.getString("abolish");//废除状态，1为废除
                    // abolishType is read only when abolish is present, and then it is required:
                    // abolish without abolishType throws and ends in the catch.
                    item.abolishType = jsonObject.getString("abolishType");//废除类型
                }
                risk = item;


                // fileUrl is a comma-separated list of relative paths, each given the service
                // prefix; "a.jpg,b.jpg" adds prefix + "a.jpg" and prefix + "b.jpg". Entries are
                // appended to whatever the list already holds.
                if (!CommonUtils.isEmpty(risk.fileUrl)) {
                    String[] imgUrls = risk.fileUrl.split(",");
                    for (int i = 0; i < imgUrls.length; i++) {
                        picUrls.add("http://risk-service.example/aqyh/" + imgUrls[i]);
                    }
                }
                if (!CommonUtils.isEmpty(risk.fileUrl1)) {
                    String[] imgUrls = risk.fileUrl1.split(",");
                    for (int i = 0; i < imgUrls.length; i++) {
                        extraPicUrls.add("http://risk-service.example/aqyh/" + imgUrls[i]);
                    }
                }


                // 填充隐患详情内容
                showRiskInfo();


                contentLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Only a parse failure switches to the empty layout; a non-ok result does not.
            contentLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            Toast.makeText(context, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds every view and builds the dialog, adapters and grid click listeners; the deal and
     * abolish buttons get their behaviour later in showRiskInfo, once data exists.
     */
    private void initViews() {
        titleText = (TextView) findViewById(R.id.titleNameTV);
        titleBackImage = (ImageView) findViewById(R.id.titleBackIV);
        titleText.setText(getIntent().getStringExtra("titleName"));
        titleBackImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        titleRightButton = (Button) findViewById(R.id.titleRightBtn);
        // Labelled 销号 (close out) here; its text is the only thing this class sets on it.
        titleRightButton.setText("销号");

        contentLayout = (LinearLayout) findViewById(R.id.content_lay);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_lay);

        unitNameView = (TextView) findViewById(R.id.unitname);
        checkUnitNameView = (TextView) findViewById(R.id.checkunitname);
        typeNameView = (TextView) findViewById(R.id.typename);
        processWayView = (TextView) findViewById(R.id.riskprocessway);
        reservedView = (TextView) findViewById(R.id.reserved1);
        riskDetailView = (TextView) findViewById(R.id.riskdetail);
        checkPersonView = (TextView) findViewById(R.id.riskcheckperson);
        processDayView = (TextView) findViewById(R.id.riskprocessday);
        managePersonView = (TextView) findViewById(R.id.riskmanageperson);
        riskTitleView = (TextView) findViewById(R.id.risktitle);
        leadPersonView = (TextView) findViewById(R.id.riskleadperson);
        gradeView = (TextView) findViewById(R.id.riskgrade);
        addDayView = (TextView) findViewById(R.id.riskaddday);
        stateView = (TextView) findViewById(R.id.riskState);

        abolishTypeView = (TextView) findViewById(R.id.abolishType);
        finishDetailView = (TextView) findViewById(R.id.riskFinishDetail);
        finishDayView = (TextView) findViewById(R.id.riskfinishday);
        finishDayLayout = (LinearLayout) findViewById(R.id.riskfinishdayLL);//已销号隐患才展示销号时间
        finishDetailLayout = (LinearLayout) findViewById(R.id.riskFinishDetailLL);//已销号上传的销号说明才显示
        picLayout = (LinearLayout) findViewById(R.id.imgGridView1LL);//已销号上传的销号图片显示才显示

        //************************************隐患详情图片设置******************************************//
        progressDialog = new ProgressDialog(instance);
        picGridView = (MyGridView) findViewById(R.id.imgGridView);
        // Screen width is read from prefs under MOBILE_SIZE_W, falling back to 720 when absent.
        int screenW = SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720);
        // Four columns share the width left after 20dp of padding and five 2dp gaps; if dp2px
        // returned 40 and 4 on a 720-wide screen, imageW = (720 - 40 - 20) / 4 = 165.
        int imageW = (screenW - CommonUtils.dp2px(context, 20.0F) - CommonUtils.dp2px(context, 2.0F) * 5) / 4;
        picAdapter = new ImageUrlAdapter(context, picUrls, imageW);
        picGridView.setAdapter(picAdapter);

        // Tapping a thumbnail opens GalleryActivity at that position over the whole picUrls list,
        // with isDo false and type 1.
        picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, GalleryActivity.class);
                intent.putExtra("ID", position);
                intent.putExtra("isDo", false);
                intent.putExtra("type", 1);
                intent.putExtra("titleName", "图片");
                intent.putExtra("imgPaths", picUrls);
                startActivity(intent);
            }
        });


        extraPicGridView = (MyGridView) findViewById(R.id.imgGridView1);
        extraPicAdapter = new ImageUrlAdapter(context, extraPicUrls, imageW);
        extraPicGridView.setAdapter(extraPicAdapter);

        // Same as the grid above, but positions index into extraPicUrls, the finish-photo list.
        extraPicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, GalleryActivity.class);
                intent.putExtra("ID", position);
                intent.putExtra("isDo", false);
                intent.putExtra("type", 1);
                intent.putExtra("titleName", "图片");
                intent.putExtra("imgPaths", extraPicUrls);
                startActivity(intent);
            }
        });

        dealButton = (Button) findViewById(R.id.deal_Btn);
    }

    /**
     * 废除隐患
     */
    private void requestAbolish() {
        // Uses risk.id from the parsed detail rather than riskId. It is reached only through the
        // abolish button's listener, which showRiskInfo attaches after risk is set.
        progressDialog.setMessage("正在废除，请稍后.....");
        progressDialog.show();
        ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
        param.add(new BasicNameValuePair("userid", UserPrefs.getUser(instance).userid));
        // Sent under the key "riskId", exactly as written.
        param.add(new BasicNameValuePair("riskId", risk.id));
        // The 0 matches case 0 in initHandler, so the reply goes to handleAbolishResult.
        RequestThread requestThread = new RequestThread(this, handler, 0, "https://risk-service.example/aqyh/android/risk/abolish", param);
        requestThread.start();
    }

    /**
     * Fills the views from risk and configures both action buttons; called only from
     * handleDetailResult after risk is assigned.
     */
    private void showRiskInfo() {
        // 设置隐患整改按钮
        if (!"1".equals(risk.abolish) && !"9".equals(risk.riskstate) && risk.riskaddunitid.equals(UserPrefs.getUser(context).schoolid)) {//隐患还没删除
            // Shown only when abolish is not "1", riskstate is not "9", and riskaddunitid equals
            // the user's schoolid. This code only ever makes it visible, never hides it.
            dealButton.setVisibility(View.VISIBLE);
        }
        // 处理隐患
        dealButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, RiskRemoveActivity.class);
                intent.putExtra("titleName", "隐患整改");
                intent.putExtra("Hidden", risk);
                startActivity(intent);
            }
        });
        // 隐患标注废除
        abolishButton = (Button) findViewById(R.id.titleRightBtn1);
        // Offered only when the hazard is not abolished and riskAddPersonId equals the current
        // user id; a closed state "9" does not block it.
        if (!"1".equals(risk.abolish) && risk.riskAddPersonId.equals(UserPrefs.getUser(instance).userid)) {

            abolishButton.setText("废除");
            abolishButton.setVisibility(View.VISIBLE);
            abolishButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // hasUKey "1" leads to a confirm dialog whose OK calls requestAbolish. Any
                    // other value shows a dialog whose OK calls Navigator.openUKeyPurchase. In
                    // both dialogs Cancel has a null listener and only dismisses.
                    if (UserPrefs.getUser(instance).hasUKey.equals("1")) {
                        new AlertDialog.Builder(instance)
                                .setMessage("\n您确认将该隐患废除吗？废除后该隐患将标记为无效隐患\n")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        requestAbolish();
                                    }
                                }).setNegativeButton("取消", null).show();
                    } else {
                        new AlertDialog.Builder(instance)
                                .setMessage("\nU盾授权用户可废除隐患！\n").setPositiveButton("去购买U盾", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Navigator.openUKeyPurchase(instance);
                            }
                        }).setNegativeButton("取消", null)
                                .show();
                    }

                }
            });
        }


        unitNameView.setText(risk.unitname);
        checkUnitNameView.setText(risk.checkunitname);// 检查单位
        // Joins the first-level type name and typename with "--", e.g. "Fire" and "Exits" give
        // "Fire--Exits".
        typeNameView.setText(risk.riskfirstname + "--" + risk.typename);
        processWayView.setText(risk.riskprocessway);
        reservedView.setText(risk.reserved1);
        riskDetailView.setText(risk.riskdetail);
        checkPersonView.setText(risk.riskcheckperson);
        processDayView.setText(risk.riskprocessday);
        managePersonView.setText(risk.riskmanageperson);
        riskTitleView.setText(risk.risktitle);
        leadPersonView.setText(risk.riskleadperson);
        gradeView.setText(risk.riskgrade);
        addDayView.setText(risk.riskaddday);

        // The URL lists were filled before this call, so notifying redraws both grids with the new
        // entries.
        picAdapter.notifyDataSetChanged();// 图片更新
        extraPicAdapter.notifyDataSetChanged();


        // riskstate "9" counts as closed and reveals the finish date, finish detail and finish
        // photos; any other value hides all three.
        if ("9".equals(risk.riskstate)) {// 已销号
            stateView.setText("已销号");
            finishDayLayout.setVisibility(View.VISIBLE);
            finishDetailLayout.setVisibility(View.VISIBLE);
            picLayout.setVisibility(View.VISIBLE);
        } else {
            stateView.setText("未销号");
            finishDayLayout.setVisibility(View.GONE);
            finishDetailLayout.setVisibility(View.GONE);
            picLayout.setVisibility(View.GONE);
        }

        //废除的
        if ("1".equals(risk.abolish)) {
            // Only abolish "1" shows 已废除 (abolished); any other value, including an absent one,
            // shows 正常 (normal).
            abolishTypeView.setText("已废除");
        } else {
            abolishTypeView.setText("正常");
        }

        // Set whatever the state, but only seen when the layouts above were made visible for state
        // "9".
        finishDetailView.setText(risk.riskfinishdetail);
        finishDayView.setText(risk.riskfinishday);


    }

}
