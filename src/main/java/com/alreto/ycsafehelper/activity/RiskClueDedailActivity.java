/*
 * Shows the detail of one risk record and its processing history, fetched from the server.
 * onCreate builds the message handler, looks up the views and then posts the user id and record id
 * from the launching intent. The handler's response for code 0 is parsed into a RiskChangeState,
 * whose image fields become absolute URL lists that the two image grids already share. The handler
 * then reveals the detail layout and fills it, showing or hiding each processing step by whether
 * the response contained it. A code 5 response, or result 1 for request 1, refreshes the list
 * screen and the work fragment and closes this screen.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.ImageUrlGridAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.RiskChangeState;
import com.alreto.ycsafehelper.domain.XcBean;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.fragment.WorkFragment;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.widget.MyGridView;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each view field is assigned once in initViews, and the data fields are filled by the handler's
 * code-0 branch, so both must run before bindDetail.
 */
public class RiskClueDedailActivity extends BaseActivity {

    TextView titleNameTV;
    ImageView titleBackIV;
    Button submitButton;
    Button upButton;
    Button closeButton;

    LinearLayout dealButtonLayout;

    /**
     * Stays null until a response with result "ok" has been parsed; bindDetail dereferences it
     * without a check, so it may only run after that assignment.
     */
    RiskChangeState riskState;

    // 隐患信息
    TextView checkPersonTV;
    TextView riskTitleTV;
    TextView companyNameTV;
    TextView riskAddDayTV;
    TextView rectifyTimeTV;
    TextView riskDetailTV;
    MyGridView imageGridView;
    MyGridView rectifyImageGridView;
    ImageUrlGridAdapter imageAdapter;
    ImageUrlGridAdapter rectifyImageAdapter;

    // 整改信息
    TextView rectifyPeopleTV;
    TextView rectifyRemarkTV;

    /**
     * Container views for the processing steps; bindDetail toggles them between VISIBLE and GONE
     * depending on which step objects the server sent.
     */
    private View rectifyStepLayout;
    private TextView reportTimeTV;
    private TextView reportNameTV;
    private TextView reportRemarkTV;
    private View reportStepLayout;
    private TextView qrrNameTV;
    private TextView qrrTimeTV;
    private View qrrStepLayout;
    private View assignStepLayout;
    private TextView assignTimeTV;
    private TextView assignNameTV;
    private TextView assignRemarkTV;
    private View processStepLayout;
    private TextView processTimeTV;
    private TextView processNameTV;

    /**
     * The same list objects are handed to the grid adapters in initViews and to GalleryActivity on
     * a click, so entries added here become visible after notifyDataSetChanged without rebuilding
     * the adapters.
     */
    ArrayList<String> imagePaths = new ArrayList<String>();
    ArrayList<String> rectifyImagePaths = new ArrayList<String>();

    // 当前状态信息
    TextView currentStateTV;
    private View currentStepLayout;
    private TextView currentDealNameTV;
    /**
     * Taken from the XcBean passed under the intent extra "Hidden" and sent to the server as the
     * riskid parameter.
     */
    private long riskId;
    /**
     * Kept GONE by initViews so that no empty form shows while the request is in flight; made
     * visible only after a successful parse.
     */
    private LinearLayout clueLayout;
    /**
     * Set to the running screen in onCreate so other classes can reach it through the class.
     */
    public static RiskClueDedailActivity instance = null;

    /**
     * Requires progressDialog, handler and context to exist already, which is why onCreate calls
     * it last. The intent must carry an XcBean under "Hidden", or the getId call fails on null.
     */
    private void loadDetail() {
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();
        riskId = ((XcBean) getIntent().getSerializableExtra("Hidden")).getId();
        ArrayList params = new ArrayList();
        // userid comes from the stored user, and riskId is turned into a string by concatenation,
        // e.g. 42 becomes "42".
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        params.add(new BasicNameValuePair("riskid", riskId + ""));
        // Request code 0 routes the reply to the first branch of the handler; the dialog shown
        // above is dismissed there.
        PostThread thread = new PostThread(context, handler, 0,
                "http://server.example/aqyh/android/yhcj/patrolInfo", params);
        thread.start();
    }

