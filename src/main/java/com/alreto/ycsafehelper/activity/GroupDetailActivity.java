/*
 * Shows one group's detail screen: a header with the group number and three shortcut buttons,
 * above a pull-to-refresh list of risk posts loaded ten at a time from the server. onCreate sets
 * up the shared risks list, reads the Group from the intent, builds the views and requests page 1.
 * Each request runs on a PostThread that reports back through the one handler, whose message code
 * picks the branch: 0 appends a page of posts, 5 applies a praise toggle. RiskAdapter draws each
 * post from the same risks list the handler fills, and its praise button calls back into praise(),
 * so the adapter and the activity share that list and the praiseView field.
 */
package com.alreto.ycsafehelper.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.easemob.chatuidemo.ui.UserProfileActivity;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.ImageUrlAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.widget.BorderCircleImageView;
import com.alreto.ycsafehelper.widget.MyGridView;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群详情页面
 */
public class GroupDetailActivity extends BaseActivity implements
        View.OnClickListener, XListView.XListViewListener {

    /**
     * Holds the most recently created instance of this screen; it is set in onCreate.
     */
    public static GroupDetailActivity instance = null;

    TextView titleText;
    ImageView backView;
    XListView listView;
    BorderCircleImageView avatar;
    ImageButton memberButton;
    ImageButton settingButton;
    RiskAdapter adapter;
    Button riskCluesButton;
    Button riskListButton;
    Button rectifyNoticeButton;
    TextView groupNoView;

    /**
     * The adapter keeps a reference to this exact list, so it must only be cleared or appended to,
     * never reassigned, or the adapter would keep drawing the old list.
     */
    List<Risk> risks;
    /**
     * The 1-based page number of the last page requested; onRefresh resets it and onLoadMore
     * advances it before each request.
     */
    int pageNo = 1;
    String keyword = "";
    Handler handler;
    ProgressDialog progressDialog;
    Group group;
    /**
     * The praise view of the row whose request is in flight, kept so the code-5 reply can
     * re-enable it and read the Risk from its tag.
     */
    TextView praiseView;

    /**
     * Sends a praise toggle for one post. The view is disabled at once so repeated taps cannot
     * queue duplicate requests, and it is saved in the field because the reply arrives later on
     * the handler, not here.
     */
    private void praise(final TextView praiseView, final Risk risk) {
        progressDialog.setMessage(getString(R.string.loadingAddMessage));
        progressDialog.show();
        this.praiseView = praiseView;
        this.praiseView.setEnabled(false);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", "" + risk.id));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        // The code 5 given here is the msg.what the handler switches on to apply the toggle.
        new PostThread(context, handler, 5,
                "http://server.example/aqyh/android/news/praise", params).start();
    }

    /**
     * Requests one page of ten posts for the current user and school; the page number is passed as
     * a string because it goes straight into a form parameter.
     */
    private void loadPage(String pageNo) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        params.add(new BasicNameValuePair("page", pageNo));
        params.add(new BasicNameValuePair("pageSize", "10"));
        // Code 0 routes the reply to the handler branch that parses dataList and appends it to
        // risks.
        new PostThread(context, handler, 0,
                "http://server.example/aqyh/android/news/list", params).start();
    }

    /**
     * Must run after risks and group are set in onCreate: the adapter is built around risks, and
     * the header reads group.groupNo.
     */
    private void initViews() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
        titleText = (TextView) findViewById(R.id.titleNameTV);
        backView = (ImageView) findViewById(R.id.titleBackIV);

        // The screen title comes from the "titleName" intent extra.
        titleText.setText(getIntent().getStringExtra("titleName"));

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (XListView) findViewById(R.id.xListView);
        adapter = new RiskAdapter(context, risks);
        listView.setAdapter(adapter);
        // Pull-up loading stays off until a reply shows a full page of ten, so an empty or short
        // first page never offers more.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        // The header layout is inflated by hand and added as a list header, so it scrolls with the
        // posts instead of staying fixed.
        View headView = LayoutInflater.from(context).inflate(R.layout.head_group_detail, null);
        avatar = (BorderCircleImageView) headView.findViewById(R.id.avatar);
        memberButton = (ImageButton) headView.findViewById(R.id.member);
        settingButton = (ImageButton) headView.findViewById(R.id.setting);
        groupNoView = (TextView) headView.findViewById(R.id.groupNo);
        riskCluesButton = (Button) headView.findViewById(R.id.button1);
        riskListButton = (Button) headView.findViewById(R.id.button2);
        rectifyNoticeButton = (Button) headView.findViewById(R.id.button3);

        groupNoView.setText(group.groupNo);

        riskCluesButton.setOnClickListener(this);
        riskListButton.setOnClickListener(this);
        rectifyNoticeButton.setOnClickListener(this);

        listView.addHeaderView(headView);
    }

    /**
     * Called for every reply, success or not, so the pull-to-refresh and load-more indicators
     * never stay spinning.
     */
    private void finishRefresh() {
        listView.stopRefresh();
        listView.stopLoadMore();
        // The pattern puts the weekday name before the date and time.
        listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
    }

    /**
     * Resets to page 1 and clears the list first; the new page is then appended, so without the
     * clear a refresh would show the old posts twice.
     */
    @Override
    public void onRefresh() {
        pageNo = 1;
        risks.clear();
        // Notifying now empties the visible list at once, rather than keeping stale rows until the
        // reply arrives.
        adapter.notifyDataSetChanged();
        loadPage(String.valueOf(pageNo));
    }

    /**
     * Raises the page before requesting; for example after pages 1 and 2 have loaded, a pull-up
     * asks for page "3".
     */
    @Override
    public void onLoadMore() {
        pageNo++;
        loadPage(String.valueOf(pageNo));
    }

    /**
     * Each of the three header buttons opens a different list screen and passes its title as the
     * "titleName" extra.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.button1:
                intent.setClass(context, RiskCluesListActivity.class);
                intent.putExtra("titleName", "巡查处理");
                break;
            case R.id.button2:
                intent.setClass(context, RiskListActivity.class);
                intent.putExtra("titleName", "隐患列表");
                break;
            case R.id.button3:
                intent.setClass(context, RectifyNoticeActivity.class);
                intent.putExtra("titleName", "整改通知");
                break;
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xlistview_layout1);
        instance = this;
        // Every reply passes through this handler on the main thread, so the list, adapter and
        // views can be touched here directly.
        handler = new ToastHandler(context) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The dialog and the refresh indicators are closed before the switch, so they also
                // close when parsing fails.
                progressDialog.dismiss();
                finishRefresh();
                switch (msg.what) {
                    // A page of posts: each dataList entry becomes a Risk appended to risks, and a
                    // server result other than "ok" shows its msg as a toast.
                    case 0:
                        String response = (String) msg.obj;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String result = jsonObject.getString("result");
                            String message = jsonObject.getString("msg");
                            if ("ok".equals(result)) {
                                JSONArray jsonArray = jsonObject.getJSONArray("dataList");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    Risk risk = new Risk();
                                    risk.id = jsonObj.getString("id");
                                    risk.risktitle = jsonObj.getString("risktitle");
                                    risk.riskaddday = jsonObj.getString("riskaddday");
                                    risk.image = jsonObj.getString("image");
                                    risk.qymc = jsonObj.getString("qymc");
                                    // The person who checked the risk is read from "othername",
                                    // and the manager below from "qrr".
                                    risk.riskcheckperson = jsonObj.getString("othername");
                                    risk.status = jsonObj.getString("status");
                                    risk.qrxx = jsonObj.getString("qrxx");
                                    // An empty praisenum string counts as zero instead of being
                                    // parsed as a number.
                                    risk.praiseNum = CommonUtils.isEmpty(jsonObj
                                            .getString("praisenum")) ? 0 : jsonObj
                                            .getInt("praisenum");
                                    risk.isPraise = jsonObj.getInt("ispraise");
                                    risk.rectifyPeople = jsonObj.getString("rectifyPeople");
                                    risk.userid = jsonObj.getString("userid");
                                    risk.riskmanageperson = jsonObj.getString("qrr");
                                    risks.add(risk);
                                }
                                // A page shorter than ten means the server has no more. For
                                // example 7 items turns pull-up loading off, while exactly 10
                                // leaves it on, and if the next page then returns 0 items it is
                                // turned off.
                                if (jsonArray.length() < 10)
                                    listView.setPullLoadEnable(false);
                                else
                                    listView.setPullLoadEnable(true);
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        response = (String) msg.obj;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String result = jsonObject.getString("result");
                            String message = jsonObject.getString("msg");
                            if ("ok".equals(result)) {
                                JSONArray jsonArray = jsonObject.getJSONArray("dataList");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    Risk risk = new Risk();
                                    risk.id = jsonObj.getString("id");
                                    risk.risktitle = jsonObj.getString("risktitle");
                                    risk.riskaddday = jsonObj.getString("riskaddday");
                                    risk.image = jsonObj.getString("image");
                                    risk.qymc = jsonObj.getString("qymc");
                                    risk.riskcheckperson = jsonObj.getString("othername");
                                    risk.status = jsonObj.getString("status");
                                    risk.qrxx = jsonObj.getString("qrxx");
                                    risk.praiseNum = CommonUtils.isEmpty(jsonObj
                                            .getString("praisenum")) ? 0 : jsonObj
                                            .getInt("praisenum");
                                    risk.isPraise = jsonObj.getInt("ispraise");
                                    risk.rectifyPeople = jsonObj.getString("rectifyPeople");
                                    risk.userid = jsonObj.getString("userid");
                                    risk.riskmanageperson = jsonObj.getString("qrr");
                                    risks.add(risk);
                                }
                                if (jsonArray.length() < 10)
                                    listView.setPullLoadEnable(false);
                                else
                                    listView.setPullLoadEnable(true);
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // A praise reply: the saved view is re-enabled first, whether or not the
                    // server accepted the toggle.
                    case 5:
                        praiseView.setEnabled(true);
                        response = (String) msg.obj;
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String result = jsonObject.getString("result");
                            String message = jsonObject.getString("msg");
                            if ("ok".equals(result)) {
                                // toggle the praise state of the clicked item
                                Risk praisedRisk = (Risk) praiseView.getTag();
                                // Toggles the post: praise count 3 with isPraise 0 becomes 4 with
                                // isPraise 1, and a second accepted tap returns it to 3 and 0.
                                if (praisedRisk.isPraise == 0) {
                                    praisedRisk.praiseNum++;
                                    praisedRisk.isPraise = 1;
                                } else {
                                    praisedRisk.praiseNum--;
                                    praisedRisk.isPraise = 0;
                                }
                                praiseView.setTag(praisedRisk);
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        // risks and group must exist before initViews, which hands the list to the adapter and
        // shows the group number.
        risks = new ArrayList<>();
        group = (Group) getIntent().getSerializableExtra("Group");
        initViews();
        // The first load shows the dialog; later refreshes rely on the list's own indicator.
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();
        loadPage(String.valueOf(pageNo));
    }

    /**
     * Renders each Risk as a post row. Positions here index risks directly, and the adapter reads
     * the list each time it draws, so it follows every clear and append.
     */
    class RiskAdapter extends BaseAdapter {
        Context context;
        List<Risk> risks;

        public RiskAdapter(Context context, List<Risk> risks) {
            super();
            this.context = context;
            this.risks = risks;
        }

        public Risk getRisk(int position) {
            return risks.get(position);
        }

        @Override
        public int getCount() {
            return risks.size();
        }

        @Override
        public Object getItem(int position) {
            return getRisk(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row and its ViewHolder when one is given, then fills text, reply,
         * images and click actions from the Risk at this position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.item_news, null);
                holder = new ViewHolder();
                holder.avatar = (ImageView) convertView
                        .findViewById(R.id.avatar);
                holder.share = (ImageView) convertView
                        .findViewById(R.id.share);
                holder.content = (TextView) convertView
                        .findViewById(R.id.content);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                holder.firstReply = (TextView) convertView
                        .findViewById(R.id.fristReply);
                holder.firstReplyPerson = (TextView) convertView
                        .findViewById(R.id.fristReplyPerson);
                holder.imgGridView = (MyGridView) convertView
                        .findViewById(R.id.imgGridView);
                holder.comment = (TextView) convertView
                        .findViewById(R.id.comment);
                holder.praise = (TextView) convertView
                        .findViewById(R.id.praise);
                // The holder is stored as the row's tag so a recycled row skips the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final Risk risk = risks.get(position);
            Glide.with(context)
                    .load("drawable://2130837572")
                    .dontAnimate()
                    .placeholder(R.drawable.class_group_avatar_default)
                    .into(holder.avatar);
            String content = risk.risktitle;
            // When qymc is present it is appended in a coloured font tag, and Html.fromHtml
            // renders the colour.
            if (!CommonUtils.isEmpty(risk.qymc))
                content += "——<font color='#3bafda'>" + risk.qymc + "</font>";
            holder.content.setText(Html.fromHtml(content));
            holder.name.setText(risk.riskcheckperson);
            holder.time.setText(CommonUtils.friendlyTime(risk.riskaddday));
            holder.firstReplyPerson.setText(risk.riskmanageperson);
            // Status "1" shows the reply line from qrxx, followed by "@" and the rectifier's name
            // when one is set; any other status hides the line.
            if ("1".equals(risk.status)) {
                holder.firstReply.setVisibility(View.VISIBLE);
                if (CommonUtils.isEmpty(risk.rectifyPeople))
                    holder.firstReply.setText(Html.fromHtml(risk.qrxx));
                else
                    holder.firstReply.setText(Html.fromHtml(risk.qrxx
                            + "<font color='#4fc1e9'>@" + risk.rectifyPeople + "</font>"));
            } else
                holder.firstReply.setVisibility(View.GONE);

            String[] imgPaths;
            // image holds comma-separated relative paths; for example "a.jpg,b.jpg" gives two full
            // URLs under the server's base path, while an empty value gives no images.
            if (CommonUtils.isEmpty(risk.image))
                imgPaths = new String[0];
            else
                imgPaths = risk.image.split(",");
            final ArrayList<String> imgUrls = new ArrayList<>();
            for (int i = 0; i < imgPaths.length; i++) {
                imgUrls.add("http://server.example/aqyh/" + imgPaths[i]);
            }
            // The tile width comes from the stored screen width (720 if none is stored) minus the
            // side margin and the gaps between tiles. If dp2px returns 40 for 20dp and 2 for 2dp,
            // then one image is 720-40 = 680 wide, two are (720-40-2)/2 = 339 each, and three or
            // more are (720-40-4)/3 = 225 each.
            int imgWidth;
            if (imgUrls.size() == 1) {
                imgWidth = SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W",
                        720) - CommonUtils.dp2px(context, 20.0F);
                holder.imgGridView.setNumColumns(1);
            } else if (imgUrls.size() == 2) {
                imgWidth = (SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W",
                        720) - CommonUtils.dp2px(context, 20.0F) - CommonUtils.dp2px(
                        context, 2.0F)) / 2;
                holder.imgGridView.setNumColumns(2);
            } else {
                imgWidth = (SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W",
                        720) - CommonUtils.dp2px(context, 20.0F) - CommonUtils.dp2px(
                        context, 2.0F) * 2) / 3;
                holder.imgGridView.setNumColumns(3);
            }
            // A fresh image adapter is made for each row, so a recycled grid never shows the
            // images of an earlier post.
            ImageUrlAdapter adapter = new ImageUrlAdapter(context, imgUrls,
                    imgWidth);
            holder.imgGridView.setAdapter(adapter);
            holder.imgGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Opens the gallery at the tapped image's position, with the full URL list so
                    // the user can page through every image of the post.
                    Intent intent = new Intent(context, GalleryActivity.class);
                    intent.putExtra("ID", position);
                    intent.putExtra("isDo", false);
                    intent.putExtra("type", 1);
                    intent.putExtra("titleName", "图片");
                    intent.putExtra("imgPaths", imgUrls);
                    startActivity(intent);
                }
            });
            holder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the title together with the first image URL, or an empty string when
                    // the post has no images.
                    CommonUtils.shareToSocial(context, risk.risktitle, "", imgUrls.size() > 0 ? imgUrls.get(0) : "", 0);
                }
            });
            holder.praise.setText(risk.praiseNum + "");
            // The Risk is put on the praise view so the handler can find which post to toggle once
            // the reply arrives.
            holder.praise.setTag(risk);
            TextView currentView = holder.praise;
            // The selected state shows whether the current user has already praised this post.
            if (risk.isPraise == 0)
                holder.praise.setSelected(false);
            else
                holder.praise.setSelected(true);
            // currentView is captured here and becomes the praiseView that praise() disables and
            // the handler re-enables later.
            holder.praise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    praise(currentView, risk);
                }
            });
            // Both the avatar and the name open the poster's profile, keyed by the post's userid,
            // with chat and add-friend allowed.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            UserProfileActivity.class);
                    intent.putExtra("username", risk.userid);
                    intent.putExtra("isCanChat", true);
                    intent.putExtra("isCanAddFriend", true);
                    startActivity(intent);
                }
            });
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            UserProfileActivity.class);
                    intent.putExtra("username", risk.userid);
                    intent.putExtra("isCanChat", true);
                    intent.putExtra("isCanAddFriend", true);
                    startActivity(intent);
                }
            });
            return convertView;
        }

    }

    /**
     * Caches one row's child views so that getView looks them up only once for each inflated row.
     */
    static class ViewHolder {
        ImageView avatar;
        ImageView share;
        TextView name;
        TextView time;
        TextView content;
        TextView firstReply;
        TextView firstReplyPerson;
        MyGridView imgGridView;
        TextView comment;
        TextView praise;
    }
}
