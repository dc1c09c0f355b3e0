/*
 * Shows a paged list of group notices, filtered by the tag and sender passed in, and lets the user
 * confirm, delete or open notices and post a new one. onCreate reads the Group, GroupNoticeTag and
 * senderId extras, builds the reply handler and the views, then requests page 1. Each server call
 * runs on a PostThread that hands its reply to that handler with a code: 0 for the list, 5 for
 * confirm, 7 for delete. The handler parses the JSON and edits the notices list, which
 * NoticeAdapter holds by reference, so notifyDataSetChanged redraws from it. confirmView and
 * deleteView keep the button of the pending request so its reply can reach the matching row.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.easemob.chatuidemo.ui.UserProfileActivity;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.adapter.ImageUrlAdapter;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.data.SafeHelperPrefs;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.domain.GroupNotice;
import com.alreto.ycsafehelper.domain.GroupNoticeTag;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.photo_picker.GalleryActivity;
import com.alreto.ycsafehelper.widget.BorderCircleImageView;
import com.alreto.ycsafehelper.widget.MyGridView;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupNoticeActivity extends BaseActivity implements XListView.XListViewListener {

    /**
     * Static reference set in onCreate; the handler and the adapter pass it as the Context for
     * UserPrefs.getUser.
     */
    public static GroupNoticeActivity instance = null;
	ListView listView;
	List<GroupNotice> notices;
	/**
	 * 1-based page index: onRefresh resets it to 1 and onLoadMore raises it. The list reply clears
	 * notices only while it is 1, so every later page is appended.
	 */
	int pageNo = 1;
	LinearLayout progressLayout;
	/**
	 * Button of the pending confirm request, stored by confirmNotice so the reply with code 5 can
	 * read the GroupNotice from its tag.
	 */
	TextView confirmView;
	/**
	 * Button of the pending delete request, stored by deleteNotice; its tag holds the row position
	 * the code 7 reply removes.
	 */
	TextView deleteView;
	Button newNoticeButton;
	TextView emptyText;
    Group group;
    GroupNoticeTag noticeTag;
    String noticeKeyword = "";
    /**
     * Sender filter sent with every list request. When it equals the logged-in user's id, the list
     * reply's sendCount becomes the title of FragmentInToActivity.current.
     */
    String senderId;
	Handler handler;
    ProgressDialog progressDialog;
	NoticeAdapter adapter;

    /**
     * Shows the progress dialog and disables the tapped button until the reply arrives, then posts
     * the notice id with the user's school and user id. The reply comes back to handler as code 7,
     * which re-enables deleteView and removes the row.
     */
    private void deleteNotice(TextView deleteButton, GroupNotice notice) {
        progressDialog.setMessage(getString(R.string.loadingAddMessage));
        progressDialog.show();
        this.deleteView = deleteButton;
        this.deleteView.setEnabled(false);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("msgId", notice.msgId));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        new PostThread(context, handler, 7, "http://notice-server.example/aqyh/android/msg/delete", params).start();
    }

    /**
     * Same flow as deleteNotice but for confirming: the reply comes back as code 5, and the
     * button's tag (the row's GroupNotice) is updated in place.
     */
    private void confirmNotice(TextView confirmButton, GroupNotice notice) {
        progressDialog.setMessage(getString(R.string.loadingAddMessage));
        progressDialog.show();
        this.confirmView = confirmButton;
        this.confirmView.setEnabled(false);

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("msgId", "" + notice.msgId));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        new PostThread(context, handler, 5, "http://notice-server.example/aqyh/android/msg/confirm", params).start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_layout1);
        // Both extras must be present: requestNotices reads group.id, noticeTag.tagId and
        // noticeTag.tagName, and updateEmptyView reads group.
        this.group = (Group) getIntent().getSerializableExtra("Group");
        this.noticeTag = (GroupNoticeTag) getIntent().getSerializableExtra("GroupNoticeTag");
        this.senderId = getIntent().getStringExtra("senderId");
        // Set before the first request, because the list reply and every row read it.
        instance = this;

        // Created in onCreate, so replies from PostThread run on the main thread. Every reply,
        // whatever its code, first dismisses the dialog and hides the empty view's progress bar.
        handler = new ToastHandler(context) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                progressLayout.setVisibility(View.GONE);

                stopRefreshing();
                JSONObject object = null;
                switch (msg.what) {
                    case 0: // 通知列表
                        String listResponse = (String) msg.obj;
                        try {
                            object = new JSONObject(listResponse);
                            String result = object.getString("result");
                            String message = object.getString("msg");
                            // getString throws JSONException when a key is absent, so a reply
                            // missing sendCount, msg or any item field drops the whole page in the
                            // catch below.
                            String sendCount = object.getString("sendCount");

                            // 更新公告提示数量
                            if (FragmentInToActivity.current != null &&
                                    !TextUtils.isEmpty(sendCount) &&
                                    UserPrefs.getUser(instance).userid.equals(senderId)) {
                                FragmentInToActivity.current.setTitle(sendCount);
                            }

                            if ("ok".equals(result)) {
                                JSONArray jsonArray = object.getJSONArray("dataList");
                                // Page 1 replaces the list and later pages append. For example,
                                // after pages 1 to 3 are loaded (30 rows), a refresh sets pageNo
                                // to 1 and this reply leaves only its 10 rows.
                                if (pageNo == 1) {
                                    notices.clear();
                                }
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject tmpObj = jsonArray.getJSONObject(i);
                                    GroupNotice notice = new GroupNotice();
                                    notice.createtime = tmpObj.getString("createtime");
                                    notice.content = tmpObj.getString("content");
                                    notice.senderName = tmpObj.getString("senderName");
                                    notice.replies = tmpObj.getString("replys");
                                    notice.imageUrl = tmpObj.getString("imageUrl");
                                    notice.msgId = tmpObj.getString("msgId");
                                    notice.oriimageUrl = tmpObj.getString("oriimageUrl");
                                    notice.senderId = tmpObj.getString("senderId");
                                    notice.senderImage = tmpObj.getString("senderImage");
                                    notice.tagId = tmpObj.getString("tagId");
                                    notice.affType = tmpObj.getString("affType");
                                    // isRead, confirmNum and isConfirm are read as ints. isConfirm
                                    // 0 means the user has not confirmed, which getView uses to
                                    // show the confirm button.
                                    notice.isRead = tmpObj.getInt("isRead");
                                    notice.confirmNum = tmpObj.getInt("confirmNum");
                                    notice.isConfirm = tmpObj.getInt("isConfirm");
                                    notice.tagName = tmpObj.getString("tagName");
                                    notice.keyword = tmpObj.getString("keyword");
                                    notice.url = tmpObj.getString("url");
                                    notices.add(notice);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5: // 确认通知
                        String confirmResponse = (String) msg.obj;
                        try {
                            JSONObject confirmJson = new JSONObject(confirmResponse);
                            String result = confirmJson.getString("result");
                            String message = confirmJson.getString("msg");

                            if ("ok".equals(result)) {
                                // The tag is the same GroupNotice object held in notices, so
                                // editing it changes the list row. The count rises only while
                                // isConfirm is 0, so a repeated reply cannot count twice. For
                                // example, confirmNum 4 and isConfirm 0 become 5 and 1, and the
                                // redraw then hides the confirm button.
                                GroupNotice notice = (GroupNotice) confirmView.getTag();
                                if (notice.isConfirm == 0) {
                                    notice.confirmNum++;
                                    notice.isConfirm = 1;
                                }
                                confirmView.setTag(notice);
                                confirmView.setSelected(true);
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }finally {
                            // Re-enables the button whether the reply was ok, rejected or
                            // unparsable.
                            confirmView.setEnabled(true);
                        }
                        break;
                    case 7: // 删除通知
                        String deleteResponse = (String) msg.obj;
                        // Re-enabled before parsing, so the button works again even when the reply
                        // fails to parse.
                        deleteView.setEnabled(true);
                        try {
                            object = new JSONObject(deleteResponse);
                            String result = object.getString("result");
                            String message = object.getString("msg");

                            if ("ok".equals(result)) {
                                if(deleteView != null) {
                                    // The tag is the row position stored in getView. The notice at
                                    // that position is looked up and then removed by object.
                                    notices.remove(notices.get((Integer) deleteView.getTag()));
                                    adapter.notifyDataSetChanged();
                                    if (FragmentInToActivity.current != null) {
                                        // Also refreshes the notice fragment of
                                        // GroupDetailManagerActivity when
                                        // FragmentInToActivity.current and that fragment both
                                        // exist.
                                        if (GroupDetailManagerActivity.instance != null && GroupDetailManagerActivity.instance.noticeFragment != null) {
                                            GroupDetailManagerActivity.instance.noticeFragment.onRefresh();
                                        }
                                    }
                                }else{
                                    onRefresh();
                                }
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
        // Must be created before initViews, which hands this same list to NoticeAdapter.
        notices = new ArrayList<GroupNotice>();

		// initViews creates progressDialog and progressLayout, so it must run before either is
		// used below.
		initViews();
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();
        progressLayout.setVisibility(View.VISIBLE);
        requestNotices(String.valueOf(pageNo));
	}

	/**
	 * Requests one page of 10 notices for the group, tag and sender. The keyword parameter is
	 * always sent empty. The reply arrives in handler as code 0.
	 */
	private void requestNotices(String page) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        params.add(new BasicNameValuePair("groupId", group.id));
        params.add(new BasicNameValuePair("tagId", noticeTag.tagId));
        params.add(new BasicNameValuePair("tagName", noticeTag.tagName));
        params.add(new BasicNameValuePair("senderId", senderId));
        params.add(new BasicNameValuePair("keyword", ""));
        params.add(new BasicNameValuePair("page", page));
        params.add(new BasicNameValuePair("pageSize", "10"));
		new PostThread(context, handler, 0, "http://notice-server.example/aqyh/android/msg/list", params).start();
	}
	
	private void initViews() {
        // Shared by every request method; it is shown before each call and dismissed by handler on
        // each reply.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);
		listView = (ListView) findViewById(R.id.listView);
        adapter = new NoticeAdapter(context, notices);
		listView.setAdapter(adapter);
        // The inflated empty view holds the progress bar, the new-notice button and the hint text.
        // It is added to the list's parent at full size and registered with setEmptyView, so it
        // appears whenever the adapter count is zero.
        View emptyView = LayoutInflater.from(context).inflate(R.layout.empty_view, null);
        progressLayout = (LinearLayout) emptyView.findViewById(R.id.progressBarLL);
        newNoticeButton = (Button) emptyView.findViewById(R.id.emptyBtn);
        newNoticeButton.setText(getString(R.string.notice_new));

        emptyView.findViewById(R.id.emptyImg).setVisibility(View.GONE);
        emptyText = (TextView) emptyView.findViewById(R.id.emptyText);

		// Needs group from onCreate and the newNoticeButton and emptyText found just above, so it
		// must stay after them.
		updateEmptyView(null);

        newNoticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, GroupNoticeNewActivity.class);
                intent.putExtra("titleName", getString(R.string.notice_new));
                intent.putExtra("Group", group);
                // Opens the composer for this group, started for a result with request code 1.
                startActivityForResult(intent, 1);
            }
        });
        ((ViewGroup)listView.getParent()).addView(emptyView, WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);
		// Also shown during the first load, when the list is still empty and progressLayout is
		// visible.
		listView.setEmptyView(emptyView);
	}
	
	private void stopRefreshing() {
	}
	
	@Override
	public void onRefresh() {
        pageNo = 1;
		requestNotices(String.valueOf(pageNo));
	}

    /**
     * A null type keeps group.type; a non-null type overwrites group.type first. The new-notice
     * button shows when group.isMine is "0" or the type is not "0". For example, isMine "1" with
     * type "0" hides the button and shows the second empty text.
     */
    public void updateEmptyView(String type)  {
        if(type == null){
            type = group.type;
        }else{
            group.type = type;
        }

        if("0".equals(group.isMine) || !"0".equals(type))  {
            newNoticeButton.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.group_notice_empty1));
        }else{
            newNoticeButton.setVisibility(View.GONE);
            emptyText.setText(getString(R.string.group_notice_empty2));
        }
    }

    @Override
	public void onLoadMore() {
        pageNo++;
        requestNotices(String.valueOf(pageNo));
	}

    /**
     * Holds the activity's notices list by reference, so changes made in handler appear after
     * notifyDataSetChanged.
     */
    class NoticeAdapter extends BaseAdapter {

        Context context;
        List<GroupNotice> notices;

        public NoticeAdapter(Context context, List<GroupNotice> notices) {
            this.context = context;
            this.notices = notices;
        }

        public GroupNotice getNotice(int position) {
            return notices.get(position);
        }

        @Override
        public int getCount() {
            return this.notices.size();
        }

        @Override
        public Object getItem(int position) {
            return getNotice(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused. Each row
            // therefore gets fresh listeners and tags bound to its own notice and position.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_group_notice, null);
            ViewHolder holder = new ViewHolder();
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.tagName = (TextView) convertView.findViewById(R.id.tagName);
            holder.imageGrid = (MyGridView) convertView.findViewById(R.id.imgGridView);
            holder.confirmedBtn = (TextView) convertView.findViewById(R.id.confirmedBtn);
            holder.confirmBtn = (TextView) convertView.findViewById(R.id.confirmBtn);
            holder.deleteBtn = (TextView) convertView.findViewById(R.id.deleteBtn);
            holder.avatar = (BorderCircleImageView) convertView.findViewById(R.id.avatar);
            holder.lineConfirmView = convertView.findViewById(R.id.lineConfirmView);
            holder.lineDeleteView = convertView.findViewById(R.id.lineDeleteView);
            convertView.setTag(holder);

            final GroupNotice notice = notices.get(position);

            //解析关键字
            if(!TextUtils.isEmpty(notice.keyword)){
                // Only the first #...# run in the content becomes clickable. For "Read #safety#
                // now", the match ends at 12 and has length 8, so the span covers indices 4 to 12.
                // The span needs LinkMovementMethod to receive taps.
                Pattern pattern = Pattern.compile("#[^#]+#");
                Matcher matcher = pattern.matcher(notice.content);
                SpannableString spanStr = new SpannableString(notice.content);
                if(matcher.find(0)){
                    String value = matcher.group();
                    int end = matcher.end();
                    spanStr.setSpan(new KeywordSpan(notice.keyword,notice.url), end - value.length(), end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                holder.content.setMovementMethod(LinkMovementMethod.getInstance());//允许点击
                holder.content.setText(spanStr);
            }else{
                holder.content.setText(notice.content);
            }

            //显示头像
            if (!notice.senderImage.equals("")) {
                // senderImage is a server-relative path, so the host is prefixed. The default
                // avatar shows while Glide loads and when the path is empty.
                Glide.with(context).load("http://notice-server.example"+notice.senderImage).dontAnimate().placeholder(R.drawable.em_default_avatar).into(holder.avatar);
            } else {
                holder.avatar.setImageResource(R.drawable.em_default_avatar);
            }

            holder.name.setText(notice.senderName);
            // createtime is shown after CommonUtils.friendlyTime turns it into display text.
            holder.time.setText(CommonUtils.friendlyTime(notice.createtime));
            holder.tagName.setText(notice.tagName);
            //点击跳转到标签同步列表
            holder.tagName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tag opens FragmentInToActivity (what 1) filtered to this tag,
                    // with an empty senderId so it covers all senders.
                    GroupNoticeTag tag = new GroupNoticeTag();
                    tag.tagId = notice.tagId;
                    tag.tagName = notice.tagName;
                    Intent intent = new Intent(context, FragmentInToActivity.class);
                    intent.putExtra("what", 1);
                    intent.putExtra("titleName", tag.tagName);
                    intent.putExtra("GroupNoticeTag", tag);
                    intent.putExtra("Group", group);
                    intent.putExtra("senderId", "");
                    startActivity(intent);
                }
            });
            //显示图片
            String[] imgPaths = CommonUtils.isEmpty(notice.imageUrl)?
                    new String[0]:notice.imageUrl.split(",");
            // Original-size paths at the same positions as the thumbnail paths; the gallery opens
            // these.
            String[] oriImgPaths = CommonUtils.isEmpty(notice.oriimageUrl)?
                    new String[0]:notice.oriimageUrl.split(",");
            // One URL per imageUrl entry, paired by index with oriimageUrl. For example, imageUrl
            // "a.jpg,b.jpg" gives two URLs built from the first two original paths.
            final ArrayList<String> urls = new ArrayList<String>();
            for(int i = 0; i < imgPaths.length; i ++) {
                urls.add("http://notice-server.example/aqyh/"+oriImgPaths[i]);
            }

            int width;
            // Cell width is the stored screen width (default 720 px) minus a 10dp margin and the
            // gaps between columns. One or two images use 2 columns with one 2dp gap; any other
            // count, including zero, uses 3 columns with two gaps. With 720 px and dp2px giving 20
            // and 4, two columns get (720-20-4)/2 = 348 and three get (720-20-8)/3 = 230.
            if(urls.size() == 2 || urls.size() == 1) {
                width = (SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720)
                        - CommonUtils.dp2px(context, 10.0F)-
                        CommonUtils.dp2px(context, 2.0F))/ 2;
                holder.imageGrid.setNumColumns(2);
            } else {
                width = (SafeHelperPrefs.getInt(context, "MOBILE_SIZE_W", 720)
                        - CommonUtils.dp2px(context, 10.0F)-
                        CommonUtils.dp2px(context, 2.0F) * 2)/ 3;
                holder.imageGrid.setNumColumns(3);
            }
            ImageUrlAdapter imgAdapter = new ImageUrlAdapter(context, urls, width);
            holder.imageGrid.setAdapter(imgAdapter);
            // Opens the gallery at the tapped index with the full list of original URLs.
            holder.imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> gridParent, View itemView, int itemPosition, long itemId) {
                    Intent intent = new Intent(context, GalleryActivity.class);
                    intent.putExtra("ID", itemPosition);
                    intent.putExtra("what", 2);
                    intent.putExtra("type", 1);
                    intent.putExtra("titleName", "图片");
                    intent.putExtra("imgPaths", urls);
                    startActivity(intent);
                }
            });
            //设置确认按钮的状态
            holder.confirmedBtn.setText(Html.fromHtml("已确认<font color='#4fc1e9'>  "+notice.confirmNum+"</font>"));
            // Both buttons carry the row's GroupNotice; the confirm reply reads it back from
            // confirmView.
            holder.confirmedBtn.setTag(notice); //已确认人数
            holder.confirmBtn.setTag(notice); //确认按钮
            final TextView confirmButton = holder.confirmBtn;
            //未确认且affType为1时显示确认按钮
            if(notice.isConfirm == 0 && "1".equals(notice.affType)){
                holder.confirmBtn.setVisibility(View.VISIBLE);
                holder.lineConfirmView.setVisibility(View.VISIBLE);
            }else{
                holder.lineConfirmView.setVisibility(View.GONE);
                holder.confirmBtn.setVisibility(View.GONE);
            }

            // Tapping the confirmed count opens the list of confirmers for this notice id.
            holder.confirmedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, NoticeConfrimPeopleActivity.class);
                    intent.putExtra("titleName", "确认列表");
                    intent.putExtra("noticeId", notice.msgId);
                    startActivity(intent);
                }
            });
            holder.confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmNotice(confirmButton, notice);
                }
            });

            //点击用户名跳转到该用户消息列表
            holder.name.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty tag together with this sender's id makes FragmentInToActivity list
                    // that sender's notices.
                    GroupNoticeTag tag = new GroupNoticeTag();
                    Intent intent = new Intent(context, FragmentInToActivity.class);
                    intent.putExtra("what", 1);
                    intent.putExtra("titleName", notice.senderName);
                    intent.putExtra("GroupNoticeTag", tag);
                    intent.putExtra("Group", group);
                    intent.putExtra("senderId", notice.senderId);
                    startActivity(intent);
                }
            });
            //跳转到IM的个人信息界面
            holder.avatar.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    // senderId doubles as the chat username for the profile screen.
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("username", notice.senderId);
                    intent.putExtra("isCanChat", true);
                    intent.putExtra("isCanAddFriend", true);
                    startActivity(intent);
                }
            });

            //删除按钮记录位置
            holder.deleteBtn.setTag(position);
            // Delete is offered when group.isMine is "0" or when the logged-in user sent the
            // notice.
            if("0".equals(group.isMine) || notice.senderId.equals(UserPrefs.getUser(instance).userid)) {
                holder.deleteBtn.setVisibility(View.VISIBLE);
                holder.lineDeleteView.setVisibility(View.VISIBLE);
            }else{
                holder.deleteBtn.setVisibility(View.GONE);
                holder.lineDeleteView.setVisibility(View.GONE);
            }

            final TextView deleteButton = holder.deleteBtn;
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation; deleteNotice runs only from the positive button.
                    new AlertDialog.Builder(context).setTitle(R.string.prompt).setMessage(
                            "确定删除该条通知吗？").setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    deleteNotice(deleteButton, notice);
                                }
                            }).setNegativeButton(R.string.cancel,
                            null).show();
                }
            });

            return convertView;
        }

        /**
         * Span over the #...# text. It opens the notice's url in WebView1, titled with the
         * keyword, and draws the text underlined in the link color.
         */
        private class KeywordSpan extends ClickableSpan {
            String keyword;
            String url;
            public KeywordSpan(String keyword,String url){
                this.keyword = keyword;
                this.url = url;
            }

            @Override
            public void onClick(View widget) {
                // 打开关键字对应的网页
                if(!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(context, WebView1.class);
                    intent.putExtra("titleName", keyword);
                    // The user id is joined with '&', so it extends the query string already in
                    // url.
                    intent.putExtra("url", url+"&userid="+UserPrefs.getUser(instance).userid);
                    startActivity(intent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Same blue as the confirmed count in each row.
                ds.setColor(Color.parseColor("#4fc1e9"));
                ds.setUnderlineText(true);//设置下划线
            }
        }
    }

	/**
	 * Row view references. A holder is built and tagged for each inflated row, and getView fills
	 * it in the same call.
	 */
	static class ViewHolder {
        TextView name; //名字
        TextView content; //内容
        TextView time; //时间
        TextView tagName;
        TextView confirmedBtn; //已确认人数
        TextView confirmBtn; //确认按钮
        TextView deleteBtn; //删除按钮
        BorderCircleImageView avatar;
        MyGridView imageGrid;
        View lineDeleteView;
        View lineConfirmView;
    }
}
