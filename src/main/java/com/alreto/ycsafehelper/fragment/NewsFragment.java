/*
 * Shows a pull-to-refresh list of risk items fetched page by page from the server, with a praise
 * toggle, share button, image grid and profile links on each row. A ToastHandler created in
 * onActivityCreated receives PostThread replies: what 0 carries a page of list data and what 5 the
 * result of a praise request. Every reply first dismisses the progress dialog, hides the loading
 * spinner and stops both list animations. risks is created before initView, so RiskAdapter holds
 * the same list that the handler appends to and onRefresh clears. praiseView remembers the row of
 * the latest praise request until its reply arrives, so one pending praise is tracked at a time.
 */
package com.alreto.ycsafehelper.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.easemob.chatuidemo.ui.UserProfileActivity;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.ImageUrlAdapter;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Risk;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.MyGridView;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFragment extends BaseFragment implements XListView.XListViewListener{
    TextView titleText;
    String lastText="";
    ImageView backIcon;

    /**
     * One-based page number sent to the server; reset to 1 on refresh and incremented on
     * load-more.
     */
    int page=1;
    Handler responseHandler;
    RiskAdapter adapter;
    XListView listView;
    /**
     * Shared by the first load and by praise requests, with the message changed for each.
     */
    ProgressDialog progressDialog;
    /**
     * Text view of the last praise request; its tag holds the Risk whose counts change when the
     * reply arrives.
     */
    TextView praiseView;

    List<Risk> risks;

    LinearLayout loadingLayout;
    public static NewsFragment instance=null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.xlistview_layout1, container, false);
    }

    /**
     * initView hides the title bar when isShowTitle is false.
     */
    public static final NewsFragment newInstance(Boolean isShowTitle){
        NewsFragment fragment = new NewsFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShowTitle",isShowTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initView(View root) {
        // Cannot be closed by tapping outside, so it stays up until a reply dismisses it.
        progressDialog=new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        titleText= (TextView) root.findViewById(R.id.titleNameTV);
        backIcon = (ImageView) root.findViewById(R.id.titleBackIV);
        titleText.setText(getString(R.string.main_tab_discovery));
        backIcon.setVisibility(View.GONE);

        if (!getArguments().getBoolean("isShowTitle",true)){
            root.findViewById(R.id.conTitle1).setVisibility(View.GONE);
        }

        listView = (XListView) root.findViewById(R.id.xListView);

        // The adapter keeps a reference to risks, so risks must be created before this runs.
        adapter = new RiskAdapter(getActivity(), risks);
        listView.setAdapter(adapter);
        // Load-more stays off until a full page has arrived; only pull-to-refresh works at first.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(true);
        listView.setXListViewListener(this);

        // The empty view is added to the list's parent, filling it, and the list shows it while
        // the adapter is empty; its progress layout is the spinner shown during the first load.
        View emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.empty_view, null);
        loadingLayout = (LinearLayout) emptyView.findViewById(R.id.progressBarLL);
        ((ViewGroup) listView.getParent()).addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setEmptyView(emptyView);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        instance=this;responseHandler=new ToastHandler(getActivity()){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                loadingLayout.setVisibility(View.GONE);
                stopRefreshing();
                // The what codes match the third PostThread argument: 0 from loadPage, 5 from
                // praise.
                switch (msg.what){
                    case 0:
                        String responseInfo = (String) msg.obj;
                        try {
                            // The reply must hold result and msg strings; a missing key throws
                            // JSONException, which is only printed, and the list stays unchanged.
                            JSONObject jsonObject=new JSONObject(responseInfo);
                            String result=jsonObject.getString("result");
                            String errMsg=jsonObject.getString("msg");
                            if("ok".equals(result)){
                                // Rows are appended, not replaced; onRefresh has already cleared
                                // the list when a fresh page is wanted.
                                JSONArray dataList=jsonObject.getJSONArray("dataList");
                                for (int i = 0; i <dataList.length(); i++) {
                                    JSONObject dataObj=dataList.getJSONObject(i);
                                    Risk risk = new Risk();
                                    risk.id = dataObj.getString("id");
                                    risk.risktitle = dataObj.getString("risktitle");
                                    risk.riskaddday = dataObj.getString("riskaddday");
                                    risk.image = dataObj.getString("image");

                                    risk.qymc = dataObj.getString("qymc");

                                    risk.riskcheckperson = dataObj.getString("othername");
                                    risk.status = dataObj.getString("status");
                                    risk.qrxx = dataObj.getString("qrxx");
                                    // An empty praisenum counts as 0; otherwise org.json's getInt
                                    // also accepts a numeric string.
                                    risk.praiseNum = CommonUtils.isEmpty(dataObj.getString("praisenum"))?0:dataObj.getInt("praisenum");
                                    // 0 means not yet praised; any other value draws the praise
                                    // view as selected.
                                    risk.isPraise = (dataObj.getInt("ispraise"));
                                    risk.rectifyPeople=dataObj.getString("rectifyPeople");
                                    risk.userid=dataObj.getString("userid");
                                    risk.riskmanageperson=dataObj.getString("qrr");

                                    risks.add(risk);

                                }
                                // Fewer rows than the page size of 10 marks the last page. With 23
                                // items the pages hold 10, 10 and 3, and load-more turns off after
                                // the third.
                                if (dataList.length()<10){
                                    listView.setPullLoadEnable(false);
                                }else{
                                    listView.setPullLoadEnable(true);
                                }
                                adapter.notifyDataSetChanged();
                            }else{
                                Toast.makeText(getActivity(), errMsg,Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        responseInfo = (String) msg.obj;
                        try {
                            JSONObject jsonObject=new JSONObject(responseInfo);
                            String result=jsonObject.getString("result");
                            String errMsg=jsonObject.getString("msg");
                            if("ok".equals(result)){
                                // Toggles the cached item locally instead of reloading. For
                                // example, praiseNum 4 with isPraise 0 becomes 5 with isPraise 1,
                                // and a second praise returns it to 4 and 0.
                                Risk tag = (Risk) praiseView.getTag();
                                if (tag.isPraise==0) {
                                    tag.praiseNum++;
                                    tag.isPraise = 1;
                                }else{
                                    tag.praiseNum--;
                                    tag.isPraise = 0;
                                }
                                praiseView.setTag(tag);
                                // Re-enables the view that praise() disabled, and the redraw shows
                                // the new count.
                                praiseView.setEnabled(true);
                                adapter.notifyDataSetChanged();

                            }else{
                                Toast.makeText(getActivity(), errMsg,Toast.LENGTH_SHORT).show();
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
        // Must precede initView so the adapter wraps this list instance.
        risks=new ArrayList<Risk>();
        initView(getView());
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();
        // Shows the spinner and dialog for the first page; both are hidden by the handler on any
        // reply.
        loadingLayout.setVisibility(View.VISIBLE);
        loadPage(String.valueOf(page));

    }

    /**
     * Disables the tapped view to block repeat taps until the reply; the reply with what 5 applies
     * the toggle to the Risk in the view's tag.
     */
    private void praise(TextView textView,Risk risk) {
        progressDialog.setMessage(getString(R.string.loadingAddMessage));
        progressDialog.show();
        praiseView = textView;
        praiseView.setEnabled(false);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id",risk.id+""));
        params.add(new BasicNameValuePair("schoolid",UserPrefs.getUser(getActivity()).schoolid));
        params.add(new BasicNameValuePair("userid",UserPrefs.getUser(getActivity()).userid));
        new PostThread(getActivity(),responseHandler,5,"http://server.example/aqyh/android/news/praise",params).start();
    }

    /**
     * pageSize is fixed at 10, the same value the handler uses to detect the last page.
     */
    private void loadPage(String page) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid",UserPrefs.getUser(getActivity()).userid));
        params.add(new BasicNameValuePair("schoolid",UserPrefs.getUser(getActivity()).schoolid));
        params.add(new BasicNameValuePair("page",page));
        params.add(new BasicNameValuePair("pageSize","10"));
        new PostThread(getActivity(),responseHandler,0,"http://server.example/aqyh/android/news/list",params).start();
    }

    /**
     * Stops both the header and footer animations whichever started, and stamps the header with
     * the current time.
     */
    private void stopRefreshing() {
        listView.stopRefresh();
        listView.stopLoadMore();
        listView.setRefreshTime(CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss "));
    }

    @Override
    public void onRefresh() {
        // Clears the rows and redraws at once so old rows vanish before page 1 is appended.
        page=1;
        risks.clear();
        adapter.notifyDataSetChanged();
        loadPage(String.valueOf(page));
    }

    @Override
    public void onLoadMore() {
        // Requests the next page; the handler appends it to the existing rows.
        page++;
        loadPage(String.valueOf(page));
    }

    // 自己创建的ViewHolder类
    static class ViewHolder {
        /**
         * Row views looked up once per inflated row and reused through the row's tag.
         */
        ImageView avatar,shareButton;
        TextView nameText, timeText, contentText, firstReplyText, firstReplyPersonText, praiseText, commentText;
        MyGridView imageGrid;
    }

    /**
     * Positions map straight to indices in the shared list, and the item id is the position
     * itself.
     */
    class RiskAdapter extends BaseAdapter {
        Context context;
        List<Risk> riskList;

        public RiskAdapter(Context context, List<Risk> riskList) {
            this.context = context;
            this.riskList = riskList;
        }

        public Risk getRisk(int position) {
            return riskList.get(position);
        }

        @Override
        public int getCount() {
            return riskList.size();
        }

        @Override
        public Object getItem(int position) {
            return getRisk(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // A recycled row reuses its holder; every field below is reset so nothing from an
            // earlier item stays.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_news, null);
                holder = new ViewHolder();

                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.shareButton = (ImageView) convertView.findViewById(R.id.share);
                holder.contentText = (TextView) convertView.findViewById(R.id.content);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.timeText = (TextView) convertView.findViewById(R.id.time);
                holder.firstReplyText = (TextView) convertView.findViewById(R.id.fristReply);
                holder.firstReplyPersonText = (TextView) convertView.findViewById(R.id.fristReplyPerson);
                holder.imageGrid = (MyGridView) convertView.findViewById(R.id.imgGridView);
                holder.commentText = (TextView) convertView.findViewById(R.id.comment);
                holder.praiseText = (TextView) convertView.findViewById(R.id.praise);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Risk risk = riskList.get(position);
            Glide.with(context).load("").dontAnimate().placeholder(R.drawable.avatar_defaut).into(holder.avatar);
            String content = risk.risktitle;
            // Builds HTML text: the title alone, or the title, a dash and qymc in a colored font
            // when qymc is not empty. Html.fromHtml also reads any tags inside the title.
            if (CommonUtils.isEmpty(risk.qymc)){
                content = risk.risktitle;
            }else{
                content = risk.risktitle+"——";
                content +="<font color='#3bafda'>"+risk.qymc+"</font>";
            }
            holder.contentText.setText(Html.fromHtml(content));

            holder.nameText.setText(risk.riskcheckperson);
            holder.timeText.setText(CommonUtils.friendlyTime(risk.riskaddday));
            holder.firstReplyPersonText.setText(risk.riskmanageperson);
            // Status "1" shows the qrxx reply, with @rectifyPeople in color appended when present;
            // any other status hides it, while the reply person's name is set either way.
            if ("1".equals(risk.status)) {
                holder.firstReplyText.setVisibility(View.VISIBLE);
                if (CommonUtils.isEmpty(risk.rectifyPeople)){
                    holder.firstReplyText.setText(Html.fromHtml(risk.qrxx));
                }else{
                    content = risk.qrxx+"<font color='#4fc1e9'>@"+risk.rectifyPeople+"</font>";
                    holder.firstReplyText.setText(Html.fromHtml(content));
                }
            } else {
                holder.firstReplyText.setVisibility(View.GONE);
            }

            String[] imgArray;
            // image holds comma-separated relative paths, each prefixed with the server base;
            // empty means no images.
            if (CommonUtils.isEmpty(risk.image)){
                imgArray = new String[]{};
            }else{
                imgArray = risk.image.split(",");
            }

            final ArrayList<String> imageUrls = new ArrayList<String>();
            for (int i = 0; i < imgArray.length; i++) {
                imageUrls.add("http://server.example/aqyh/" + imgArray[i]);
            }

            int displayWidth =0;
            // Cell width is the stored screen width (720 by default) minus 20dp of padding and 2dp
            // per gap, split across columns. At a density of 1: one image gives 700, two give
            // (720-20-2)/2 = 349, and three or more give (720-20-4)/3 = 232. Zero images also fall
            // into the 3-column branch.
            if (imageUrls.size() == 1) {
                displayWidth = SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720) - CommonUtils.dp2px(context, 10+10);
                holder.imageGrid.setNumColumns(1);
            } else if (imageUrls.size() == 2) {
                displayWidth = (SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720) - CommonUtils.dp2px(context, 10+10) - CommonUtils.dp2px(context, 1 * 2)) / 2;
                holder.imageGrid.setNumColumns(2);
            } else {
                displayWidth = (SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720) - CommonUtils.dp2px(context, 10+10) - CommonUtils.dp2px(context, 1 * 2) * 2) / 3;
                holder.imageGrid.setNumColumns(3);
            }

            // A new image adapter is built on every bind so a recycled grid shows only this item's
            // images.
            ImageUrlAdapter imageAdapter = new ImageUrlAdapter(context, imageUrls, displayWidth);
            holder.imageGrid.setAdapter(imageAdapter);
            holder.imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(context, GalleryActivity.class);
                    // Opens the gallery at the tapped index, with the whole URL list passed along.
                    intent.putExtra("ID", position);
                    intent.putExtra("isDo", false);
                    intent.putExtra("type", 1);
                    intent.putExtra("titleName", "图片");
                    intent.putExtra("imgPaths", imageUrls);
                    startActivity(intent);
                }
            });
            holder.shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the title with the first image URL, or an empty string when there are
                    // no images.
                    CommonUtils.shareToSocial(getActivity(), risk.risktitle, "", (imageUrls.size()>0)?imageUrls.get(0):"",0);
                }
            });
            holder.praiseText.setText("" + risk.praiseNum);
            // The Risk tag lets the praise reply find and update this item; the final copy is kept
            // for the click listener.
            holder.praiseText.setTag(risk);
            final TextView praiseTextView = holder.praiseText;

            if (risk.isPraise==0){
                holder.praiseText.setSelected(false);
            }else{
                holder.praiseText.setSelected(true);
            }

            holder.praiseText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    praise(praiseTextView,risk);
                }
            });

            holder.avatar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the poster's profile by userid, with chat and add-friend allowed; a
                    // click on the name below does the same.
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("username",risk.userid);
                    intent.putExtra("isCanChat",true);
                    intent.putExtra("isCanAddFriend",true);
                    startActivity(intent);
                }
            });

            holder.nameText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("username",risk.userid);
                    intent.putExtra("isCanChat",true);
                    intent.putExtra("isCanAddFriend",true);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }

}
