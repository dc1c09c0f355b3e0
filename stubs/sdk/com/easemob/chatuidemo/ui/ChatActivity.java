// Stand-in for the Easemob demo module's chat screen: a plain screen built in code that shows the partner (extra
// "userId"; with "chatType" 2 a group) and the conversation's messages, and sends typed text through the
// in-memory EMChatManager. Opened again with "what" 1 (group chat closed), it closes.
package com.easemob.chatuidemo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chatuidemo.DemoHelper;
import com.easemob.easeui.domain.EaseUser;

import java.util.ArrayList;

public class ChatActivity extends Activity {
    public static ChatActivity activityInstance;
    public String toChatUsername;

    private boolean isGroup;
    private TextView titleView;
    private ArrayAdapter<String> adapter;
    private EditText inputView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("what", 0) == 1) {
            finish();
            return;
        }
        activityInstance = this;
        isGroup = getIntent().getIntExtra("chatType", 1) == 2;
        toChatUsername = getIntent().getStringExtra("userId");

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        titleView = new TextView(this);
        titleView.setTextSize(18);
        root.addView(titleView);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout inputBar = new LinearLayout(this);
        inputView = new EditText(this);
        inputView.setHint("输入消息");
        inputBar.addView(inputView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button sendButton = new Button(this);
        sendButton.setText("发送");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        inputBar.addView(sendButton);
        root.addView(inputBar);
        setContentView(root);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getIntExtra("what", 0) == 1) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adapter != null) {
            refresh();
        }
    }

    @Override
    protected void onDestroy() {
        if (activityInstance == this) {
            activityInstance = null;
        }
        super.onDestroy();
    }

    /**
     * Only text can be sent here, while the demo's chat screen also sends voice, pictures and
     * locations.
     */
    private void sendText() {
        String text = inputView.getText().toString().trim();
        if (text.length() == 0) {
            return;
        }
        EMMessage message = EMMessage.createTxtSendMessage(text, toChatUsername);
        if (isGroup) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        }
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                inputView.setText("");
                refresh();
            }

            @Override
            public void onError(int code, String error) {
                Toast.makeText(ChatActivity.this, "发送失败：" + error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    private void refresh() {
        if (isGroup) {
            EMGroup group = EMGroupManager.getInstance().getGroup(toChatUsername);
            titleView.setText("群聊：" + (group != null ? group.getGroupName() : toChatUsername));
        } else {
            EaseUser user = DemoHelper.getInstance().getUserInfoOne(toChatUsername);
            titleView.setText(user != null ? user.getNick() : toChatUsername);
        }
        EMConversation conversation = EMChatManager.getInstance().getConversationByType(toChatUsername,
                isGroup ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat);
        conversation.markAllMessagesAsRead();
        adapter.clear();
        for (EMMessage message : conversation.getAllMessages()) {
            adapter.add(message.getFrom() + "：" + message.getBody().getMessage());
        }
    }
}