    private void initHandler() {
        // The handler runs on the main thread, so the view updates below can be made directly from
        // it.
        handler = new ToastHandler(context) {

            @Override
            public void handleMessage(Message msg) {
                // The superclass handling runs first, and the dialog is then dismissed for every
                // message code, including unknown ones, so the spinner never stays up after a
                // reply.
                super.handleMessage(msg);
                progressDialog.dismiss();
                switch (msg.what) {

                    // A missing "result" or "msg" key, or text that is not JSON, throws
                    // JSONException, which is only printed. The layout then stays hidden and no
                    // toast is shown.
                    case 0:
                        String response = (String) msg.obj;
                        JSONObject jsonRespon;
                        try {
                            jsonRespon = new JSONObject(response);
                            String result = jsonRespon.getString("result");
                            String message = jsonRespon.getString("msg");
                            if ("ok".equals(result)) {
                                // On "ok" the record itself is the "datalist" object; any other
                                // result shows the server's msg text instead.
                                JSONObject object = jsonRespon.getJSONObject("datalist");

                                RiskChangeState state = new RiskChangeState();
                                // Top-level keys are optional and are checked with has(), so an
                                // absent key leaves that property at its default.
                                if (object.has("lid")) state.setLid(object.getLong("lid"));
                                if (object.has("risktitle")) state.setRisktitle(object.getString("risktitle"));
                                if (object.has("riskAddDay")) state.setRiskAddDay(object.getString("riskAddDay"));
                                if (object.has("smallimage")) state.setSmallimage(object.getString("smallimage"));
                                // The full image list falls back to the smallimage value when
                                // "image" is absent, so the grid still has something to show.
                                if (object.has("image")) state.setImage(object.getString("image"));
                                else if(object.has("smallimage")) state.setImage(object.getString("smallimage"));
                                if (object.has("next")) state.setNext(object.getString("next"));
                                if (object.has("status_cn")) state.setStatus_cn(object.getString("status_cn"));
                                if (object.has("qymc")) state.setQymc(object.getString("qymc"));
                                if (object.has("userid")) state.setUserid(object.getString("userid"));
                                if (object.has("riskdetail")) state.setRiskdetail(object.getString("riskdetail"));

                                // Each step object is optional as a whole, but once present all of
                                // its inner keys are required. One missing inner key throws and
                                // abandons the whole parse, even though earlier fields are already
                                // set.
                                if (object.has("qrr")) {
                                    JSONObject item = object.getJSONObject("qrr");
                                    RiskChangeState.QrrBean qrrBean = new RiskChangeState.QrrBean();
                                    qrrBean.setQrrid(item.getString("qrrid"));
                                    qrrBean.setQrrname(item.getString("qrrname"));
                                    qrrBean.setQrrtime(item.getString("qrrtime"));
                                    state.setQrr(qrrBean);
                                }
                                if (object.has("process")) {
                                    JSONObject item = object.getJSONObject("process");
                                    RiskChangeState.ProcessBean bean = new RiskChangeState.ProcessBean();
                                    bean.setProcessid(item.getString("processid"));
                                    bean.setProcessname(item.getString("processname"));
                                    bean.setProcesstime(item.getString("processtime"));
                                    state.setProcess(bean);
                                }
                                if (object.has("create")) {
                                    JSONObject item = object.getJSONObject("create");
                                    RiskChangeState.CreateBean bean = new RiskChangeState.CreateBean();
                                    bean.setCreateid(item.getString("createid"));
                                    bean.setCreatename(item.getString("createname"));
                                    bean.setCreatetime(item.getString("createtime"));
                                    state.setCreate(bean);
                                }
                                if (object.has("assign")) {
                                    JSONObject item = object.getJSONObject("assign");
                                    RiskChangeState.AssignBean bean = new RiskChangeState.AssignBean();
                                    bean.setAssignid(item.getString("assignid"));
                                    bean.setAssignname(item.getString("assignname"));
                                    bean.setAssigntime(item.getString("assigntime"));
                                    bean.setAssignRemark(item.getString("assignRemark"));
                                    state.setAssign(bean);
                                }
                                if (object.has("report")) {
                                    JSONObject item = object.getJSONObject("report");
                                    RiskChangeState.ReportBean bean = new RiskChangeState.ReportBean();
                                    bean.setReportid(item.getString("reportid"));
                                    bean.setReportname(item.getString("reportname"));
                                    bean.setReporttime(item.getString("reporttime"));
                                    bean.setReportRemark(item.getString("reportRemark"));
                                    state.setReport(bean);
                                }
                                // rectifyImg holds the comma-separated image names of the
                                // rectification step and is expanded into rectifyImagePaths below.
                                if (object.has("rectify")) {
                                    JSONObject item = object.getJSONObject("rectify");
                                    RiskChangeState.RectifyBean bean = new RiskChangeState.RectifyBean();
                                    bean.setRectifyuserid(item.getString("rectifyuserid"));
                                    bean.setRectifypeople(item.getString("rectifypeople"));
                                    bean.setRectifytime(item.getString("rectifytime"));
                                    bean.setRectifyImg(item.getString("rectifyImg"));
                                    bean.setRectifyRemark(item.getString("rectifyRemark"));
                                    state.setRectify(bean);
                                }
                                // Assigned only after every nested object parsed, so bindDetail
                                // never sees a half-built state from this path.
                                riskState = state;
                                if (!CommonUtils.isEmpty(riskState.getImage())) {
                                    String[] imgUrls = riskState.getImage().split(",");
                                    for (int i = 0; i < imgUrls.length; i++) {
                                        imagePaths.add("http://server.example/aqyh/" + imgUrls[i]);
                                    }
                                }
                                // Guarded by the null check because the rectify step is optional;
                                // without it getRectifyImg would be called on null.
                                if (riskState.getRectify() != null && !CommonUtils.isEmpty(riskState.getRectify().getRectifyImg())) {
                                    String[] imgUrls = riskState.getRectify().getRectifyImg().split(",");
                                    for (int i = 0; i < imgUrls.length; i++) {
                                        rectifyImagePaths.add("http://server.example/aqyh/" + imgUrls[i]);
                                    }
                                }
                                // The layout is revealed before binding so the grids measure
                                // inside a visible parent when their adapters are notified.
                                clueLayout.setVisibility(View.VISIBLE);
                                bindDetail();
                                // Runs after binding, so anything placed in the hook can rely on
                                // every view already holding the loaded data.
                                onDetailLoaded();
                            } else {
                                Toast
                                        .makeText(context, message,
                                                Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    // Reuses the variables declared in case 0, which stay in scope across the
                    // switch. On "ok" it refreshes the list screen if one exists, closes this
                    // screen and reloads the work fragment's first page only while that fragment
                    // is attached.
                    case 5:
                        response = (String) msg.obj;
                        try {
                            jsonRespon = new JSONObject(response);
                            String result = jsonRespon.getString("result");
                            String message = jsonRespon.getString("msg");
                            if ("ok".equals(result)) {
                                if (RiskCluesListActivity.instance != null) {
                                    RiskCluesListActivity.instance.onRefresh();
                                }
                                finish();
                                if (WorkFragment.instance != null && WorkFragment.instance.isAdded()) {
                                    WorkFragment.instance.loadFirstPage();
                                }
                            }
                            // The toast is shown for both success and failure, using the server's
                            // msg text, and still appears after finish because it uses the
                            // application-level toast queue.
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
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
     * Empty hook called at the end of a successful load.
     */
    private void onDetailLoaded() {
    }

    /**
     * Creates the progress dialog used by loadDetail. Because it cannot be cancelled by back or an
     * outside touch, only the handler's dismiss removes it.
     */
    private void initViews() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        titleNameTV = (TextView) findViewById(R.id.titleNameTV);
        titleBackIV = (ImageView) findViewById(R.id.titleBackIV);
        // The title text is passed in by the caller under "titleName"; if it is absent, setText
        // receives null and the title is empty.
        titleNameTV.setText(getIntent().getStringExtra("titleName"));
        titleBackIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        clueLayout = (LinearLayout) findViewById(R.id.risk_clue_lay);
        clueLayout.setVisibility(View.GONE);

        submitButton = (Button) findViewById(R.id.submitBtn);

        upButton = (Button) findViewById(R.id.upBtn);

        closeButton = (Button) findViewById(R.id.closeBtn);

        dealButtonLayout = (LinearLayout) findViewById(R.id.deal_btn_lay);

        currentStepLayout = findViewById(R.id.step_currentlay);
        currentStateTV = (TextView) findViewById(R.id.currentState);
        currentDealNameTV = (TextView) findViewById(R.id.currentDealName);

        rectifyStepLayout = findViewById(R.id.step_rectify);
        rectifyTimeTV = (TextView) findViewById(R.id.rectifyTime);
        rectifyPeopleTV = (TextView) findViewById(R.id.rectifyPeople);
        rectifyRemarkTV = (TextView) findViewById(R.id.rectifyRemark);
        rectifyImageGridView = (MyGridView) findViewById(R.id.imgGridView_R);

        reportStepLayout = findViewById(R.id.step_report);
        reportTimeTV = (TextView) findViewById(R.id.report_time);
        reportNameTV = (TextView) findViewById(R.id.report_name);
        reportRemarkTV = (TextView) findViewById(R.id.reportRemark);

        qrrStepLayout = findViewById(R.id.step_qrr);
        qrrNameTV = (TextView) findViewById(R.id.qrrName);
        qrrTimeTV = (TextView) findViewById(R.id.qrTime);

        assignStepLayout = findViewById(R.id.step_assign);
        assignTimeTV = (TextView) findViewById(R.id.assignTime);
        assignNameTV = (TextView) findViewById(R.id.assignName);
        assignRemarkTV = (TextView) findViewById(R.id.assignRemark);

        processStepLayout = findViewById(R.id.step_process);
        processTimeTV = (TextView) findViewById(R.id.processTime);
        processNameTV = (TextView) findViewById(R.id.processName);

        checkPersonTV = (TextView) findViewById(R.id.riskcheckperson);
        riskAddDayTV = (TextView) findViewById(R.id.riskaddday);
        riskTitleTV = (TextView) findViewById(R.id.risktitle);

        companyNameTV = (TextView) findViewById(R.id.qyET);

        imageGridView = (MyGridView) findViewById(R.id.imgGridView);

        riskDetailTV = (TextView) findViewById(R.id.riskdetail);

        int itemW = (SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720) * 7 / 8 - CommonUtils.dp2px(context, 20) - 4 * CommonUtils.dp2px(context, 2)) / 3;

        // Both adapters start with the empty lists above; the handler fills them later and
        // bindDetail notifies the adapters.
        imageAdapter = new ImageUrlGridAdapter(context, imagePaths);
        imageGridView.setAdapter(imageAdapter);
        // Opens the gallery at the tapped position with the full list, so swiping there can reach
        // every image, not just the tapped one.
        imageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(context,
                        GalleryActivity.class);
                intent.putExtra("ID", position);
                intent.putExtra("isDo", false);
                intent.putExtra("type", 1);
                intent.putExtra("titleName", "图片");
                intent.putExtra("imgPaths", imagePaths);
                startActivity(intent);
            }
        });
        rectifyImageAdapter = new ImageUrlGridAdapter(context, rectifyImagePaths);
        rectifyImageGridView.setAdapter(rectifyImageAdapter);
        // Same gallery launch as the main grid, but it passes the rectification image list, so the
        // positions index into that list.
        rectifyImageGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(context,
                        GalleryActivity.class);
                intent.putExtra("ID", position);
                intent.putExtra("isDo", false);
                intent.putExtra("type", 1);
                intent.putExtra("titleName", "图片");
                intent.putExtra("imgPaths", rectifyImagePaths);
                startActivity(intent);
            }
        });

    }

