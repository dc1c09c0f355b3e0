// Stand-in for the Easemob demo module's user profile: a plain screen built in code that shows the user of extra
// "username"; with "isCanChat" it offers a chat, with "isCanAddFriend" (not yet a contact) a contact request,
// both through the in-memory chat stand-in.
package com.easemob.chatuidemo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chatuidemo.DemoHelper;
import com.easemob.easeui.domain.EaseUser;
import com.easemob.exceptions.EaseMobException;

public class UserProfileActivity extends Activity {
    private String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        username = getIntent().getStringExtra("username");
        boolean isSelf = username != null && username.equals(EMChatManager.getInstance().getCurrentUser());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView nickView = new TextView(this);
        nickView.setTextSize(18);
        EaseUser user = DemoHelper.getInstance().getUserInfoOne(username);
        nickView.setText(user != null ? user.getNick() : username);
        root.addView(nickView);
        TextView accountView = new TextView(this);
        accountView.setText("账号：" + username);
        root.addView(accountView);

        if (getIntent().getBooleanExtra("isCanChat", false) && !isSelf) {
            Button chatButton = new Button(this);
            chatButton.setText("发送消息");
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserProfileActivity.this, ChatActivity.class);
                    intent.putExtra("chatType", 1);
                    intent.putExtra("userId", username);
                    startActivity(intent);
                }
            });
            root.addView(chatButton);
        }
        if (getIntent().getBooleanExtra("isCanAddFriend", false) && !isSelf
                && !DemoHelper.getInstance().getContactList().containsKey(username)) {
            final Button addButton = new Button(this);
            addButton.setText("添加好友");
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        EMContactManager.getInstance().addContact(username, "请求加你为好友");
                        addButton.setVisibility(View.GONE);
                        Toast.makeText(UserProfileActivity.this, "发送成功", Toast.LENGTH_SHORT).show();
                    } catch (EaseMobException e) {
                        Toast.makeText(UserProfileActivity.this, "添加失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            root.addView(addButton);
        }
        setContentView(root);
    }
}
