/*
 * Shows a pull-to-refresh list of rectification notices received by the user's school, fetched ten
 * at a time from the riskNotice receiveList endpoint. onCreate builds the response handler, then
 * the views, then requests page 1. onRefresh and onLoadMore reset or advance the shared page
 * counter and request again. Every reply goes through the same handler, which appends parsed
 * notices to the list the adapter renders. Tapping a row opens RectifyNoticeDedailActivity with
 * that notice and clears its unread marker locally.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.RectifyNoticeAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.MsgNoticeDaoProvider;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.RectifyNotice;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RectifyNoticeActivity extends BaseActivity implements XListView.XListViewListener{
    /**
     * Set in onCreate; loadNotices reads the user from UserPrefs through it, so it must be
     * assigned before the first request.
     */
    public static RectifyNoticeActivity instance = null;

    TextView titleTV;
    ImageView backIV;

    XListView listView;
    RectifyNoticeAdapter adapter;

    View noDataLayout;

    /**
     * Backing list shared with the adapter by reference; replies append to it, so it only shrinks
     * when onRefresh clears it.
     */
    List<RectifyNotice> notices = new ArrayList<>();

    /**
     * One-based number of the last requested page; onRefresh resets it to 1 and onLoadMore
     * increments it before requesting, so pages 1, 2 and 3 fetch rows 1-10, 11-20 and 21-30.
     */
    int page = 1;

    String emptyText = "";

    /**
     * Posts the paging query on a PostThread with request code 0, which the handler built in
     * onCreate matches; the rows arrive later as a message, not as a return value. The sort, date
     * and unit-name filters are sent blank.
     */
    private void loadNotices(String pageIndex){
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("unitId", UserPrefs.getUser(RectifyNoticeActivity.this.context).schoolid));
        params.add(new BasicNameValuePair("sord", ""));
        params.add(new BasicNameValuePair("sidx", ""));
        params.add(new BasicNameValuePair("beginDate", ""));
        params.add(new BasicNameValuePair("endDate", ""));
        params.add(new BasicNameValuePair("unitName", ""));
        params.add(new BasicNameValuePair("page", pageIndex));
        // Must match the 10 that the handler compares against to decide whether more pages exist.
        params.add(new BasicNameValuePair("pageSize", "10"));
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(RectifyNoticeActivity.this.instance).userid));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(RectifyNoticeActivity.this.instance).schoolid));

        String url = "http://server.example/aqyh/android/riskNotice/receiveList";

        new PostThread(context, handler, 0, url, params).start();
    }


    /**
     * Switches between the list and the placeholder so that exactly one of them is visible.
     */
    private void showList(boolean show) {
        if (show) {
            listView.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.GONE);

        } else {
            listView.setVisibility(View.GONE);
            noDataLayout.setVisibility(View.VISIBLE);

        }

    }

    private void initViews() {
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        titleTV = (TextView) findViewById(R.id.titleNameTV);
        backIV = (ImageView) findViewById(R.id.titleBackIV);

        titleTV.setText(this.getIntent().getStringExtra("titleName"));
        backIV.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RectifyNoticeActivity.this.finish();
                    }
                }
        );

        listView = (XListView) findViewById(R.id.xListView);
        adapter = new RectifyNoticeAdapter(context, notices);
        adapter.setOnItemClickListener(new RectifyNoticeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(RectifyNotice notice, int position, ImageView statusImg) {
                Intent intent = new Intent();
                intent.setClass(context, RectifyNoticeDedailActivity.class);
                intent.putExtra("titleName", "整改通知详情");
                intent.putExtra("RectifyNotice", notice);
                startActivity(intent);

                // Marks the notice read in memory and hides its unread icon at once, without
                // waiting for the server; later redraws agree because the adapter renders this
                // same object.
                notice.status = "1";
                statusImg.setVisibility(View.INVISIBLE);
            }
        });
        listView.setAdapter(adapter);

        // Pull-up loading stays off until a reply brings a full page of 10.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        noDataLayout = this.findViewById(R.id.no_datalay);

    }

    /**
     * Called for every reply, since the handler cannot tell whether a pull-down or a pull-up
     * started the request; both indicators are stopped so neither keeps spinning.
     */
    private void finishLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
    }

    @Override
    public void onRefresh() {
        // Clearing before requesting is required because the handler appends; without it a refresh
        // would show page 1 twice.
        page = 1;
        notices.clear();
        adapter.notifyDataSetChanged();

        loadNotices(String.valueOf(page));

    }

    @Override
    public void onLoadMore() {
        page++;

        loadNotices(String.valueOf(page));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xlistview_layout1);
        instance = this;

        // Created before initViews and loadNotices because PostThread is given this handler and
        // posts its reply to it.
        handler = new ToastHandler(context) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // The dialog and list indicators are stopped for every message, whatever its code,
                // before the reply is parsed.
                progressDialog.dismiss();
                finishLoading();
                switch (msg.what) {
                    case 0:
                        String result = (String) msg.obj;
                        String status = "";
                        String message = "";
                        try {
                            JSONObject jsonObj = new JSONObject(result);
                            status = jsonObj.getString("result");
                            message = jsonObj.getString("msg");
                            if ("ok".equals(status)) {
                                // A missing noticeList or a missing field in any item throws
                                // JSONException, which reaches the catch and shows the
                                // placeholder.
                                JSONArray jsonArr = jsonObj.getJSONArray("noticeList");
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    JSONObject jsonObjItem = jsonArr.getJSONObject(i);
                                    RectifyNotice notice = new RectifyNotice();

                                    notice.filesyncsts = jsonObjItem.getString("FILESYNCSTS");
                                    notice.date = jsonObjItem.getString("DATE");
                                    notice.sendunitname = jsonObjItem.getString("SENDUNITNAME");
                                    notice.fileid = jsonObjItem.getString("FILEID");
                                    notice.fileoldname = jsonObjItem.getString("FILEOLDNAME");
                                    notice.id = jsonObjItem.getInt("ID");
                                    notice.isreplay = jsonObjItem.getString("ISREPLAY");
                                    notice.level = jsonObjItem.getString("LEVEL");
                                    notice.note = jsonObjItem.getString("NOTE");
                                    notice.recunitname = jsonObjItem.getString("RECUNITNAME");
                                    notice.status = jsonObjItem.getString("STATUS");
                                    notice.title = jsonObjItem.getString("TITLE");

                                    notices.add(notice);
                                }

                                // A short page means no more rows: 7 items disables pull-up
                                // loading, while exactly 10 enables it, even if the next page then
                                // comes back empty.
                                if (jsonArr.length() < 10) {
                                    listView.setPullLoadEnable(false);
                                } else {
                                    listView.setPullLoadEnable(true);
                                }

                                // Tests the whole accumulated list, not this page, so an empty
                                // later page still leaves earlier rows visible.
                                if (notices.size() > 0) {
                                    showList(true);

                                } else {
                                    showList(false);
                                }

                                adapter.notifyDataSetChanged();

                            } else {
                                showList(false);
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showList(false);
                            break;

                        }
                        break;
                }

            }
        };

        initViews();

        progressDialog.setMessage(getString(R.string.loadingMessage));
        // The dialog is shown only for the first load; refreshes rely on the list's own indicator.
        progressDialog.show();

        loadNotices(String.valueOf(page));
        MsgNoticeDaoProvider.getDao(this).cancelMsgNotice("msg_rectify_id");

    }
}