    /**
     * Copies the parsed state into the views. It must run on the main thread and only after
     * riskState is set, as the handler does.
     */
    private void bindDetail() {
        // The add-day value and every step time go through CommonUtils.friendlyTime before
        // display.
        riskAddDayTV.setText(CommonUtils.friendlyTime(riskState.getRiskAddDay()));
        // Without a create step the check-person field keeps whatever text the layout gave it.
        if (riskState.getCreate() != null) checkPersonTV.setText(riskState.getCreate().getCreatename());

        riskTitleTV.setText(riskState.getRisktitle());
        companyNameTV.setText((riskState.getQymc()));

        riskDetailTV.setText(riskState.getRiskdetail());

        // Notified unconditionally because the primary image list is usually filled; an empty list
        // simply leaves the grid empty.
        imageAdapter.notifyDataSetChanged();

        // Every step follows the same rule: a non-null bean shows its layout and fills it, and
        // null hides it, so no stale step from the layout stays visible.
        if (riskState.getAssign() != null) {
            assignStepLayout.setVisibility(View.VISIBLE);
            assignTimeTV.setText(CommonUtils.friendlyTime(riskState.getAssign().getAssigntime()));
            assignNameTV.setText(riskState.getAssign().getAssignname());
            // The assign remark gets a fixed "备注：" prefix, whereas the report remark below is
            // shown without one.
            assignRemarkTV.setText("备注：" + riskState.getAssign().getAssignRemark());
        } else {
            assignStepLayout.setVisibility(View.GONE);
        }


        if (riskState.getQrr() != null) {
            qrrStepLayout.setVisibility(View.VISIBLE);
            qrrTimeTV.setText(CommonUtils.friendlyTime(riskState.getQrr().getQrrtime()));
            qrrNameTV.setText(riskState.getQrr().getQrrname());
        } else {
            qrrStepLayout.setVisibility(View.GONE);
        }

        if (riskState.getProcess() != null) {
            processStepLayout.setVisibility(View.VISIBLE);
            processTimeTV.setText(CommonUtils.friendlyTime(riskState.getProcess().getProcesstime()));
            processNameTV.setText(riskState.getProcess().getProcessname());
        } else {
            processStepLayout.setVisibility(View.GONE);
        }

        if (riskState.getReport() != null) {
            reportStepLayout.setVisibility(View.VISIBLE);
            reportTimeTV.setText(CommonUtils.friendlyTime(riskState.getReport().getReporttime()));
            reportNameTV.setText(riskState.getReport().getReportname());
            reportRemarkTV.setText(riskState.getReport().getReportRemark());
        } else {
            reportStepLayout.setVisibility(View.GONE);
        }

        // The rectify step also carries images; its grid is refreshed only when at least one URL
        // was built from rectifyImg.
        if (riskState.getRectify() != null) {
            rectifyStepLayout.setVisibility(View.VISIBLE);
            rectifyTimeTV.setText(CommonUtils.friendlyTime(riskState.getRectify().getRectifytime()));
            rectifyPeopleTV.setText(riskState.getRectify().getRectifypeople());
            rectifyRemarkTV.setText("处理情况：" + riskState.getRectify().getRectifyRemark());
            if (rectifyImagePaths.size() > 0) {
                rectifyImageAdapter.notifyDataSetChanged();
            }
        } else {
            rectifyStepLayout.setVisibility(View.GONE);
        }

        // The status text is always set, but the handler line below is only shown when "next" is
        // non-empty; TextUtils.isEmpty treats null and "" alike.
        currentStateTV.setText(riskState.getStatus_cn());
        if (!TextUtils.isEmpty(riskState.getNext())) {
            currentDealNameTV.setText("处理人: "+riskState.getNext());
            currentStepLayout.setVisibility(View.VISIBLE);
        } else {
            currentStepLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Request code 1 with result code 1 takes the same path as a successful code-5 reply: refresh
     * the list, close this screen and reload the work fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == 1) {
            if (RiskCluesListActivity.instance != null) {
                RiskCluesListActivity.instance.onRefresh();
            }
            finish();
            if (WorkFragment.instance != null && WorkFragment.instance.isAdded()) {
                WorkFragment.instance.loadFirstPage();
            }
        }
    }

    /**
     * The order matters: the handler must exist before loadDetail passes it to PostThread, and
     * initViews must create the dialog and adapters before loadDetail shows the dialog and a reply
     * fills the lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_risk_clue_change_state);
        initHandler();
        instance = this;
        initViews();
        loadDetail();
    }


}
