// Stand-in for the Easemob demo module's group list: a plain screen built in code that lists the logged-in user's
// groups of the in-memory chat stand-in (name, owner, member count) and opens the group chat tapped. The app calls
// instance.onResume() to refresh it.
package com.easemob.chatuidemo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;

import java.util.ArrayList;
import java.util.List;

public class GroupsActivity extends Activity {
    public static GroupsActivity instance;

    private List<EMGroup> groups = new ArrayList<EMGroup>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GroupsActivity.this, ChatActivity.class);
                intent.putExtra("chatType", 2);
                intent.putExtra("userId", groups.get(position).getGroupId());
                startActivity(intent);
            }
        });
        setContentView(listView);
    }

    @Override
    public void onResume() {
        super.onResume();
        groups = EMGroupManager.getInstance().getAllGroups();
        adapter.clear();
        for (EMGroup group : groups) {
            adapter.add(group.getGroupName() + "（群主：" + group.getOwner() + "，" + group.getMembers().size() + "人）");
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
