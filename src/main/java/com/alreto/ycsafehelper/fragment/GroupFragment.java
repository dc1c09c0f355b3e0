/*
 * Lists the user's groups fetched from the server, with a separate entry that opens group notices,
 * and shows local unread counts beside each. onActivityCreated wires the views and calls
 * onRefresh, which posts the list request. The handler parses the reply, saves it through
 * GroupDao, replaces groups and calls refreshList. refreshList copies unread counts from the local
 * notice store onto each Group and onto the notice entry, then redraws through GroupAdapter. The
 * static instance lets onRefresh and refreshList be reached on the live fragment.
 */
package com.alreto.ycsafehelper.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alreto.ycsafehelper.R;
import com.alreto.ycsafehelper.activity.GroupDetailManagerActivity;
import com.alreto.ycsafehelper.activity.GroupsNoticeActivity;
import com.alreto.ycsafehelper.base.BaseFragment;
import com.alreto.ycsafehelper.data.GroupDao;
import com.alreto.ycsafehelper.data.MsgNoticeDaoProvider;
import com.alreto.ycsafehelper.data.UserPrefs;
import com.alreto.ycsafehelper.domain.Group;
import com.alreto.ycsafehelper.http.PostThread;
import com.alreto.ycsafehelper.util.ToastHandler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的群组列表（含群组通知入口和未读数）
 */
public class GroupFragment extends BaseFragment {
    /**
     * Set in onActivityCreated and cleared in onDestroy only if it still points at this fragment,
     * so destroying an older instance does not wipe a newer one.
     */
    public static GroupFragment instance = null;

    private ListView listView;
    private TextView emptyText;
    private TextView groupsNoticeUnread;
    private GroupAdapter adapter;
    /**
     * Shared by the adapter and the item click listener. It is replaced as a whole on each
     * successful load, so a row position always indexes this list.
     */
    private List<Group> groups = new ArrayList<Group>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        instance = this;
        // Created before onRefresh runs at the end of this method, because the request is handed
        // this handler.
        handler = new ToastHandler(getActivity()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        String response = (String) msg.obj;
                        try {
                            JSONObject json = new JSONObject(response);
                            String result = json.getString("result");
                            String message = json.getString("msg");
                            if ("ok".equals(result)) {
                                JSONArray array = json.getJSONArray("dataList");
                                // Items are parsed into a new list first, so a JSONException on
                                // any item leaves groups and the stored copy untouched.
                                List<Group> list = new ArrayList<Group>();
                                for (int i = 0; i < array.length(); i++) {
                                    list.add(parseGroup(array.getJSONObject(i)));
                                }
                                GroupDao.getInstance().saveAll(list);
                                groups.clear();
                                groups.addAll(list);
                                // refreshList is needed here, not just notifyDataSetChanged,
                                // because the new Group objects carry no local unread counts yet.
                                refreshList();
                            } else if (isAdded()) {
                                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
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

        View root = getView();
        listView = (ListView) root.findViewById(R.id.listView);
        emptyText = (TextView) root.findViewById(R.id.emptyText);
        groupsNoticeUnread = (TextView) root.findViewById(R.id.groupsNoticeUnread);
        adapter = new GroupAdapter();
        listView.setAdapter(adapter);
        // emptyText shows in place of the list whenever groups is empty.
        listView.setEmptyView(emptyText);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passes the group name as the screen title and the whole Group object to the
                // detail screen.
                Group group = groups.get(position);
                Intent intent = new Intent(getActivity(), GroupDetailManagerActivity.class);
                intent.putExtra("titleName", group.groupName);
                intent.putExtra("Group", group);
                startActivity(intent);
            }
        });
        root.findViewById(R.id.groupsNoticeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GroupsNoticeActivity.class);
                intent.putExtra("titleName", getString(R.string.groups_notice_title));
                startActivity(intent);
            }
        });

        onRefresh();
    }

    /**
     * id and groupName are required: getString throws on a missing key, and the whole reply is
     * then dropped. The other keys are optional; canChat, isBindSchool and sendCount default to
     * "0", and the rest default to an empty string.
     */
    private Group parseGroup(JSONObject obj) throws JSONException {
        Group group = new Group();
        group.id = obj.getString("id");
        group.groupName = obj.getString("groupName");
        group.groupNo = obj.optString("groupNo", "");
        group.type = obj.optString("type", "");
        group.canFind = obj.optString("canFind", "");
        group.creator = obj.optString("creator", "");
        group.avatar = obj.optString("avatar", "");
        group.shareAddr = obj.optString("shareAddr", "");
        group.isMine = obj.optString("isMine", "");
        group.notRead = obj.optString("notRead", "");
        group.eaGroupId = obj.optString("eaGroupId", "");
        group.canChat = obj.optString("canChat", "0");
        group.isBindSchool = obj.optString("isBindSchool", "0");
        group.bindSchoolName = obj.optString("bindSchoolName", "");
        group.bindSchoolId = obj.optString("bindSchoolId", "");
        group.sendCount = obj.optString("sendCount", "0");
        return group;
    }

    /**
     * 从服务器重新加载群组列表
     */
    public void onRefresh() {
        // When detached there is no activity to give UserPrefs or PostThread, so no request is
        // made and the list stays as it is.
        if (getActivity() == null) {
            return;
        }
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("userid", UserPrefs.getUser(getActivity()).userid));
        params.add(new BasicNameValuePair("schoolid", UserPrefs.getUser(getActivity()).schoolid));
        // Request code 0 matches the handler's case 0.
        new PostThread(getActivity(), handler, 0, "http://server.example/aqyh/android/group/list", params).start();
    }

    /**
     * 重新读取本地未读数并刷新列表
     */
    public void refreshList() {
        // This method is public and can be reached through instance, so it may run before the
        // views exist or after detach; both cases are skipped.
        if (getActivity() == null || adapter == null) {
            return;
        }
        for (Group group : groups) {
            // Counts come from the local notice store, keyed by group id, not from the server's
            // notRead field.
            group.unRead_native = MsgNoticeDaoProvider.getDao(getActivity()).getMsgNoticeById(group.id).unRead_native;
        }
        showUnread(groupsNoticeUnread,
                MsgNoticeDaoProvider.getDao(getActivity()).getMsgNoticeById("msg_groups_notice_id").unRead_native);
        adapter.notifyDataSetChanged();
    }

    /**
     * A count of 0 or less hides the badge with INVISIBLE, so the row keeps its layout space.
     */
    private void showUnread(TextView view, int count) {
        if (count > 0) {
            view.setText(String.valueOf(count));
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Binds each Group to a reused row view. Every field is set on every bind, so recycled rows
     * carry no stale name, number, badge or avatar.
     */
    class GroupAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return groups.size();
        }

        @Override
        public Object getItem(int position) {
            return groups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_group_item, parent, false);
            }
            Group group = groups.get(position);
            ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
            ((TextView) convertView.findViewById(R.id.name)).setText(group.groupName);
            ((TextView) convertView.findViewById(R.id.num)).setText("群号：" + group.groupNo);
            showUnread((TextView) convertView.findViewById(R.id.unread), group.unRead_native);
            // The stored avatar path is appended to the server host. The default image shows while
            // loading and also when the load fails.
            Glide.with(getActivity()).load("http://server.example" + group.avatar)
                    .placeholder(R.drawable.class_group_avatar_default)
                    .error(R.drawable.class_group_avatar_default).into(avatar);
            return convertView;
        }
    }
}
