/*
 * Shows a paged ranking list for the stored user's school, fetched from the getSort endpoint into
 * rankingItems and drawn by RankingAdapter in a pull-to-refresh XListView. Refresh restarts at
 * page 1 with an emptied list, while load-more asks for the next page and the handler appends its
 * rows. The handler also ends every refresh or load state, and decides from the size of each page
 * whether load-more stays available.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.RankingAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Ranking;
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

/**
 * 排名列表
 */
public class RankingListActivity extends BaseActivity implements XListView.XListViewListener {

    /**
     * Static handle to the live instance, set in onCreate.
     */
    public static RankingListActivity instance = null;
    TextView titleText;
    ImageView backIcon;
    XListView listView;
    RankingAdapter adapter;
    LinearLayout progressLayout;

    /**
     * Shared with the adapter, so rows added or cleared here show after notifyDataSetChanged.
     */
    List<Ranking> rankingItems = new ArrayList<Ranking>();
    /**
     * Page number sent as a string, starting at 1.
     */
    int pageNumber = 1;


    /**
     * Sent with code 0, the only code the handler parses.
     */
    private void loadRanking(String page) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        params.add(new BasicNameValuePair("page", page));
        new PostThread(context, handler, 0,
                "http://service.example/aqyh/android/login/getSort", params).start();
    }

    private void initViews() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user cannot dismiss the spinner; only a reply reaching the handler closes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        titleText = (TextView) findViewById(R.id.titleNameTV);
        backIcon = (ImageView) findViewById(R.id.titleBackIV);
        titleText.setText(getIntent().getStringExtra("titleName"));

        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        listView = (XListView) findViewById(R.id.xListView);
        adapter = new RankingAdapter(context, rankingItems);
        listView.setAdapter(adapter);
        // Load-more stays off until a reply returns a full page.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);//有刷新加载更多
        // The empty view is added to the list's parent and registered, so it shows while
        // rankingItems is empty. Its progress bar marks the first load.
        View emptyView = LayoutInflater.from(context).inflate(R.layout.empty_view, null);
        progressLayout = (LinearLayout) emptyView.findViewById(R.id.progressBarLL);//空数据时的加载进度
        ((ViewGroup) listView.getParent())//设置判断为空时的解空界面
                .addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setEmptyView(emptyView);

    }

    /**
     * 停止刷新、加载更多
     */
    private void finishRefresh() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
    }

    @Override
    public void onRefresh() {
        // Clears the old rows before the request, so the list shows its empty view until page 1
        // arrives.
        pageNumber = 1;
        rankingItems.clear();
        adapter.notifyDataSetChanged();
        loadRanking(String.valueOf(pageNumber));
    }

    @Override
    public void onLoadMore() {
        // The page advances before the request, and rows from it are appended after the earlier
        // pages.
        pageNumber++;
        loadRanking(String.valueOf(pageNumber));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xlistview_layout1);
        instance = this;
        // Created before initViews and the first load, since loadRanking passes this handler to
        // its thread.
        handler = new ToastHandler(context) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Every reply, good or bad, ends the spinner, the empty-view progress and any
                // refresh or load-more animation.
                RankingListActivity.this.progressDialog.dismiss();
                progressLayout.setVisibility(View.GONE);
                finishRefresh();// 停止刷新、加载更多
                String response;
                JSONObject json;
                switch (msg.what) {
                    case 0://加载排名
                        response = (String) msg.obj;
                        try {
                            json = new JSONObject(response);
                            String result = json.getString("result");
                            // msg is read even on success, so a reply without it goes to the catch
                            // and adds no rows.
                            String message = json.getString("msg");
                            if ("ok".equals(result)) {
                                JSONArray rankingArray = json.getJSONArray("dataList");
                                for (int i = 0; i < rankingArray.length(); i++) {
                                    JSONObject rankingJson = rankingArray.getJSONObject(i);
                                    Ranking rankingItem = new Ranking();
                                    rankingItem.id = rankingJson.getInt("id");
                                    rankingItem.ud = rankingJson.getString("ud");
                                    rankingItem.riskCount = rankingJson.getString("riskCount");
                                    rankingItem.sort = rankingJson.getString("sort");
                                    rankingItem.unitName = rankingJson.getString("unitName");
                                    rankingItems.add(rankingItem);
                                }
                                // A page of fewer than 10 rows is treated as the last. For
                                // example, 7 rows turns load-more off, while 10 rows keeps it on
                                // and the next pull asks for the following page.
                                if (rankingArray.length() < 10) {
                                    listView.setPullLoadEnable(false);
                                } else {
                                    listView.setPullLoadEnable(true);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(RankingListActivity.this.context, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed reply only prints the trace; no toast is shown.
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        initViews();
        // The first load shows both the spinner and the empty-view progress; the handler hides
        // both.
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();
        progressLayout.setVisibility(View.VISIBLE);
        loadRanking(String.valueOf(pageNumber));
    }
}
