/*
 * Lists the members of a group fetched from the server and lets the user pick some of them, in one
 * of two modes set by the "isSelect" extra. In select mode the right button returns the chosen ids
 * and names to the caller with result code 1. Otherwise, for a group whose isMine is "0", the
 * button deletes the chosen members through a second request. The reply to that request (code 5)
 * clears the selection and reloads the list. The selectedMembers map, keyed by userid, is shared
 * by the reply handler, the select-all toggle, each row's checkbox and the right button, while
 * members is shared by reference with MemberAdapter.
 */
package com.alreto.ycsafehelper.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chatuidemo.ui.UserProfileActivity;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.base.BaseActivity;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.domain.GroupMember;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.CommonUtils;
import com.alreto.ycsafehelper.util.ToastHandler;
import com.alreto.ycsafehelper.widget.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberActivity extends BaseActivity implements XListView.XListViewListener {
    public static GroupMemberActivity instance = null;
    TextView titleText;
    ImageView backButton;
    Button rightButton;
    TextView selectAllText;
    XListView listView;
    List<GroupMember> members;
    MemberAdapter adapter;
    Group group;
    boolean selectMode;
    /**
     * Keyed by userid, so toggling the same member adds or removes exactly one entry.
     */
    public Map<String, GroupMember> selectedMembers;
    /**
     * Ids passed in through "selectedIds". They decide which members a select-mode load marks as
     * chosen, as long as the map is not empty.
     */
    public Map<String, String> preselectedIds;

    int page = 1;
    String pendingIds = "";
    String selectedIds = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_members);

        group = (Group) getIntent().getSerializableExtra("Group");
        // Read before initViews, which picks the right button's label from it.
        selectMode = getIntent().getBooleanExtra("isSelect", false);
        if (selectMode) {
            // This may be null when the extra is absent. splitPreselected checks it with
            // TextUtils.isEmpty, which treats null as empty, so it then leaves the map empty.
            selectedIds = getIntent().getStringExtra("selectedIds");
        }
        splitPreselected();

        instance = this;
        handler = new ToastHandler(context) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                progressDialog.dismiss();
                finishLoading();
                switch (msg.what) {
                    case 0:
                        String body = (String) msg.obj;
                        try {
                            JSONObject jsonResponse = new JSONObject(body);
                            String result = jsonResponse.getString("result");
                            String toastMessage = jsonResponse.getString("msg");
                            if (!"ok".equals(result)) {
                                Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
                                return;
                            }
                            JSONArray jsonArray = jsonResponse.getJSONArray("dataList");

                            // The number of returned rows is pushed into the title of
                            // FragmentInToActivity.current when one is set.
                            if (FragmentInToActivity.current != null) {
                                FragmentInToActivity.current.setTitle("" + jsonArray.length());
                            }
                            // Rows are appended, not replaced. onRefresh empties members before it
                            // requests again, so a reload through it does not duplicate them.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jo = jsonArray.getJSONObject(i);
                                GroupMember item = new GroupMember();
                                item.othername = jo.getString("othername");
                                item.type = jo.getInt("type");
                                item.userid = jo.getString("userid");
                                members.add(item);

                                // In select mode the current user is never auto-selected. When
                                // preselected ids were passed, only those members are selected;
                                // when none were, every other member is.
                                if (selectMode) {
                                    if (!item.userid.equals(UserPrefs.getUser(instance).userid)) {
                                        if (preselectedIds.size() > 0) {
                                            if (preselectedIds.containsKey(item.userid)) {
                                                selectedMembers.put(item.userid, item);
                                            }
                                        } else {
                                            selectedMembers.put(item.userid, item);
                                        }
                                    }
                                }
                            }
                            // Emptied after the first successful load, so any later load in select
                            // mode takes the select-everyone branch above.
                            preselectedIds.clear();
                            if (jsonArray.length() < 10) {
                                listView.setPullLoadEnable(false);
                            } else {
                                listView.setPullLoadEnable(false);
                            }
                            // && binds before ||, so both controls are hidden either when not in
                            // select mode and isMine is not "0", or when the list has at most one
                            // member. For example, a one-member list hides them in either mode.
                            if (!selectMode && !"0".equals(group.isMine) || members.size() <= 1) {
                                rightButton.setVisibility(View.GONE);
                                selectAllText.setVisibility(View.GONE);
                            } else {
                                rightButton.setVisibility(View.VISIBLE);
                                selectAllText.setVisibility(View.VISIBLE);
                            }
                            // Full selection means all members but one, allowing for one row
                            // without a checkbox. With 5 members, 4 selected shows 取消 (cancel) in
                            // the selected state, while 3 selected shows 全选 (select all).
                            if (selectedMembers.size() >= members.size() - 1) {
                                selectAllText.setText("取消");
                                selectAllText.setSelected(true);
                            } else {
                                selectAllText.setText("全选");
                                selectAllText.setSelected(false);
                            }

                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 5:
                        // Reply to deleteSelected. On "ok" the selection is dropped and the list
                        // reloaded; the server's message is shown whether or not the delete
                        // succeeded.
                        String delBody = (String) msg.obj;
                        try {
                            JSONObject jsonResponse = new JSONObject(delBody);
                            String result = jsonResponse.getString("result");
                            String toastMessage = jsonResponse.getString("msg");
                            if ("ok".equals(result)) {
                                selectedMembers.clear();
                                onRefresh();
                            }
                            Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        // Created after the handler but before initViews, which passes members to the adapter. The
        // handler only touches these collections once a reply arrives.
        members = new ArrayList<GroupMember>();
        selectedMembers = new HashMap<String, GroupMember>();

        initViews();
        progressDialog.setMessage(getString(R.string.loadingMessage));
        progressDialog.show();

        requestMembers(String.valueOf(page));
    }

    /**
     * Posts the user, school, group id and eaGroupId on a PostThread. The reply reaches handler
     * with what 0.
     */
    private void requestMembers(String pageIndex) {
        ArrayList<NameValuePair>
                params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        params.add(new BasicNameValuePair("groupId", group.id));
        params.add(new BasicNameValuePair("eaGroupId", group.eaGroupId));

        new PostThread(context, handler, 0, "http://school.example/aqyh/android/group/groupMember", params).start();
    }

    /**
     * Sends the selected ids as one comma-separated userids field. The reply is tagged 5 so the
     * handler can tell it apart from a list reply.
     */
    private void deleteSelected() {
        progressDialog.setMessage("正在提交，请稍候。。。");
        progressDialog.show();
        ArrayList<NameValuePair>
                params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(context).userid));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(context).schoolid));
        params.add(new BasicNameValuePair("groupId", group.id));
        params.add(new BasicNameValuePair("userids", joinIds(selectedMembers)));

        new PostThread(context, handler, 5, "http://school.example/aqyh/android/group/delMember", params).start();
    }

    private void initViews() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCanceledOnTouchOutside(false);

        titleText = (TextView) findViewById(R.id.titleNameTV);
        backButton = (ImageView) findViewById(R.id.titleBackIV);
        titleText.setText(getIntent().getStringExtra("titleName"));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // One button serves both modes: 完成 (done) returns the selection, and 删除 (delete) removes
        // the selected members.
        rightButton = (Button) findViewById(R.id.titleRightBtn);
        if (selectMode) {
            rightButton.setText("完成");
        } else {
            rightButton.setText("删除");
        }
        selectAllText = (TextView) findViewById(R.id.choseAll);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected, only a prompt is shown; no result is set and no request
                // is sent.
                if (selectedMembers.size() == 0) {
                    Toast.makeText(context, "请选择成员！", 1000).show();
                } else {
                    if (selectMode) {
                        Intent i = new Intent();
                        i.putExtra("ids", joinIds(selectedMembers));
                        i.putExtra("names", joinNames(selectedMembers));
                        // isSelectedAll uses the same all-but-one rule as the select-all label.
                        i.putExtra("isSelectedAll", isAllSelected());
                        // Result code 1 carries ids and names built from the same map, so the two
                        // lists are in matching order.
                        setResult(1, i);
                        finish();
                    } else {
                        // Deletion goes through a confirm dialog, and only the positive button
                        // calls deleteSelected.
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.prompt)
                                .setMessage("确定要删除这些成员吗？")
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteSelected();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, null)
                                .show();
                    }
                }
            }
        });
        selectAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view's selected state records whether everything is selected. When it is
                // set, a tap clears the whole map.
                if (selectAllText.isSelected()) {
                    selectedMembers.clear();
                    selectAllText.setText("全选");
                    selectAllText.setSelected(false);
                } else {
                    for (GroupMember member : members) {
                        // For a member not yet in the map in select mode, the test is whether it
                        // is someone other than the current user. In every other case, including
                        // all of delete mode, the test is whether type is not 0, so a type-0
                        // member is never added when deleting. Members already in the map stay
                        // selected either way.
                        if ((!selectedMembers.containsKey(member.userid) && selectMode)
                                ? !member.userid.equals(UserPrefs.getUser(instance).userid)
                                : member.type != 0) {
                            selectedMembers.put(member.userid, member);
                        }
                    }
                    selectAllText.setText("取消");
                    selectAllText.setSelected(true);
                }
                // Redraws the rows so each checkbox picks up the new map contents.
                adapter.notifyDataSetChanged();
            }
        });

        listView = (XListView) findViewById(R.id.xListView);
        adapter = new MemberAdapter(context, members);
        listView.setAdapter(adapter);
        // Both pull gestures are off. onRefresh runs only from code, after a successful delete.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(this);
    }

    /**
     * Stops both list indicators and stamps the header time on every reply.
     */
    private void finishLoading() {
        listView.stopRefresh();
        listView.stopLoadMore();
        String nowTime = CommonUtils.formatNow("E yyyy-MM-dd HH:mm:ss ");
        listView.setRefreshTime(nowTime);
    }

    @Override
    public void onRefresh() {
        page = 1;
        // Clears the rows before requesting, because the handler appends to the list.
        // selectedMembers is left alone here.
        members.clear();
        adapter.notifyDataSetChanged();
        requestMembers(String.valueOf(page));
    }

    @Override
    public void onLoadMore() {
        page++;
        requestMembers(String.valueOf(page));
    }

    static class MemberViewHolder {
        TextView nameText;
        TextView selectBox;
        ImageView hostIcon;
    }

    /**
     * Draws members from the activity's own list and reads and writes the activity's
     * selectedMembers, so checkbox state survives row recycling.
     */
    class MemberAdapter extends BaseAdapter {
        Context context;
        List<GroupMember> members;

        public MemberAdapter(Context context, List<GroupMember> members) {
            this.context = context;
            this.members = members;
        }

        public GroupMember getMember(int position) {
            return members.get(position);
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return getMember(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            MemberViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(
                        R.layout.item_group_member, null);
                holder = new MemberViewHolder();
                holder.nameText = (TextView) view.findViewById(R.id.name);
                holder.selectBox = (TextView) view.findViewById(R.id.isChose);
                holder.hostIcon = (ImageView) view.findViewById(R.id.isHost);
                view.setTag(holder);
            } else {
                holder = (MemberViewHolder) view.getTag();
            }
            final GroupMember member = members.get(position);
            // type 0 marks the row with the host icon. The same value also keeps the row out of
            // selection in delete mode.
            if (member.type == 0) {
                holder.hostIcon.setVisibility(View.VISIBLE);
            } else {
                holder.hostIcon.setVisibility(View.GONE);
            }
            holder.nameText.setText(member.othername);
            // The checkbox is shown in select mode for every member except the current user.
            // Otherwise it is shown only when the group's isMine is "0" and the member's type is
            // not 0.
            if (selectMode ? !member.userid.equals(UserPrefs.getUser(instance).userid) : ("0".equals(group.isMine) && member.type != 0)) {
                holder.selectBox.setVisibility(View.VISIBLE);
                if (selectedMembers.containsKey(member.userid)) {
                    holder.selectBox.setSelected(true);
                } else {
                    holder.selectBox.setSelected(false);
                }

                final TextView box = holder.selectBox;
                // A new listener is set on each bind, because a recycled row may now show a
                // different member. It captures this bind's member and box.
                holder.selectBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectedMembers.containsKey(member.userid)) {
                            selectedMembers.remove(member.userid);
                            box.setSelected(false);
                        } else {
                            selectedMembers.put(member.userid, member);
                            box.setSelected(true);
                        }
                        // Keeps the select-all label in step, using the same all-but-one rule as
                        // the handler.
                        if (selectedMembers.size() >= members.size() - 1) {
                            selectAllText.setText("取消");
                            selectAllText.setSelected(true);
                        } else {
                            selectAllText.setText("全选");
                            selectAllText.setSelected(false);
                        }
                    }
                });
            } else {
                holder.selectBox.setVisibility(View.GONE);
            }

            // Tapping the row opens the member's profile. The userid is passed as "username", with
            // chat and add-friend enabled.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("username", member.userid);
                    intent.putExtra("isCanChat", true);
                    intent.putExtra("isCanAddFriend", true);

                    startActivity(intent);
                }
            });
            return view;
        }
    }

    /**
     * Comma-joins the userids in the map's iteration order; an empty map gives an empty string. A
     * HashMap that is not changed in between iterates in the same order both times, so joinIds and
     * joinNames line up entry by entry.
     */
    public static String joinIds(Map<String, GroupMember> members) {
        String ids = "";
        for (GroupMember member : members.values()) {
            if (CommonUtils.isEmpty(ids)) {
                ids = member.userid;
            } else {
                ids += "," + member.userid;
            }
        }
        return ids;
    }

    /**
     * Comma-joins display names the same way joinIds joins ids, so each name sits at the same
     * position as its id.
     */
    public static String joinNames(Map<String, GroupMember> members) {
        String names = "";
        for (GroupMember member : members.values()) {
            if (CommonUtils.isEmpty(names)) {
                names = member.othername;
            } else {
                names += "," + member.othername;
            }
        }
        return names;
    }

    /**
     * Splits the comma-separated selectedIds into a map from each id to itself, so repeated ids
     * collapse to one key. For example, "a,b,a" gives two keys. Null or empty input leaves the map
     * empty.
     */
    public void splitPreselected() {
        preselectedIds = new HashMap<String, String>();
        if (!TextUtils.isEmpty(selectedIds)) {
            String[] items = selectedIds.split(",");
            for (String id : items) {
                preselectedIds.put(id, id);
            }
        }
    }

    /**
     * True when the selection size is at least members.size() - 1, for example 3 of 4. With no
     * members loaded the bound is -1, so even an empty selection counts as all.
     */
    public boolean isAllSelected() {
        if (selectedMembers.size() >= members.size() - 1) {
            return true;
        } else {
            return false;
        }
    }
}
